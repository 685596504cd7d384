/*
 * Maps an event to its index name or prefix; ESSink passes it to the client with every non-empty
 * event.
 */
package com.huawei.flume.sinks.elasticsearch;

import org.apache.flume.Event;
import org.apache.flume.conf.Configurable;
import org.apache.flume.conf.ConfigurableComponent;

//CHECKSTYLE:OFF
public interface IndexNameBuilder extends Configurable, ConfigurableComponent {

    String getIndexName(Event event);

    String getIndexPrefix(Event event);
}
//CHECKSTYLE:ON
