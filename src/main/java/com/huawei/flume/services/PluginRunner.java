/*
 * Base lifecycle for plugins: init, start and stop each set one state field to INIT, START or
 * STOP, and the is-methods compare against it, so only the latest call counts.
 * FlumePreTransmitService calls these at the end of its overrides, so the state changes only once
 * its own setup has passed.
 */
package com.huawei.flume.services;

import com.huawei.flume.configuration.PluginsConfiguration;

//CHECKSTYLE:OFF
public abstract class PluginRunner {

    /**
     * FAILED is reachable only through setSatus, and none of the is-methods tests for it.
     */
    public enum PluginRunnerState {
        IDLE, INIT, START, STOP, FAILED
    }

    private PluginRunnerState pluginRunnerState;
    private long updateTime;

    public PluginRunner() {
        this.pluginRunnerState = PluginRunnerState.IDLE;
        this.updateTime = 0;
    }

    public PluginRunner(String configDir) {
        this.pluginRunnerState = PluginRunnerState.IDLE;
    }

    public PluginRunner(PluginsConfiguration conf) {
        this.pluginRunnerState = PluginRunnerState.IDLE;
    }

    public void init(PluginsConfiguration conf) throws Exception {
        this.pluginRunnerState = PluginRunnerState.INIT;
    }

    public synchronized void start() {
        this.pluginRunnerState = PluginRunnerState.START;
    }

    public synchronized void stop() {
        this.pluginRunnerState = PluginRunnerState.STOP;
    }

    public boolean isInitialized() {
        return pluginRunnerState == PluginRunnerState.INIT;
    }

    public boolean isStarted() {
        return pluginRunnerState == PluginRunnerState.START;
    }

    public boolean isStopped() {
        return pluginRunnerState == PluginRunnerState.STOP;
    }

    public void setSatus(PluginRunnerState status) {
        this.pluginRunnerState = status;
    }

    /**
     * The scheduler subclass stores System.nanoTime here, so the value only serves to measure
     * elapsed time against another nanoTime reading, not as a wall-clock time.
     */
    public void setUpdateTime(long runTime) {
        this.updateTime = runTime;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }
}
//CHECKSTYLE:ON
