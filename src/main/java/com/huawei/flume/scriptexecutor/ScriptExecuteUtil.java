/*
 * Static helpers that run one command or script with a one-minute timeout and no extra
 * environment, through a handler from ScriptExecutorFactory. Failures become simple return values:
 * getResult gives the command's stdout or "", and getShellResult gives the exit code or
 * SCRIPT_EXCEPTION.
 */
package com.huawei.flume.scriptexecutor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecuteUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptExecuteUtil.class);
    /**
     * Milliseconds, passed as the handler's executionTimeout, so a longer run is destroyed.
     */
    private static final int SCRIPT_TIMEOUT_DEFAULT_VALUE = 60000;// 1min
    private static final int ZERO = 0;
    public static final int SUCCESS = 0;
    public static final int SCRIPT_EXCEPTION = 1;
    private static ScriptExecutorFactory scriptExecutorFactory = new ScriptExecutorFactory();

    /**
     * Run the script,return the output stream
     * 
     * @param command
     *            command to run
     * @return output of the command, empty on failure
     */
    public static String getResult(String command)
    {
        if (StringUtils.isEmpty(command)) {
            LOG.error("Execute scription error, command is empty.");
            return "";
        }
        ScriptExecutionResult execute = null;
        try {
            // The whole command string goes in as one array element, and so reaches the launcher
            // as one argument.
            execute = scriptExecutorFactory.getCommandHandler().execute(new String[] {command},
                    SCRIPT_TIMEOUT_DEFAULT_VALUE,
                    null, false);
        } catch (Exception e) {
            LOG.error("Faild to execute command:{}.", command, e);
            return "";
        }

        // Any nonzero exit, including -1 from a failed start, gives "", so callers cannot tell an
        // error from empty output.
        if (execute.getExitCode() != SUCCESS) {
            LOG.warn("Execution of the command failed. command={}", command);
            return "";
        }
        return execute.getOutput();
    }

    /**
     * run result
     * 
     * @param shellFile
     *            shell filename
     * @return result
     */
    public static int getShellResult(String shellFile)
    {
        if (StringUtils.isEmpty(shellFile)) {
            LOG.error("Execute scription error, file is empty.");
            return SCRIPT_EXCEPTION;
        }
        ScriptExecutionResult execute = null;
        try {
            execute = scriptExecutorFactory.getCommandHandler().execute(new String[] {shellFile},
                    SCRIPT_TIMEOUT_DEFAULT_VALUE,
                    null, false);
        } catch (Exception e) {
            LOG.error("Faild to execute file:{}.", shellFile, e);
            return SCRIPT_EXCEPTION;
        }

        if (execute.getExitCode() != SUCCESS) {
            LOG.warn("Execution of the file failed. file={}", shellFile);
        }
        // The real exit code is returned even when nonzero; SCRIPT_EXCEPTION is 1, so a script
        // exiting with 1 gives the same value.
        return execute.getExitCode();
    }
}
