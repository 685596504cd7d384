package com.huawei.flume.sinks.elasticsearch.client;

import com.huawei.flume.sinks.elasticsearch.IndexNameBuilder;

import org.apache.flume.Event;
import org.apache.flume.conf.Configurable;

/**
 * Events are buffered by addEvent and sent together as one bulk request by execute; close releases
 * the connection.
 */
public interface ESClient extends Configurable
{
    public void close();

    /**
     * 添加需要发送到ES的数据
     * @param event 需要发送的事件
     * @param indexNameBuilder 索引生成器
     * @param indexType 索引类型
     * @throws Exception 向ES发送数据异常
     */
    public void addEvent(Event event, IndexNameBuilder indexNameBuilder,
            String indexType) throws Exception;

    public void execute() throws Exception;
}
