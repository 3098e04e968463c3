/*
 * Starts two example nodes as separate processes, with node-b joining through node-a. It then
 * fills node-a with made-up relay clients until node-a refuses, so the firewalled node-c built
 * here must be passed on to node-b. Both processes and the static client counter live for the
 * whole class and are closed after it. The first test checks where node-c ended up and that
 * stopping it removes every relay service and handler. The second builds a BootstrapSearch
 * directly and checks the order in which candidates come out.
 */
package com.selroria.common.dht.supernode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.nio.ByteMessageBuffer;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.relay.RelayMessage;
import com.selroria.common.nio.relay.RelayMessageFactory;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;
import com.selroria.example.NodeProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import ow.a.a;
import ow.id.IDAddressPair;

/**
 * Supernode searches over the bootstrap list: node-c, firewalled (here), asks supernode node-a,
 * which relays for as many nodes as it can, refuses and names node-b, which accepts (both are the
 * example's nodes, in JVMs of their own); the list is asked in the order of the hosts' records.
 */
public class SupernodeSearchTest {
    /**
     * A class rule, so the folders outlive each test and hold both processes' data and node-c's
     * Derby home.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    private static NodeProcess nodeA;

    private static NodeProcess nodeB;

    /**
     * Counts made-up clients across every fill call, so each request uses a new name and therefore
     * a new id, even when fill is called for a second supernode.
     */
    private static int clients;

    @BeforeClass
    public static void startSupernodes() throws Exception {
        nodeA = NodeProcess.start(tmp.newFolder("a").getPath(), "node-a", null);
        nodeB = NodeProcess.start(tmp.newFolder("b").getPath(), "node-b", nodeA.getAddress());
        // The Derby home is a JVM-wide system property, so every node-c built in this class uses
        // this folder.
        System.setProperty("derby.system.home", tmp.newFolder("c").getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        // Only node-a is filled; node-b keeps room, and that is what lets it accept node-c.
        fill(nodeA);
    }

    @AfterClass
    public static void stopSupernodes() throws Exception {
        // Closed in reverse start order, node-b before the node it joined through.
        nodeB.close();
        nodeA.close();
    }

    /**
     * Has the supernode relay for made-up nodes until it refuses.
     */
    static void fill(NodeProcess supernode) throws Exception {
        while (true) {
            // Only the id changes between requests; the host is the private one and the port is
            // always 1.
            IDAddressPair client = new IDAddressPair(UnifiedID.hashOf("client-" + clients++), new ow.a.c.a(ExampleConfig.PRIVATE_HOST, 1));
            // One request per loop with a 5000 ms wait. Any reply tag other than REFUSED counts as
            // accepted and the loop continues, so the method returns only on a refusal or ends
            // with an exception.
            RelayMessage reply = (RelayMessage) new ByteMessageBuffer().request(new ow.a.c.a(supernode.getAddress()).getSocketAddress(),
                    RelayMessageFactory.createRelayRequest(client), 5000);
            if (reply.getTag() == RelayMessage.REFUSED) {
                return;
            }
        }
    }

    private static DhtNode firewalledNodeC() {
        // Firewalled and not using LAN discovery, bootstrapping from node-a, which the class has
        // already filled.
        return new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-c", nodeA.getAddress(), true, false));
    }

    @Test
    public void aRefusingSupernodeSendsTheSearchOnToItsAlternatives() {
        DhtNode nodeC = firewalledNodeC();
        nodeC.start(() -> false);

        // The value derived from node-c's network address must equal node-b's address, which shows
        // node-a's refusal sent the search on and node-b accepted.
        assertEquals(nodeB.getAddress(), a.a(nodeC.getLocalAddressPair().getNetworkAddress()));
        // While node-c is relayed, at least one inbound handler is registered; the checks after
        // stop show they are all removed.
        assertFalse(NioService.getInstance().getHandlers(MessagePolicy.INBOUND).isEmpty());
        nodeC.stop();
        // the relay removers ran
        assertTrue(NioService.getInstance().getServices().isEmpty());
        assertTrue(NioService.getInstance().getHandlers(MessagePolicy.INBOUND).isEmpty());
        assertTrue(NioService.getInstance().getHandlers(MessagePolicy.OUTBOUND).isEmpty());
    }

    @Test
    public void bootstrapHostsWithFewerRecordsAreAskedFirst() {
        // The host on port 1 is recorded twice, port 2 once and port 3 never, so ordering by
        // fewest records gives ports 3, 2, 1.
        HostRegistry.recordHost("198.51.100.7:1");
        HostRegistry.recordHost("198.51.100.7:1");
        HostRegistry.recordHost("198.51.100.7:2");
        // The blank entry is in the list but absent from the expected order, so it yields no
        // candidate.
        BootstrapSearch search = new BootstrapSearch(null, null, null, 0,
                Arrays.asList("198.51.100.7:1", " ", "198.51.100.7:2", "198.51.100.7:3"));

        List<String> order = new ArrayList<String>();
        for (Object candidate : search.findCandidates()) {
            // Candidates are compared through toString, so the expected values are the same
            // "host:port" strings.
            order.add(candidate.toString());
        }
        assertEquals(Arrays.asList("198.51.100.7:3", "198.51.100.7:2", "198.51.100.7:1"), order);
    }
}
