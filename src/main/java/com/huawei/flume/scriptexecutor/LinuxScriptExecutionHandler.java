/*
 * Runs an external command through a launcher script found under the flume.script.home system
 * property, and returns its exit code and captured stdout and stderr text. runCommand starts the
 * process and two polling threads that copy stdout and stderr into shared StringBuffers. Each
 * thread stops when it is interrupted or its buffer contains the end marker. A Timer can destroy
 * the process once the timeout passes. The calling thread waits for exit, joins both readers,
 * takes any bytes still waiting, closes the streams and destroys the process. Only text before the
 * marker is returned, and an IOException becomes a result with exit code -1.
 */
package com.huawei.flume.scriptexecutor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxScriptExecutionHandler implements ScriptExecutionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxScriptExecutionHandler.class);
    /**
     * Milliseconds a reader thread sleeps when no bytes are available.
     */
    private static final int SLEEPTIME = 100;

    /**
     * Marker text that stops a reader thread and cuts the returned text.
     */
    private static final String STREAMENDFLAG = "--EOF--";

    public ScriptExecutionResult execute(String[] command, int executionTimeout,
            Map<String, String> envMap, boolean shouldLog) {
        final String scriptHome = System.getProperty("flume.script.home");
        try {
            // Puts the launcher first, so {"ls -l"} becomes {home + "/scriptLauncher.sh", "ls -l"}
            // and the whole command reaches the launcher as one argument.
            command = ArrayUtils.add(command, 0, scriptHome + "/scriptLauncher.sh");
            logMessage(command, executionTimeout, envMap, shouldLog);
            return runCommand(command, executionTimeout, envMap);

        } catch (IOException e) {
            LOG.error("Error while executing the script.", e);
            // A start or wait failure gives exit code -1, empty output and the exception message
            // as error text.
            return new ScriptExecutionResult(-1, "", e.getMessage());
        }
    }

    private void logMessage(String[] command, int executionTimeout,
            Map<String, String> envMap, boolean shouldLog) {
        final String message =
                "Executing the command with arguments: " + Arrays.toString(command)
                        + " ,env: " + envMap + " ,timeout: " + executionTimeout;
        // shouldLog raises the command line to info level; otherwise it is logged only when debug
        // is enabled.
        if (shouldLog) {
            LOG.info(message);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }
    }

    private ScriptExecutionResult runCommand(String[] command, int timeOutInterval,
            Map<String, String> envMap)
            throws IOException {

        final ProcessBuilder builder = new ProcessBuilder(command);

        if (null != envMap) {
            // Entries are added over the inherited environment and replace variables of the same
            // name.
            builder.environment().putAll(envMap);
        }

        final Process process = builder.start();
        // StringBuffer is synchronized; the reader threads write these buffers and this thread
        // reads them after the joins.
        final StringBuffer output = new StringBuffer();
        final StringBuffer errMsg = new StringBuffer();

        Thread errThread = new Thread() {
            public void run() {
                final InputStream errorStream = process.getErrorStream();

                try {
                    // Polls available() and sleeps instead of making a blocking read, so an
                    // interrupt from the timeout task can end the loop.
                    while (!isInterrupted()) {
                        final int available = errorStream.available();
                        if (available > 0) {
                            final byte[] inContent = new byte[available];
                            int readCount = 0;
                            int n;
                            // Reads exactly the bytes reported as available, stopping early if the
                            // stream ends.
                            while (readCount < available
                                    && (n = errorStream.read(inContent, readCount,
                                    available - readCount)) >= 0) {
                                readCount += n;
                            }

                            final String line = new String(inContent, StandardCharsets.UTF_8);
                            errMsg.append(line);
                            // Checks the whole buffer, not the latest chunk, so a marker split
                            // across two reads is still found.
                            if (errMsg.toString().contains(STREAMENDFLAG)) {
                                LOG.debug("Exiting as received " + STREAMENDFLAG + " in errStream.");
                                break;
                            }

                        } else {
                            try {
                                Thread.sleep(SLEEPTIME);
                            } catch (InterruptedException e) {
                                LOG.warn("Error reading the error stream", e);
                                break;
                            }
                        }
                    }
                } catch (IOException ioe) {
                    LOG.error("Error reading the error stream", ioe);
                } finally {
                    try {
                        errorStream.close();
                    } catch (IOException e) {
                        LOG.error("Error closing the error stream");
                    }
                }
            }
        };

        // Same polling loop as errThread, applied to the process's standard output.
        Thread outputThread = new Thread() {
            public void run() {
                final InputStream inputStream = process.getInputStream();

                try {
                    while (!isInterrupted()) {
                        final int available = inputStream.available();

                        if (available > 0) {
                            final byte[] inContent = new byte[available];
                            int readCount = 0;
                            int n;
                            while (readCount < available
                                    && (n = inputStream.read(inContent, readCount,
                                    available - readCount)) >= 0) {
                                readCount += n;
                            }
                            final String line = new String(inContent, StandardCharsets.UTF_8);
                            output.append(line);
                            if (output.toString().contains(STREAMENDFLAG)) {
                                LOG.debug("Exiting as received " + STREAMENDFLAG + " in outStream.");
                                break;
                            }

                        } else {
                            try {
                                Thread.sleep(SLEEPTIME);
                            } catch (InterruptedException e) {
                                LOG.warn("Error reading the output stream", e);
                                break;
                            }
                        }
                    }
                } catch (IOException ioe) {
                    LOG.error("Error reading the output stream", ioe);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.error("Error closing the output stream");
                    }
                }
            }
        };

        errThread.setName("errThread");
        outputThread.setName("outputThread");
        errThread.start();
        outputThread.start();

        Timer timeOutTimer = null;
        TimerTask timeoutTimerTask = null;
        // The timeout is in milliseconds; zero or a negative value means no timer and no time
        // limit.
        if (timeOutInterval > 0) {
            timeOutTimer = new Timer("Shell command timeout");
            timeoutTimerTask = new TimeoutTimerTask(process, command, timeOutInterval, errThread,
                    outputThread);
            // Fires once; if the process is still running then, the task interrupts both readers
            // and destroys it.
            timeOutTimer.schedule(timeoutTimerTask, timeOutInterval);
        }

        int exitCode;

        try {
            // Returns when the process exits, either normally or because the timeout task
            // destroyed it.
            exitCode = process.waitFor();

            try {
                errThread.join();
            } catch (InterruptedException ie) {
                LOG.warn("Interrupted while reading the error stream", ie);
            }
            try {
                outputThread.join();
            } catch (InterruptedException ie) {
                LOG.warn("Interrupted while reading the output stream", ie);
            }
        } catch (InterruptedException ie) {
            // An interrupt while waiting surfaces as an IOException, which execute turns into an
            // exit code -1 result.
            throw new IOException(ie);
        } finally {
            if (process != null) {
                // Picks up bytes still waiting after a reader stopped, for example after it saw
                // the marker or was interrupted.
                parseExecResult(process.getInputStream(), output);
                parseExecResult(process.getErrorStream(), errMsg);
                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    LOG.error("Close the ErrorStream error", e);
                }
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    LOG.error("Close the InputStream error", e);
                }
                process.destroy();
            }

            if (null != timeOutTimer) {
                // Cancelling ends the timer's thread, and the task cannot fire after the process
                // is finished.
                timeOutTimer.cancel();
            }
        }
        // Exit code and both texts are cut at the marker.
        return new ScriptExecutionResult(exitCode, parsesExecString(output),
                parsesExecString(errMsg));
    }

    /**
     * One read of the bytes available now; it does not block for more, and a read error keeps what
     * the buffer already holds.
     */
    protected void parseExecResult(InputStream inputStream, StringBuffer strBuffer) {
        try {
            int available = inputStream.available();
            if (available > 0) {
                byte[] inContent = new byte[available];
                int readCount = 0;

                while (readCount < available) {
                    int n = inputStream.read(inContent, readCount, available - readCount);
                    if (n < 0) {
                        break;
                    }
                    readCount += n;
                }
                String lineEnd = new String(inContent, StandardCharsets.UTF_8);
                strBuffer.append(lineEnd);
            }
        } catch (IOException e) {
            // read errors are only logged; what was collected so far is kept
            LOG.warn("IOException parseExecResult.", e);
        }
    }

    /**
     * For example "abc--EOF--\n" gives "abc", "--EOF--x" gives "", and text without the marker is
     * returned unchanged.
     */
    private String parsesExecString(StringBuffer strBuffer) {
        String str = strBuffer.toString();
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        int index = str.indexOf(STREAMENDFLAG);
        if (index > 0) {
            str = str.substring(0, index);
        } else if (index == 0) {
            str = "";
        }
        return str;
    }

    /**
     * Timer task that stops a process still running when the timeout fires.
     */
    private static class TimeoutTimerTask extends TimerTask {
        private Process process;
        private String[] command;
        private int timeOutInterval;
        private Thread errThread;
        private Thread outputThread;

        public void run() {
            try {
                // exitValue throws IllegalThreadStateException while the process is running, so
                // the catch branch means the timeout was reached.
                process.exitValue();
            } catch (Exception e) {
                if (null != errThread) {
                    try {
                        // Interrupting the readers ends their polling loops so the joins in
                        // runCommand can return.
                        errThread.interrupt();
                    } catch (Exception e1) {
                        LOG.error("Interrupt the errThread error", e1);
                    }
                }
                if (null != outputThread) {
                    try {
                        outputThread.interrupt();
                    } catch (Exception e1) {
                        LOG.error("Interrupt the outputThread error", e1);
                    }
                }
                if (process != null) {
                    // Destroying the process lets waitFor in runCommand return.
                    process.destroy();
                }
                LOG.warn(
                        "Timing out the script execution for command " + Arrays.toString(command)
                                + " and timeout value: "
                                + timeOutInterval);
            }
        }

        public TimeoutTimerTask(Process process, String[] command, int timeOutInterval,
                Thread errThread, Thread outputThread) {
            this.process = process;
            this.command = command;
            this.timeOutInterval = timeOutInterval;
            this.errThread = errThread;
            this.outputThread = outputThread;
        }
    }

}
