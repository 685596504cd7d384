/*
 * Selects and builds an ESClient from a type string matched without regard to case. "transport"
 * yields a transport client that also takes the cluster name, and "rest" yields a REST client that
 * also takes the Context.
 */
package com.huawei.flume.sinks.elasticsearch.client;

import com.huawei.flume.sinks.elasticsearch.ElasticSearchEventSerializer;

import java.io.IOException;

import org.apache.flume.Context;

/**
 * es客户端创建工厂类
 */
public class ESClientFactory
{
    public static final String TransportClient = "transport";

    public static final String RestClient = "rest";

    public ESClient getClient(String clientType, String[] hostNames, String clusterName,
            ElasticSearchEventSerializer serializer, Context restContext,
            Boolean isSecurityEnable) throws NoSuchClientTypeException, IOException
    {
        if (clientType.equalsIgnoreCase(TransportClient))
        {
            return new ESTranportClient(hostNames, clusterName, serializer, isSecurityEnable);
        }
        else if (clientType.equalsIgnoreCase(RestClient))
        {
            return new ESRestClient(hostNames, serializer, restContext, isSecurityEnable);
        }
        else
        {
            // A null clientType already fails at equalsIgnoreCase with NullPointerException; any
            // other unmatched string lands here.
            throw new NoSuchClientTypeException();
        }
    }
}
