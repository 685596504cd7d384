/*
 * Sends Flume events to Elasticsearch over the transport protocol, using a client obtained from
 * the transport library's ClientFactory. The constructor turns the host strings and cluster name
 * into a Configuration, registers it with ClientFactory and keeps the client it returns. addEvent
 * adds one index request per event to a bulk builder created on first use. execute sends that bulk
 * and clears it, raises EventDeliveryException when any item failed, and installs a new builder in
 * a finally block.
 */
package com.huawei.flume.sinks.elasticsearch.client;

import com.huawei.flume.sinks.elasticsearch.ESSinkConstants;
import com.huawei.flume.sinks.elasticsearch.ElasticSearchEventSerializer;
import com.huawei.flume.sinks.elasticsearch.IndexNameBuilder;
import com.huawei.fusioninsight.elasticsearch.transport.client.ClientFactory;
import com.huawei.fusioninsight.elasticsearch.transport.client.PreBuiltHWTransportClient;
import com.huawei.fusioninsight.elasticsearch.transport.common.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.common.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * es TranportClient
 */
public class ESTranportClient implements ESClient
{

    public static final Logger logger = LoggerFactory.getLogger(ESTranportClient.class);

    private ElasticSearchEventSerializer serializer;

    private PreBuiltHWTransportClient client;

    /**
     * Null until the first addEvent creates it; execute replaces it after each send.
     */
    private BulkRequestBuilder bulkRequestBuilder;

    public ESTranportClient(String[] hostNames, String clusterName,
            ElasticSearchEventSerializer serializer, Boolean isSecurityEnable)
            throws UnknownHostException
    {
        this.serializer = serializer;
        openClient(hostNames, clusterName, isSecurityEnable);
    }

    /**
     * 关闭客户端
     */
    public void close()
    {
        if (client != null)
        {
            client.close();
        }
        client = null;
    }

    /**
     * 添加需要发送到ES的数据
     * @param event 需要发送的事件
     * @param indexNameBuilder 索引生成器
     * @param indexType 索引类型
     * @throws Exception 向ES发送数据异常
     */
    public void addEvent(Event event, IndexNameBuilder indexNameBuilder, String indexType)
            throws Exception
    {
        if (bulkRequestBuilder == null)
        {
            bulkRequestBuilder = client.prepare().prepareBulk();
        }

        // Each event becomes an index request on the index that indexNameBuilder picks for it,
        // with the serializer's document as source; nothing is sent until execute.
        IndexRequestBuilder indexRequestBuilder = client
                .prepareIndex(indexNameBuilder.getIndexName(event), indexType)
                .setSource(serializer.getContentBuilder(event));
        bulkRequestBuilder.add(indexRequestBuilder);
    }

    /**
     * 发送请求到ES
     * @throws Exception 遇到错误异常
     */
    public void execute() throws Exception
    {
        try
        {
            BulkResponse bulkResponse = bulkRequestBuilder.execute().actionGet();
            // Clearing the request list right after the send drops the batch from memory; the
            // finally block replaces the builder whether the send succeeded, failed or threw.
            bulkRequestBuilder.request().requests().clear();
            if (bulkResponse.hasFailures())
            {
                // hasFailures is true when at least one item was rejected, so the whole call
                // reports failure even if other items in the batch were stored.
                throw new EventDeliveryException(bulkResponse.buildFailureMessage());
            }
        }
        finally
        {
            bulkRequestBuilder = client.prepareBulk();
        }
    }

    /**
     * 打开客户端
     * @param serverAddresses ES服务器地址
     * @param clusterName ES集群名称
     * @param isSecurityEnable ES是否安全模式
     * @throws UnknownHostException 服务器地址为unknown
     */
    private void openClient(String[] serverAddresses, String clusterName, Boolean isSecurityEnable)
            throws UnknownHostException
    {
        logger.info("Using ElasticSearch hostnames: {} ", Arrays.toString(serverAddresses));
        // In the constructor client is still null, so this close only matters if openClient runs
        // again on the same object.
        if (client != null)
        {
            client.close();
        }

        ClientFactory.initConfiguration(createConfiguration(serverAddresses, clusterName, isSecurityEnable));
        client = ClientFactory.getClient();
    }

    /**
     * 创建配置
     * @param serverAddresses ES服务器地址
     * @param clusterName ES集群名称
     * @param isSecurityEnable ES是否安全模式
     * @return 配置信息
     * @throws UnknownHostException 服务器地址为unknown
     */
    private Configuration createConfiguration(String[] serverAddresses, String clusterName,
            Boolean isSecurityEnable) throws UnknownHostException
    {
        Configuration configuration = new Configuration();

        configuration.setClusterName(clusterName);
        configuration.setTransportAddress(getTransportAddress(serverAddresses));
        configuration.setSecureMode(isSecurityEnable);
        configuration.setSniff(false);

        // Secure mode sets JVM-wide properties. useSubjectCredsOnly=false lets JAAS obtain
        // credentials beyond the caller's Subject, and the sink's security-module flag is turned
        // on. The JAAS file path comes from java.security.auth.login.config, which is null when
        // that property is unset.
        if (configuration.isSecureMode())
        {
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
            System.setProperty(ESSinkConstants.ES_SECURITY_MODULE, "true");
            configuration.setSslEnabled(true);
            configuration
                    .setCustomJaasPath(System.getProperty("java.security.auth.login.config"));
        }

        return configuration;
    }

    /**
     * 根据服务器地址数组获取TransportAddress列表
     * @param serverAddresses 服务器地址数组
     * @return TransportAddress列表
     * @throws UnknownHostException 服务器地址为unknown
     */
    private Set<TransportAddress> getTransportAddress(String[] serverAddresses)
            throws UnknownHostException
    {
        // A HashSet collapses entries that resolve to equal transport addresses, so a host listed
        // twice is added once.
        Set<TransportAddress> addresses = new HashSet<TransportAddress>();
        String ipPortString;
        String[] ipPort;
        for (String ip : serverAddresses)
        {
            ipPortString = ip.trim();
            if (ipPortString.contains("["))
            {
                ipPort = ipPortString.trim().split("]:");
                ipPort[0] = ipPort[0] + "]";
            }
            else
            {
                ipPort = ipPortString.trim().split(":");
            }

            // InetAddress.getByName resolves host names here, so an unresolvable name fails
            // construction with UnknownHostException.
            addresses.add(new TransportAddress(InetAddress.getByName(ipPort[0]),
                    Integer.parseInt(ipPort[1])));
        }

        return addresses;
    }

    @Override
    public void configure(Context context)
    {
    }
}
