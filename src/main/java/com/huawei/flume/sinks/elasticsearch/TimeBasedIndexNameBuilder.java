package com.huawei.flume.sinks.elasticsearch;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.conf.ComponentConfiguration;

//CHECKSTYLE:OFF
/**
 * Names the index after the configured prefix and the event's day: prefix-yyyy-MM-dd (UTC). The
 * day comes from the "timestamp" header in milliseconds, or from the current time without it.
 */
public class TimeBasedIndexNameBuilder implements IndexNameBuilder {

    private static final String TIMESTAMP_HEADER = "timestamp";

    private String indexPrefix;

    @Override
    public String getIndexName(Event event) {
        String timestamp = event.getHeaders().get(TIMESTAMP_HEADER);
        // A header that is not a long throws NumberFormatException. Example: "0" gives
        // prefix-1970-01-01.
        long time = timestamp == null ? System.currentTimeMillis() : Long.parseLong(timestamp);
        return indexPrefix + "-" + ElasticSearchIndexRequestBuilderFactory.df.format(time);
    }

    @Override
    public String getIndexPrefix(Event event) {
        // The prefix alone, without the date suffix.
        return indexPrefix;
    }

    @Override
    public void configure(Context context) {
        // With no indexName set the prefix stays null and names start with "null-".
        indexPrefix = context.getString(ESSinkConstants.INDEX_NAME);
    }

    @Override
    public void configure(ComponentConfiguration conf) {
    }
}
//CHECKSTYLE:ON
