/*
 * Runs configured shell scripts on a fixed schedule alongside the plugin lifecycle. init reads the
 * interval and the comma-separated script list, and checks the scripts when the interval is
 * non-zero. start then creates a single-thread scheduler that runs every script in list order each
 * interval and records the run time in the base class. stop shuts that scheduler down before
 * marking the runner stopped. An interval of zero disables scheduling, yet each method still
 * updates the base state.
 */
package com.huawei.flume.services;

import com.google.common.base.Preconditions;
import com.huawei.flume.configuration.PluginsConfiguration;
import com.huawei.flume.scriptexecutor.ScriptExecuteUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//CHECKSTYLE:OFF
public class FlumePreTransmitService extends PluginRunner {
    private static final Logger LOG = LoggerFactory
            .getLogger(FlumePreTransmitService.class);
    private static final String SPLIT_COMMA = ",";
    /**
     * Created only in start, and only when the interval is non-zero; stop checks it for null
     * before shutting it down.
     */
    private ScheduledThreadPoolExecutor threadPool;
    /**
     * Seconds between runs, also used as the initial delay; zero turns the scheduler off in init,
     * start and stop alike.
     */
    private long scriptExecInterval;
    private List<String> preScriptFiles;

    @Override
    public void init(final PluginsConfiguration conf) throws Exception {
        this.scriptExecInterval = conf.getScriptExecInterval();
        String preScriptFile = conf.getPreScriptFile();
        // Splitting "a.sh,b.sh" gives ["a.sh", "b.sh"]; nothing is trimmed, so a space after a
        // comma stays part of the next path.
        preScriptFiles = Arrays.asList(preScriptFile.split(SPLIT_COMMA));

        if (0 != scriptExecInterval) {
            if (preScriptFiles.isEmpty()) {
                throw new IllegalArgumentException("Should allocate preScriptFiles.");
            }

            for (String script : preScriptFiles) {
                Preconditions.checkState(script != null, "Configuration must specify a script file");
                File scriptFile = new File(script);
                // An existing path that is not a regular executable file aborts init with an
                // exception, before the base state moves to INIT.
                if (!(scriptFile.exists() && scriptFile.isFile() && scriptFile.canExecute()) && scriptFile
                        .exists()) {
                    LOG.error("Script file status {} is incorrect, please check it.", scriptFile);
                    throw new Exception("Script file " + scriptFile + " status is incorrect, please check it.");
                }
            }
        }

        // The base state becomes INIT only after every script has passed the check above.
        super.init(conf);

        LOG.info("Success to init PreLogCollectHandle.");
    }

    @Override
    public synchronized void start() {
        if (0 != scriptExecInterval) {
            // setup a thread pool and task interval time to
            // execute predefined script
            threadPool = new ScheduledThreadPoolExecutor(1);
            // Both shutdown policies are off, so shutdown in stop cancels the periodic task and
            // any pending run instead of letting them continue.
            threadPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(
                    false);
            threadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

            // With one thread and a fixed rate, runs never overlap; if one pass takes longer than
            // the interval, the next starts as soon as it ends.
            threadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The timestamp is taken before the scripts run, so it marks the start of
                        // the latest pass even when a script then fails.
                        setUpdateTime(System.nanoTime());
                        // A script returning anything other than SUCCESS ends this pass, so later
                        // scripts in the list wait until the next interval.
                        for (String script : preScriptFiles) {
                            if (!script.equalsIgnoreCase(null) && !script
                                    .equalsIgnoreCase("")) {
                                int result = ScriptExecuteUtil
                                        .getShellResult(script);
                                if (ScriptExecuteUtil.SUCCESS != result) {
                                    throw new Exception(
                                            "Exec script " + script
                                                    + " failed.");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Every failure is logged and swallowed, because an exception escaping run
                        // would make the executor cancel all further runs of this periodic task.
                        LOG.error(e.toString());
                    }
                }
            }, scriptExecInterval, scriptExecInterval, TimeUnit.SECONDS);
        }

        // The base state becomes START even when the interval is zero and nothing is scheduled.
        super.start();

        LOG.info("Success to start PreLogCollectHandle handle.");
    }

    @Override
    public synchronized void stop() {

        LOG.info("Begin stop pre script execute handler!");
        if (0 != scriptExecInterval) {
            if (threadPool != null) {
                threadPool.shutdown();

                try {
                    // The running pass first gets up to 10 seconds to finish normally.
                    threadPool.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LOG.error(
                            "Interrupted while waiting for pre script to stop");
                }

                // If a script is still running, shutdownNow interrupts the worker and the loop
                // waits in 10-second steps until it ends; an interrupt while waiting gives up, and
                // the state still becomes STOP.
                if (!threadPool.isTerminated()) {
                    threadPool.shutdownNow();
                    try {
                        while (!threadPool.isTerminated()) {
                            threadPool.awaitTermination(10, TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException e) {
                        LOG.error(
                                "Interrupted while waiting for pre script to stop");
                    }
                }
            }
        }
        super.stop();
        LOG.info("Success to stop PreLogCollectHandle handle.");
    }
}
//CHECKSTYLE:ON
