package com.selroria.common.dht.supernode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.dht.message.PeerMessagePayload;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;
import com.selroria.example.NodeProcess;

import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Node-b, firewalled, finds its supernode node-a on its bootstrap list and is relayed by it
 * (both are the example's nodes, in JVMs of their own); this node, node-c, reaches node-b only at
 * node-a's address: its lookups, listings and peer messages to node-b go through node-a.
 */
public class RelayNodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /** A peer message of this test. */
    static final class Note implements PeerMessagePayload {
        private static final long serialVersionUID = 1L;

        public String getSchema() {
            return "selroria-schema://relay-test";
        }
    }

    @Test
    public void firewalledNodeIsReachedThroughItsSupernode() throws Exception {
        // node-a is a root node (no bootstrap address); node-b joins through it, firewalled; the
        // try block closes both processes.
        try (NodeProcess nodeA = NodeProcess.start(tmp.newFolder("a").getPath(), "node-a", null);
                NodeProcess nodeB = NodeProcess.start(tmp.newFolder("b").getPath(), "node-b", nodeA.getAddress(), "firewalled")) {
            // node-b reports its supernode's address as its own, since it is reached only through
            // node-a.
            assertEquals("node: node-b ready at " + nodeA.getAddress(), nodeB.getReadyLine());
            // node-c gets a Derby home of its own, set before its DhtNode is built.
            System.setProperty("derby.system.home", tmp.newFolder("c").getPath());
            // The nodes' certificates are signed by the demo CA, so it is trusted before node-c
            // starts.
            ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
            DhtNode nodeC = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-c", nodeA.getAddress()));
            nodeC.start(() -> false);
            // node-b publishes before node-c looks, so the lookup has one listing to find.
            assertEquals("node: published relayed", nodeB.command("publish relayed hello from node-b"));

            // The filter accepts every listing, so only the lookup itself decides what is found.
            List found = nodeC.findListings(UnifiedID.hashOf("relayed"), listing -> true);
            assertEquals(1, found.size());
            // The listing's owner is at node-a's address: node-b is relayed.
            assertEquals(nodeA.getAddress(), ((BPListingRecord) found.get(0)).getOwnerAddress().getNetworkAddress().toString());
            IDHTPeerAddress b = null;
            // If several peers carry node-b's id, the last one is kept.
            for (IDHTPeerAddress peer : nodeC.getPeers()) {
                if (peer.getID().equals(UnifiedID.hashOf("node-b"))) {
                    b = peer;
                }
            }
            assertNotNull("node-c knows node-b from its lookups", b);
            // node-c reaches node-b at node-a's host and port.
            assertEquals(nodeA.getAddress(), b.getHostAddress() + ":" + b.getPort());
            // node-b acknowledges; node-a itself would refuse a message for another node id
            nodeC.sendPeerMessage(b, new Note());
            // the relay stays up across a round of re-registration
            Thread.sleep(6000);
            nodeC.sendPeerMessage(b, new Note());

            // node-b's process is closed before the last send, so node-a has nobody to relay to.
            nodeB.close();
            try {
                // node-a forgets node-b and answers for itself
                nodeC.sendPeerMessage(b, new Note());
                fail("a stopped relayed node was reached");
            } catch (Exception expected) {
                // The failure must be an IOException whose message contains "unknown at".
                assertTrue(String.valueOf(expected), expected instanceof IOException && expected.getMessage().contains("unknown at"));
            }
            nodeC.stop();
        }
    }
}
