/*
 * Stand-in for the vendor transport client library's PreBuiltHWTransportClient, which no
 * registry serves. It wraps Elasticsearch's own TransportClient and hands each call on to it.
 */
package com.huawei.fusioninsight.elasticsearch.transport.client;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;

public class PreBuiltHWTransportClient
{
    private final TransportClient client;

    public PreBuiltHWTransportClient(TransportClient client)
    {
        this.client = client;
    }

    public TransportClient prepare()
    {
        return client;
    }

    public IndexRequestBuilder prepareIndex(String index, String type)
    {
        return client.prepareIndex(index, type);
    }

    public BulkRequestBuilder prepareBulk()
    {
        return client.prepareBulk();
    }

    public void close()
    {
        client.close();
    }
}
