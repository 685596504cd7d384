/*
 * Sends Flume events to Elasticsearch through the low-level REST client as newline-delimited _bulk
 * requests. The constructor reads three timeouts from the Context, sets the JVM-wide
 * security-module property and picks http or https. openClient then cycles through the hosts until
 * one answers a cluster-health check with 200, and that single host becomes the client's only
 * node. addEvent appends an action line and a source line per event to a shared StringBuilder.
 * execute swaps that buffer for an empty one, posts the collected text, and turns a non-200 status
 * or an errors flag into EventDeliveryException.
 */
package com.huawei.flume.sinks.elasticsearch.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.flume.sinks.elasticsearch.ESSinkConstants;
import com.huawei.flume.sinks.elasticsearch.ElasticSearchEventSerializer;
import com.huawei.flume.sinks.elasticsearch.IndexNameBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * es restClient
 */
public class ESRestClient implements ESClient
{
    private static final Logger logger = LoggerFactory.getLogger(ESRestClient.class);

    private static final String HTTP_METHOD_POST = "POST";

    private static final String HTTP_METHOD_GET = "GET";

    private static final String BULK_ENDPOINT = "_bulk";

    private static final String INDEX_OPERATION_NAME = "index";

    private static final String INDEX_PARAM = "_index";

    private static final String TYPE_PARAM = "_type";

    private static final String CLUSTER_HEALTH_ENDPOINT = "/_cluster/health";

    private static final String CALLBACK_CONNECT_TIMEOUT = "callbackConnectTimeout";

    private static final String CALLBACK_SOCKET_TIMEOUT = "callbackSocketTimeout";

    private static final String BUILDER_MAX_TIMEOUT = "builderMaxTimeout";

    //RequestConfigCallback连接超时时间默认值：5秒
    private static final int CALLBACK_CONNECT_TIMEOUT_DEFAULT = 5000;

    //RequestConfigCallback请求超时时间默认值：1分钟
    private static final int CALLBACK_SOCKET_TIMEOUT_DEFAULT = 60000;

    //连接重试超时时间默认值：1分钟
    private static final int BUILDER_MAX_TIMEOUT_DEFAULT = 60000;

    //生成RestClient最小重试次数
    private static final int RETRY_MIN_TIMES = 3 * 4;

    /**
     * Installed as default headers on the built client, so each bulk body is declared as JSON.
     */
    private static final Header[] defaultHeaders = new Header[] {
            new BasicHeader("Accept", "application/json"),
            new BasicHeader("Content-type", "application/json") };

    /**
     * Only its "pretty" value is read, in execute, where it becomes a query parameter asking for
     * indented response JSON.
     */
    private static final Map<String, String> params = Collections.singletonMap("pretty", "true");

    private RestClient client;

    private ElasticSearchEventSerializer serializer;

    /**
     * Holds the pending bulk body; addEvent and execute both lock on the object this field refers
     * to while touching it.
     */
    private StringBuilder bulkBuilder;

    private int callbackConnectTimeout;

    private int callbackSocketTimeout;

    /**
     * Given to setMaxRetryTimeoutMillis, bounding in milliseconds how long the client keeps
     * retrying one request.
     */
    private int builderMaxTimeout;

    private String requestScheme;

    public ESRestClient(String[] hostName, ElasticSearchEventSerializer serializer,
            Context restContext, Boolean isSecurityEnable) throws IOException
    {
        // Must run before openClient, whose request-config callback reads the timeout fields set
        // here.
        initRestParam(restContext);
        this.serializer = serializer;
        bulkBuilder = new StringBuilder();
        // isSecurityEnable is a Boolean, so a null value throws NullPointerException when unboxed
        // here.
        if (isSecurityEnable)
        {
            requestScheme = "https";
            // A system property is JVM-wide, so this value is seen by all code in the process,
            // including clients built later.
            System.setProperty(ESSinkConstants.ES_SECURITY_MODULE, "true");
        }
        else
        {
            requestScheme = "http";
            System.setProperty(ESSinkConstants.ES_SECURITY_MODULE, "false");
        }
        openClient(hostName);
    }

    /**
     * Each key's value is used only when it is not blank, so a missing, empty or whitespace-only
     * entry falls back to its default. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException out of the constructor. Example: callbackConnectTimeout=3000 gives a 3
     * second connect timeout, while an absent key gives 5000.
     */
    private void initRestParam(Context restContext)
    {
        if (StringUtils.isNotBlank(restContext.getString(CALLBACK_CONNECT_TIMEOUT)))
        {
            callbackConnectTimeout = Integer.parseInt(restContext.getString(CALLBACK_CONNECT_TIMEOUT));
        }
        else
        {
            callbackConnectTimeout = CALLBACK_CONNECT_TIMEOUT_DEFAULT;
            logger.debug("Missing Param: callbackConnectTimeout, use defalut value: "
                    + callbackConnectTimeout);
        }

        if (StringUtils.isNotBlank(restContext.getString(CALLBACK_SOCKET_TIMEOUT)))
        {
            callbackSocketTimeout = Integer.parseInt(restContext.getString(CALLBACK_SOCKET_TIMEOUT));
        }
        else
        {
            callbackSocketTimeout = CALLBACK_SOCKET_TIMEOUT_DEFAULT;
            logger.debug("Missing Param: callbackSocketTimeout, use defalut value: "
                    + callbackSocketTimeout);
        }

        if (StringUtils.isNotBlank(restContext.getString(BUILDER_MAX_TIMEOUT)))
        {
            builderMaxTimeout = Integer.parseInt(restContext.getString(BUILDER_MAX_TIMEOUT));
        }
        else
        {
            builderMaxTimeout = BUILDER_MAX_TIMEOUT_DEFAULT;
            logger.debug("Missing Param: builderMaxTimeout, use defalut value: "
                    + builderMaxTimeout);
        }
    }

    /**
     * Can be called more than once: after the first call client is null and nothing is closed; a
     * failing close is only logged and the field is still cleared.
     */
    public void close()
    {
        if (client != null)
        {
            try
            {
                client.close();
            }
            catch (IOException e)
            {
                logger.warn("Close ESRestClient failed.");
            }
        }
        client = null;
    }

    /**
     * Builds the two lines _bulk expects for one event. First comes an action line such as
     * {"index":{"_index":"logs","_type":"doc"}}, made by Gson from the nested maps. Then comes the
     * serializer's document as UTF-8 text. The index name is chosen per event, so one batch can
     * target several indices.
     */
    public void addEvent(Event event, IndexNameBuilder indexNameBuilder, String indexType)
            throws Exception
    {
        final XContentBuilder esContentBuilder = serializer.getContentBuilder(event);
        final BytesReference content = BytesReference.bytes(esContentBuilder);
        final Map<String, Map<String, String>> parameters = new HashMap<String, Map<String, String>>();
        final Map<String, String> indexParameters = new HashMap<String, String>();
        indexParameters.put(INDEX_PARAM, indexNameBuilder.getIndexName(event));
        indexParameters.put(TYPE_PARAM, indexType);
        parameters.put(INDEX_OPERATION_NAME, indexParameters);
        final Gson gson = new Gson();
        // Both lines are appended inside one lock so another thread's event cannot land between an
        // action line and its source line.
        synchronized (bulkBuilder)
        {
            bulkBuilder.append(gson.toJson(parameters));
            // Every line, the last included, ends with a newline, since _bulk reads the body line
            // by line.
            bulkBuilder.append("\n");
            bulkBuilder.append(content.toBytesRef().utf8ToString());
            bulkBuilder.append("\n");
        }
    }

    public void execute() throws Exception
    {
        HttpEntity entity;
        // The buffer is emptied before the request is sent, so events added afterwards form the
        // next batch. If the request fails, the taken events are not kept here for another try.
        synchronized (bulkBuilder)
        {
            entity = new StringEntity(bulkBuilder.toString(), ESSinkConstants.CHARSET);
            bulkBuilder = new StringBuilder();
        }
        final Request request = new Request(HTTP_METHOD_POST, BULK_ENDPOINT);
        request.addParameter("pretty", params.get("pretty"));
        request.setEntity(entity);
        final Response rsp = client.performRequest(request);
        final int statusCode = rsp.getStatusLine().getStatusCode();
        logger.info("Status code from elasticsearch: " + statusCode);
        // The entity can be read only once, so its text is kept for the checks below.
        String responseBody = null;
        if (rsp.getEntity() != null)
        {
            responseBody = EntityUtils.toString(rsp.getEntity(), ESSinkConstants.CHARSET);
            logger.debug("Status message from elasticsearch: " + responseBody);
        }

        // Only status 200 with no rejected item counts as success; anything else raises
        // EventDeliveryException.
        if (statusCode != 200)
        {
            if (responseBody != null)
            {
                throw new EventDeliveryException(responseBody);
            }
            throw new EventDeliveryException("Elasticsearch status code was: " + statusCode);
        }
        // A 200 answer marks per-item failures with "errors": true.
        if (responseBody != null
                && new Gson().fromJson(responseBody, JsonObject.class).get("errors").getAsBoolean())
        {
            throw new EventDeliveryException(responseBody);
        }
    }

    /**
     * Does nothing; all settings arrive through the constructor's Context.
     */
    public void configure(Context context)
    {
    }

    /**
     * Tries hosts in turn, taking hostName[t % length], for at least 12 attempts or twice per host
     * if that is more. With 3 hosts that is 12 attempts, each host 4 times; with 8 hosts it is 16
     * attempts, each host twice. An attempt succeeds only when GET /_cluster/health returns 200. A
     * build failure or IOException waits 30 seconds, while a non-200 answer moves on at once;
     * after the last attempt IOException is thrown.
     */
    private void openClient(String[] hostName) throws IOException
    {
        logger.info("Using ElasticSearch hostnames: {} ", Arrays.toString(hostName));
        String ipPortString;
        String[] ipPort;
        int reTryTimes = Math.max(RETRY_MIN_TIMES, hostName.length * 2);
        for (int t = 0; t < reTryTimes; t++)
        {
            ipPortString = hostName[t % hostName.length];
            if (ipPortString.contains("["))
            {
                ipPort = ipPortString.trim().split("]:");
                ipPort[0] = ipPort[0] + "]";
            }
            else
            {
                ipPort = ipPortString.trim().split(":");
            }
            logger.info("ipPort[0]=" + ipPort[0] + ", ipPort[1]=" + ipPort[1]);
            RestClientBuilder builder = RestClient.builder(
                    new HttpHost(ipPort[0], Integer.parseInt(ipPort[1]), requestScheme));
            // Applied to each request of the built client, setting connect and socket timeouts in
            // milliseconds from the fields read in initRestParam.
            RestClientBuilder.RequestConfigCallback callback = new RestClientBuilder.RequestConfigCallback()
            {
                @Override
                public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder)
                {
                    return requestConfigBuilder.setConnectTimeout(callbackConnectTimeout)
                            .setSocketTimeout(callbackSocketTimeout);
                }
            };
            builder = builder.setRequestConfigCallback(callback).setMaxRetryTimeoutMillis(builderMaxTimeout);
            builder.setDefaultHeaders(defaultHeaders);
            try
            {
                // Building does not talk to the server, so reachability is only tested by the
                // health request below.
                client = builder.build();
            }
            catch (Exception ex)
            {
                logger.warn("Connect to es failed, and the error is {}  and the rebuild times are {}/{}. ", ex, t, reTryTimes);
                close();
                try
                {
                    Thread.sleep(30000L);
                }
                catch (InterruptedException e1)
                {
                    logger.warn("Sleep was interrupted. ", e1);
                    Thread.currentThread().interrupt();
                }
                continue;
            }
            try
            {
                Request testRequest = new Request(HTTP_METHOD_GET, CLUSTER_HEALTH_ENDPOINT);
                Response rsp = client.performRequest(testRequest);
                if (rsp.getStatusLine().getStatusCode() != 200)
                {
                    logger.warn("Failed to send request to {}, try another host.", ipPortString);
                    close();
                    continue;
                }
                logger.info("Connect has been established with {}", ipPortString);
                return;
            }
            catch (IOException e)
            {
                logger.warn("Error to connect to " + ipPortString + ", try another host.", e);
                close();
            }
            try
            {
                Thread.sleep(30000L);
            }
            catch (InterruptedException e)
            {
                logger.warn("Sleep was interrupted. ", e);
                Thread.currentThread().interrupt();
            }
        }
        throw new IOException("Failed to get connection with hosts : " + Arrays.toString(hostName));
    }
}
