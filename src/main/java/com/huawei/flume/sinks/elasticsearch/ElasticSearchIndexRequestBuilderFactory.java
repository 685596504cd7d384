/*
 * Contract for building an Elasticsearch index request from a client, an index prefix, a type and
 * an event, configured through Flume.
 */
package com.huawei.flume.sinks.elasticsearch;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.flume.Event;
import org.apache.flume.conf.Configurable;
import org.apache.flume.conf.ConfigurableComponent;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;

//CHECKSTYLE:OFF
public interface ElasticSearchIndexRequestBuilderFactory extends Configurable, ConfigurableComponent {
    IndexRequestBuilder createIndexRequest(Client client, String indexPrefix, String indexType, Event event)
            throws IOException;

    /**
     * Formats dates as yyyy-MM-dd in UTC; FastDateFormat is thread-safe, so this shared constant
     * may be used concurrently.
     */
    FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd",
            TimeZone.getTimeZone("Etc/UTC"));
}
//CHECKSTYLE:ON
