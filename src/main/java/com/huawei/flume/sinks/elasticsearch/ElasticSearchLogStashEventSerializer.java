/*
 * Builds one JSON document per event for the Elasticsearch sink. It keeps no per-event state, and
 * both configure methods ignore their input, so no setup step is needed before use.
 */
package com.huawei.flume.sinks.elasticsearch;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.conf.ComponentConfiguration;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

//CHECKSTYLE:OFF
/**
 * Serializes an event in Logstash's form: the body as @message, the time of the "timestamp"
 * header as @timestamp, and the headers as @fields.
 */
public class ElasticSearchLogStashEventSerializer implements ElasticSearchEventSerializer {

    private static final String TIMESTAMP_HEADER = "timestamp";

    @Override
    public XContentBuilder getContentBuilder(Event event) throws IOException {
        Map<String, String> headers = event.getHeaders();
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        builder.field("@message", new String(event.getBody(), charset));
        if (headers.containsKey(TIMESTAMP_HEADER)) {
            // Long.parseLong throws NumberFormatException on a non-numeric header, so such an
            // event fails here. A header of "0" gives the Date at the start of the epoch.
            builder.field("@timestamp", new Date(Long.parseLong(headers.get(TIMESTAMP_HEADER))));
        }
        // A timestamp header shows up twice: once as @timestamp and once as a string inside
        // @fields.
        builder.field("@fields", headers);
        return builder.endObject();
    }

    @Override
    public void configure(Context context) {
    }

    @Override
    public void configure(ComponentConfiguration conf) {
    }
}
//CHECKSTYLE:ON
