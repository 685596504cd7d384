package com.huawei.flume.sinks.elasticsearch.client;

/**
 * 当客户端类型不存在时抛出的异常
 */
public class NoSuchClientTypeException extends Exception
{
    
}
