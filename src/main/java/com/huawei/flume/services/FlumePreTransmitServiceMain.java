package com.huawei.flume.services;

import com.huawei.flume.configuration.PluginsConfiguration;

/**
 * Starts FlumePreTransmitService with propertie.properties from -Dflume.plugin.conf.dir and stops
 * it when the JVM shuts down.
 */
public class FlumePreTransmitServiceMain {
    /**
     * init runs before start; an exception from either ends main before the shutdown hook is
     * added.
     */
    public static void main(String[] args) throws Exception {
        final FlumePreTransmitService service = new FlumePreTransmitService();
        service.init(new PluginsConfiguration());
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                service.stop();
            }
        });
    }
}
