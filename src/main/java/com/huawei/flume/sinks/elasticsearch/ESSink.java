/*
 * Flume sink that takes events from its channel in batches and sends them to Elasticsearch through
 * an ESClient. configure reads settings, loads the event serializer and index name builder by
 * class name, and validates the result. start builds the client from the factory using those
 * settings, process moves one batch per call inside a channel transaction, and stop closes the
 * client. configure must run before start, since start uses the serializer, contexts and counter
 * it creates.
 */
package com.huawei.flume.sinks.elasticsearch;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.huawei.flume.sinks.elasticsearch.client.ESClient;
import com.huawei.flume.sinks.elasticsearch.client.ESClientFactory;
import com.huawei.flume.sinks.elasticsearch.client.NoSuchClientTypeException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.CounterGroup;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.instrumentation.SinkCounter;
import org.apache.flume.sink.AbstractSink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//CHECKSTYLE:OFF
public class ESSink extends AbstractSink implements Configurable {

    private static final Logger logger = LoggerFactory.getLogger(ESSink.class);
    /**
     * Per-sink tallies of transaction outcomes and empty polls, kept apart from the SinkCounter
     * metrics.
     */
    private final CounterGroup counterGroup = new CounterGroup();
    /**
     * Stays null unless the servers setting is non-blank, and the check in configure turns that
     * into a failure.
     */
    private String[] serverAddresses = null;
    private String clusterName = ESSinkConstants.DEFAULT_CLUSTER_NAME;
    private ESClient client;
    private IndexNameBuilder indexNameBuilder;
    private int batchSize = ESSinkConstants.DEFAULT_BATCH_SIZE;
    private String indexName = ESSinkConstants.DEFAULT_INDEX_NAME;
    private String indexType = ESSinkConstants.DEFAULT_INDEX_TYPE;
    private String clientType = ESSinkConstants.DEFAULT_CLIENT_TYPE;
    private Boolean securityEnable;
    private Context elasticSearchClientContext = null;
    private Context elasticSearchRestClientContext = null;
    private ElasticSearchIndexRequestBuilderFactory indexRequestFactory;
    private ElasticSearchEventSerializer eventSerializer;
    private SinkCounter sinkCounter;

    public Status process() throws EventDeliveryException {
        Status status = Status.READY;
        Channel channel = getChannel();
        Transaction txn = channel.getTransaction();

        Event event = null;
        try {
            txn.begin();
            int count;
            int added = 0;
            // count includes events with an empty body, which are skipped. A batch made only of
            // empty events still counts as non-empty, but has nothing to send.
            for (count = 0; count < batchSize; count++) {
                // take returns null once the channel has nothing more to give, which ends the
                // batch early.
                event = channel.take();
                if (null == event) {
                    break;
                }

                if (event.getBody().length == 0) {
                    continue;
                }

                // The client only buffers events here; nothing is sent until execute runs after
                // the loop.
                client.addEvent(event, indexNameBuilder, indexType);
                added++;
            }

            // count is 0 only when the first take returned null; returning BACKOFF lets the sink
            // runner pause before polling again.
            if (count <= 0) {
                sinkCounter.incrementBatchEmptyCount();
                counterGroup.incrementAndGet("channel.underflow");
                status = Status.BACKOFF;
            } else {
                // With batchSize 100 and only 40 events available, for example, count is 40, so
                // the batch is recorded as underflow and 40 drain attempts are added.
                if (count < batchSize) {
                    sinkCounter.incrementBatchUnderflowCount();
                } else {
                    sinkCounter.incrementBatchCompleteCount();
                }

                sinkCounter.addToEventDrainAttemptCount(count);
                if (added > 0) {
                    // A failure in execute throws before commit, so the whole batch is rolled back
                    // and stays in the channel for another attempt.
                    client.execute();
                }
            }
            // Commit runs even for an empty batch, so the transaction finishes normally, and
            // success is counted in both counter sets.
            txn.commit();
            sinkCounter.addToEventDrainSuccessCount(count);
            counterGroup.incrementAndGet("transaction.success");
        } catch (Throwable t) {
            // A failed rollback is only logged, so the original failure below is still reported.
            try {
                txn.rollback();
                counterGroup.incrementAndGet("transaction.rollback");
            } catch (Exception ex2) {
                logger.error(
                        "Exception in rollback. Rollback might not have been successful.",
                        ex2);
            }

            if (t instanceof Error || t instanceof RuntimeException) {
                logger.error(
                        "Failed to commit transaction. Transaction rolled back.", t);
                // Unchecked failures are rethrown as they are; checked ones are wrapped in
                // EventDeliveryException, the only checked exception process declares.
                Throwables.propagate(t);
            } else {
                logger.error(
                        "Failed to commit transaction. Transaction rolled back.", t);
                throw new EventDeliveryException(
                        "Failed to commit transaction. Transaction rolled back.",
                        t);
            }
        } finally {
            // Runs on every path, including after a rethrow, so the channel transaction is never
            // left open.
            txn.close();
        }
        return status;
    }

    @Override
    /**
     * 这里是从配置文件中读取参数
     */
    public void configure(Context context) {
        // Set as a JVM-wide system property before start creates the client, so it affects every
        // component in the process.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        if (StringUtils.isNotBlank(context.getString(ESSinkConstants.SERVERS))) {
            // All whitespace is removed before splitting, so " h1:9300, h2:9300 " becomes
            // ["h1:9300", "h2:9300"].
            serverAddresses = StringUtils
                    .deleteWhitespace(context.getString(ESSinkConstants.SERVERS))
                    .split(",");
        }

        Preconditions.checkState(
                serverAddresses != null && serverAddresses.length > 0,
                "Missing Param:" + ESSinkConstants.SERVERS);

        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.CLUSTER_NAME))) {
            clusterName = context.getString(ESSinkConstants.CLUSTER_NAME);
        }

        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.BATCH_SIZE))) {
            // A non-numeric value makes parseInt throw NumberFormatException and fails
            // configuration; values below 1 are caught by the check at the end.
            batchSize = Integer
                    .parseInt(context.getString(ESSinkConstants.BATCH_SIZE));
        }

        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.INDEX_NAME))) {
            indexName = context.getString(ESSinkConstants.INDEX_NAME);
        }

        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.INDEX_TYPE))) {
            indexType = context.getString(ESSinkConstants.INDEX_TYPE);
        }

        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.CLIENT_TYPE))) {
            clientType = context.getString(ESSinkConstants.CLIENT_TYPE);
        }

        // A missing key falls back to the default of false.
        securityEnable = context.getBoolean(ESSinkConstants.SECURITY_ENABLE, ESSinkConstants.DEFAULT_SECURITY_ENABLE);

        elasticSearchClientContext = new Context();
        // Flume strips the prefix, so client.x=1 arrives in this context as x=1; rest.* keys are
        // collected the same way for the REST client.
        elasticSearchClientContext
                .putAll(context.getSubProperties(ESSinkConstants.CLIENT_PREFIX));

        elasticSearchRestClientContext = new Context();
        elasticSearchRestClientContext.putAll(
                context.getSubProperties(ESSinkConstants.REST_CLIENT_PREFIX));



        String serializerClazz = ESSinkConstants.DEFAULT_SERIALIZER_CLASS;
        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.SERIALIZER))) {
            serializerClazz = context.getString(ESSinkConstants.SERIALIZER);
        }

        Context serializerContext = new Context();
        serializerContext.putAll(
                context.getSubProperties(ESSinkConstants.SERIALIZER_PREFIX));

        try {
            // The class is loaded by name and needs a public no-argument constructor; a class that
            // is not an ElasticSearchEventSerializer is rejected, and every failure is logged and
            // rethrown unchecked, so configuration stops there.
            @SuppressWarnings("unchecked")
            Class<? extends Configurable> clazz = (Class<? extends Configurable>) Class
                    .forName(serializerClazz);
            Configurable serializer = clazz.newInstance();
            if (serializer instanceof ElasticSearchEventSerializer) {
                eventSerializer = (ElasticSearchEventSerializer) serializer;
            } else {
                throw new IllegalArgumentException(serializerClazz
                        + " is not an ElasticSearchEventSerializer");
            }
            eventSerializer.configure(serializerContext);
        } catch (ClassNotFoundException e) {
            logger.error("Could not instantiate event serializer.", e);
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            logger.error("Could not instantiate event serializer.", e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            logger.error("Could not instantiate event serializer.", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("Could not instantiate event serializer.", e);
            Throwables.propagate(e);
        }

        String indexNameBuilderClass = ESSinkConstants.DEFAULT_INDEX_NAME_BUILDER_CLASS;
        if (StringUtils
                .isNotBlank(context.getString(ESSinkConstants.INDEX_NAME_BUILDER))) {
            indexNameBuilderClass = context.getString(ESSinkConstants.INDEX_NAME_BUILDER);
        }

        Context indexnameBuilderContext = new Context();
        indexnameBuilderContext.putAll(
                context.getSubProperties(ESSinkConstants.INDEX_NAME_BUILDER_PREFIX));

        try {
            @SuppressWarnings("unchecked")
            Class<? extends IndexNameBuilder> clazz = (Class<? extends IndexNameBuilder>) Class
                    .forName(indexNameBuilderClass);
            indexNameBuilder = clazz.newInstance();
            // indexName is added after the prefixed properties, so it overrides any
            // indexNameBuilder.indexName entry and the builder always sees the sink's index name.
            indexnameBuilderContext.put(ESSinkConstants.INDEX_NAME, indexName);
            indexNameBuilder.configure(indexnameBuilderContext);
        } catch (ClassNotFoundException e) {
            logger.error("Could not instantiate index name builder.", e);
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            logger.error("Could not instantiate index name builder.", e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            logger.error("Could not instantiate index name builder.", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("Could not instantiate index name builder.", e);
            Throwables.propagate(e);
        }

        // Created only once, so calling configure again keeps the same counter and its totals.
        if (sinkCounter == null) {
            sinkCounter = new SinkCounter(getName());
        }

        // These checks run last, after the serializer and builder have already been created and
        // configured.
        Preconditions.checkState(StringUtils.isNotBlank(indexName),
                "Missing Param:" + ESSinkConstants.INDEX_NAME);
        Preconditions.checkState(StringUtils.isNotBlank(indexType),
                "Missing Param:" + ESSinkConstants.INDEX_TYPE);
        Preconditions.checkState(StringUtils.isNotBlank(clusterName),
                "Missing Param:" + ESSinkConstants.CLUSTER_NAME);
        Preconditions.checkState(batchSize >= 1,
                ESSinkConstants.BATCH_SIZE + " must be greater than 0");
    }

    @Override
    public synchronized void start() {
        ESClientFactory clientFactory = new ESClientFactory();

        logger.info("ElasticSearch sink {} started", getName());
        sinkCounter.start();
        try {
            // Checked failures from the factory or from client setup are rethrown unchecked, so
            // start fails before super.start marks the sink as started.
            client = clientFactory.getClient(clientType, serverAddresses, clusterName, eventSerializer, elasticSearchRestClientContext, securityEnable);
            client.configure(elasticSearchClientContext);
            sinkCounter.incrementConnectionCreatedCount();
        } catch (NoSuchClientTypeException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        super.start();
    }

    @Override
    public synchronized void stop() {
        logger.info("ElasticSearch sink {} stopping", getName());
        // client is null if start never ran or failed before the factory returned.
        if (client != null) {
            client.close();
        }
        sinkCounter.incrementConnectionClosedCount();
        sinkCounter.stop();
        super.stop();
    }
}
//CHECKSTYLE:ON
