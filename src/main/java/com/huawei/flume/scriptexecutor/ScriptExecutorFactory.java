package com.huawei.flume.scriptexecutor;

/**
 * Hands out a new LinuxScriptExecutionHandler on every call; no handler is shared.
 */
public class ScriptExecutorFactory {

    public ScriptExecutionHandler getCommandHandler() {
        return new LinuxScriptExecutionHandler();
    }
}
