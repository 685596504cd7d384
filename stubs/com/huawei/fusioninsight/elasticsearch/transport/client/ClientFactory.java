/*
 * Stand-in for the vendor transport client library's ClientFactory, which no registry serves.
 * It builds Elasticsearch's own PreBuiltTransportClient from the kept Configuration. The
 * library's secure-mode login is a sign-in service and is not rebuilt: it connects plainly.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class ClientFactory
{
    private static Configuration configuration;

    public static void initConfiguration(Configuration conf)
    {
        configuration = conf;
    }

    public static PreBuiltHWTransportClient getClient()
    {
        Settings settings = Settings.builder()
                .put("cluster.name", configuration.getClusterName())
                .put("client.transport.sniff", configuration.isSniff())
                .build();
        PreBuiltTransportClient client = new PreBuiltTransportClient(settings);
        for (TransportAddress address : configuration.getTransportAddress())
        {
            client.addTransportAddress(address);
        }
        return new PreBuiltHWTransportClient(client);
    }
}
