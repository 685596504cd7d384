/*
 * Contract for turning one Flume event into an Elasticsearch document; ESSink loads it by class
 * name and passes it the serializer.* settings.
 */
package com.huawei.flume.sinks.elasticsearch;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.flume.Event;
import org.apache.flume.conf.Configurable;
import org.apache.flume.conf.ConfigurableComponent;
import org.elasticsearch.common.xcontent.XContentBuilder;

//CHECKSTYLE:OFF
public interface ElasticSearchEventSerializer extends Configurable, ConfigurableComponent {

    /**
     * Interface fields are implicitly static and final, so this holds the JVM default charset.
     */
    Charset charset = Charset.defaultCharset();
    XContentBuilder getContentBuilder(Event event) throws IOException;
}
//CHECKSTYLE:ON
