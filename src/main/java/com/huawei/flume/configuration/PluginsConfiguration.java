package com.huawei.flume.configuration;

/**
 * plugin config read by the plugin runners
 */
public class PluginsConfiguration extends AbstractPluginsConfiguration {
    // interval in seconds between two runs of the pre-transmit scripts, 0 turns them off
    private static final String SCRIPT_EXEC_INTERVAL = "scriptExecInterval";

    // comma-separated paths of the pre-transmit scripts
    private static final String PRE_SCRIPT_FILE = "preScriptFile";

    /**
     * Reads propertie.properties from the folder named by the flume.plugin.conf.dir system
     * property.
     */
    public PluginsConfiguration() {
        super();
    }

    /**
     * constructor
     * 
     * @param conf
     *            config file
     */
    public PluginsConfiguration(String conf) {
        super(conf);
    }

    /**
     * A missing or unparsable value, such as 1.5, gives 0.
     */
    public long getScriptExecInterval() {
        return getPropLong(SCRIPT_EXEC_INTERVAL, 0);
    }

    /**
     * A missing key gives the empty string.
     */
    public String getPreScriptFile() {
        return getPropString(PRE_SCRIPT_FILE, "");
    }
}
