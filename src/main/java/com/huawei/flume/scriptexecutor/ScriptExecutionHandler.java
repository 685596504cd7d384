/*
 * Contract for running a command with a timeout and extra environment, returning its exit code and
 * captured text.
 */
package com.huawei.flume.scriptexecutor;

import java.util.Map;

public interface ScriptExecutionHandler {

    public ScriptExecutionResult execute(String[] command,
            int executionTimeout,
            Map<String, String> envMap, boolean shouldLog);

}
