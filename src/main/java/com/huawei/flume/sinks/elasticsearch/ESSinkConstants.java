/*
 * Configuration keys that ESSink reads from the Flume context, the prefixes that route nested
 * settings to the serializer, index name builder and clients, and the defaults used when a key is
 * absent or blank.
 */
package com.huawei.flume.sinks.elasticsearch;

//CHECKSTYLE:OFF
public class ESSinkConstants {

    public static final String SERVERS = "servers";

    public static final String CLUSTER_NAME = "clusterName";

    public static final String BATCH_SIZE = "batchSize";

    public static final String INDEX_NAME_BUILDER = "indexNameBuilder";

    public static final String INDEX_NAME = "indexName";

    public static final String INDEX_TYPE = "indexType";

    public static final String SERIALIZER = "serializer";

    public static final String SECURITY_ENABLE = "securityEnable";

    /**
     * The prefixes are passed to getSubProperties, so serializer.foo reaches the serializer as
     * foo.
     */
    public static final String SERIALIZER_PREFIX = SERIALIZER + ".";

    public static final String INDEX_NAME_BUILDER_PREFIX = INDEX_NAME_BUILDER + ".";

    /**
     * The same word is the key that picks the client type and, with a dot, the prefix for the
     * client's own settings: client=transport selects the type, while client.x=1 goes to the
     * client context.
     */
    public static final String CLIENT_TYPE = "client";

    public static final String REST_CLIENT = "rest";

    public static final String CLIENT_PREFIX = CLIENT_TYPE + ".";

    public static final String REST_CLIENT_PREFIX = REST_CLIENT + ".";

    public static final String CHARSET = "UTF-8";

    public static final String DEFAULT_CLUSTER_NAME = "elasticsearch";

    public static final String DEFAULT_INDEX_NAME = "flume";

    public static final String DEFAULT_INDEX_TYPE = "log";

    public static final String DEFAULT_CLIENT_TYPE = "transport";

    public static final Boolean DEFAULT_SECURITY_ENABLE = false;

    /**
     * configure rejects any batch size below 1.
     */
    public static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * Both default classes are loaded by reflection, so these names must match classes on the
     * classpath.
     */
    public static final String DEFAULT_SERIALIZER_CLASS = "com.huawei.flume.sinks.elasticsearch.ElasticSearchLogStashEventSerializer";

    public static final String DEFAULT_INDEX_NAME_BUILDER_CLASS = "com.huawei.flume.sinks.elasticsearch.TimeBasedIndexNameBuilder";

    public static final String ES_SECURITY_MODULE = "es.security.indication";

}
//CHECKSTYLE:ON
