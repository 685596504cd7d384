/*
 * Integration test for ESSink against an embedded single-node Elasticsearch cluster that starts
 * once for the whole class. deliver fills a memory channel with three events, runs the sink until
 * the channel is empty, then searches every index whose name starts with the given prefix and maps
 * each index to its @message. Both the REST and transport clients must put the dated event in the
 * 1970-01-01 index and the undated event in today's index. Other tests check that rejected
 * documents and bad settings fail.
 */
package com.huawei.flume.sinks.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.flume.sinks.elasticsearch.client.NoSuchClientTypeException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.flume.Context;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Sink.Status;
import org.apache.flume.Transaction;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ESSinkTest {
    /**
     * The node and the transport client test share this name, and the client connects only when
     * the two match.
     */
    private static final String CLUSTER = "flume-test";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static Node node;

    /** One embedded Elasticsearch node with HTTP on 19200 and transport on 19300. */
    private static class TestNode extends Node {
        /**
         * Passing Netty4Plugin by class makes the embedded node serve both HTTP and transport.
         */
        TestNode(Settings settings) {
            super(new Environment(settings, null),
                    Collections.<Class<? extends Plugin>>singletonList(Netty4Plugin.class), true);
        }

        /**
         * Left empty so the node skips registering its name with logging.
         */
        @Override
        protected void registerDerivedNodeNameWithLogger(String nodeName) {
        }
    }

    @BeforeClass
    public static void startNode() throws Exception {
        // Set before the node starts, to keep Elasticsearch from setting Netty's processor count,
        // which can be set only once per JVM.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        // Single-node discovery on loopback stops the node from looking for peers. The disk
        // threshold is off so a nearly full build disk does not block shard allocation.
        node = new TestNode(Settings.builder()
                .put("cluster.name", CLUSTER)
                .put("path.home", home.getRoot().getPath())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", 19200)
                .put("transport.tcp.port", 19300)
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build()).start();
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static Context context(String... keyValues) {
        Context context = new Context();
        // Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            context.put(keyValues[i], keyValues[i + 1]);
        }
        return context;
    }

    /**
     * Runs the sink as the agent does, in batches of two: the two events with a body go in one
     * bulk request, and the empty event, which the sink skips, makes a batch of its own.
     */
    private Map<String, String> deliver(String index, String... keyValues) throws Exception {
        MemoryChannel channel = new MemoryChannel();
        Configurables.configure(channel, new Context());
        channel.start();
        // All three events are committed in one transaction before the sink starts, so the sink
        // finds them all already waiting.
        Transaction txn = channel.getTransaction();
        txn.begin();
        // A timestamp of "0" is epoch milliseconds, so the index name builder puts this event
        // under the 1970-01-01 index.
        channel.put(EventBuilder.withBody("dated", StandardCharsets.UTF_8,
                Collections.singletonMap("timestamp", "0")));
        // With no timestamp header, the index name falls back to the current day.
        channel.put(EventBuilder.withBody("now", StandardCharsets.UTF_8));
        channel.put(EventBuilder.withBody(new byte[0]));
        txn.commit();
        txn.close();

        ESSink sink = new ESSink();
        sink.setName(index);
        sink.setChannel(channel);
        Context context = context(keyValues);
        context.put("indexName", index);
        context.put("batchSize", "2");
        sink.configure(context);
        sink.start();
        try {
            assertEquals(Status.READY, sink.process());
            assertEquals(Status.READY, sink.process());
            // The channel is empty by now, so the sink reports BACKOFF.
            assertEquals(Status.BACKOFF, sink.process());
        } finally {
            sink.stop();
        }

        // The refresh makes the just-indexed documents visible to the search that follows.
        node.client().admin().indices().prepareRefresh(index + "-*").get();
        SearchResponse response = node.client().prepareSearch(index + "-*").get();
        // Keyed by index name: with one document per index, each index maps to its @message, but a
        // second document in the same index would overwrite the first.
        Map<String, String> found = new TreeMap<String, String>();
        for (SearchHit hit : response.getHits().getHits()) {
            found.put(hit.getIndex(), (String) hit.getSourceAsMap().get("@message"));
        }
        return found;
    }

    private void assertDelivered(String index, Map<String, String> found) {
        // Formats the current time with the same formatter that names the undated event's index.
        String today = index + "-" + ElasticSearchIndexRequestBuilderFactory.df.format(System.currentTimeMillis());
        // Exactly two hits means the empty-bodied event produced no document.
        assertEquals(2, found.size());
        assertEquals("dated", found.get(index + "-1970-01-01"));
        assertEquals("now", found.get(today));
    }

    @Test
    public void restClientIndexesEvents() throws Exception {
        assertDelivered("rest", deliver("rest", "client", "rest", "servers", "127.0.0.1:19200"));
    }

    @Test
    public void transportClientIndexesEvents() throws Exception {
        // The transport client needs the cluster name and port 19300, while the REST client needs
        // only the HTTP port.
        assertDelivered("transport", deliver("transport",
                "client", "transport", "servers", "127.0.0.1:19300", "clusterName", CLUSTER));
    }

    @Test
    public void restClientFailsWhenDocumentsAreRejected() {
        // With @message mapped as a number the body "dated" is rejected, though the answer is 200.
        node.client().admin().indices().prepareCreate("rejected-1970-01-01")
                .addMapping(ESSinkConstants.DEFAULT_INDEX_TYPE, "@message", "type=long").get();
        // The sink has to find the failed item inside the bulk response and raise
        // EventDeliveryException, even though the HTTP status is 200.
        assertThrows(EventDeliveryException.class,
                () -> deliver("rejected", "client", "rest", "servers", "127.0.0.1:19200"));
    }

    @Test
    public void rejectsBadConfiguration() {
        // Configuring with no servers fails with IllegalStateException, and so does a batchSize of
        // 0.
        assertThrows(IllegalStateException.class, () -> new ESSink().configure(context()));
        assertThrows(IllegalStateException.class, () -> new ESSink().configure(
                context("servers", "127.0.0.1:19200", "batchSize", "0")));
        // Naming a class that is not an event serializer as the serializer gives
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ESSink().configure(
                context("servers", "127.0.0.1:19200",
                        "serializer", TimeBasedIndexNameBuilder.class.getName())));

        ESSink sink = new ESSink();
        sink.setName("unknown");
        // An unknown client type passes configure and fails only at start, wrapped in a
        // RuntimeException whose cause is NoSuchClientTypeException.
        sink.configure(context("servers", "127.0.0.1:19200", "client", "udp"));
        RuntimeException e = assertThrows(RuntimeException.class, sink::start);
        assertTrue(e.getCause() instanceof NoSuchClientTypeException);
    }
}
