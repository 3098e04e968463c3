/*
 * Publishes listings from node-a in a child process and reads them back from node-b in this JVM,
 * which joins node-a once for the whole class. Commands to node-a go through NodeProcess.command,
 * which returns node-a's printed reply. The tests expect findListingsUpTo and findListings to
 * return only listings that verify, so a tampered signature or a lapsed TTL makes them return
 * nothing even after a raw put. The codec test expects a version 2 listing whose attachment cannot
 * be written to be refused when it is encoded.
 */
package com.selroria.common.dht.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selroria.common.VerificationMode;
import com.selroria.common.dht.DHT;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.dht.bp.impl.BPListingAdaptionException;
import com.selroria.common.dht.bp.impl.BPListingCodec;
import com.selroria.common.dht.bp.impl.BPListingState;
import com.selroria.common.dht.bp.impl.DHTItem;
import com.selroria.common.dht.bp.impl.ListingMap;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;
import com.selroria.example.ExampleNode;
import com.selroria.example.NodeProcess;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import ow.dht.ValueInfo;

/**
 * Node-a (the example's node in its own JVM) publishes a listing; node-b (here) finds it.
 */
public class ListingNodesTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static NodeProcess nodeA;

    private static ExampleConfig configB;

    private static DhtNode nodeB;

    @BeforeClass
    public static void startNodes() throws Exception {
        nodeA = NodeProcess.start(tmp.newFolder("a").getPath(), "node-a", null);
        System.setProperty("derby.system.home", tmp.newFolder("b").getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        configB = new ExampleConfig("node-b", nodeA.getAddress());
        nodeB = new DhtNode(null, Example.JDBC_URL, configB);
        // Node-b has to be ready before any test runs, because every test reads from its online
        // DHT.
        nodeB.start(() -> false);
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        // Node-b stops before node-a's process is closed.
        nodeB.stop();
        nodeA.close();
    }

    @Test
    public void aPublishedListingIsFoundVerifiedAndCachedAndIsGoneAfterItsRemoval() throws Exception {
        UnifiedID alice = UnifiedID.hashOf("alice");
        assertEquals("node: published alice", nodeA.command("publish alice hello from node-a"));

        List found = nodeB.findListingsUpTo(alice, listing -> true, 10000);

        assertEquals(1, found.size());
        BPListingState listing = (BPListingState) found.get(0);
        assertEquals("hello from node-a", listing.getDescription());
        assertEquals(UnifiedID.hashOf("node-a"), listing.getOwnerAddress().getID());
        assertEquals(VerificationMode.SELRORIA, listing.getVerificationMode());
        assertNotNull(ListingMap.sharedInstance().get(alice));
        // ListingMap already holds an entry for alice at this point, and the second lookup is
        // expected to give a list equal to the first.
        assertEquals(found, nodeB.findListings(alice, l -> true));
        Set stored = ((DHT) nodeB.getOnlineDht()).lookup(alice, null, 10000);
        // 3 * 60 * 1000 = 180000 ms, three minutes, read from the first value that the raw lookup
        // returns.
        assertEquals("the TTL is the configured maximum, short of the certificate's end", 3 * 60 * 1000L,
                ((ValueInfo) stored.iterator().next()).getTimeToLive());

        assertEquals("node: removed alice", nodeA.command("remove alice"));
        // After the removal, node-a's own lookup finds nothing for alice.
        assertEquals("node: found alice: none", nodeA.command("find alice"));
    }

    @Test
    public void aTamperedListingIsNotReturned() throws Exception {
        UnifiedID carol = UnifiedID.hashOf("carol");
        DHTItem item = item("carol");
        // Flipping the lowest bit of the last content byte keeps the item well formed but no
        // longer matches the signature made over the original content.
        item.getContent()[item.getContent().length - 1] ^= 1;
        try {
            ((DHT) nodeB.getOnlineDht()).put(carol, item, 60000, null);
        } catch (Exception refused) {
            // the storing nodes may refuse it already
        }

        // Whether or not the put went through, the lookup must come back empty.
        assertTrue(nodeB.findListings(carol, listing -> true).isEmpty());
    }

    @Test
    public void anExpiredListingIsNotReturned() throws Exception {
        UnifiedID dave = UnifiedID.hashOf("dave");
        DHT dht = (DHT) nodeB.getOnlineDht();
        // With a TTL of 1000 ms, the lookup right after the put shows that the value was stored
        // before it lapses.
        dht.put(dave, item("dave"), 1000, null);
        assertEquals(1, dht.lookup(dave, null, 10000).size());

        // Sleeping 1500 ms leaves half a second past the TTL.
        Thread.sleep(1500);

        assertTrue(nodeB.findListings(dave, listing -> true).isEmpty());
    }

    @Test
    public void aVersion2ListingWhoseAttachmentCannotBeWrittenIsNotEncoded() {
        BPListingState listing = ExampleNode.listing(nodeB, configB, "erin", "from node-b");
        listing.setVersion((byte) 2);
        listing.setAttachments(Collections.singletonMap("lock", new Object()));

        // The 600000 ms TTL is the same one item() uses, so only the version and the attachment
        // differ from a listing that encodes.
        assertThrows(BPListingAdaptionException.class, () -> BPListingCodec.getInstance().toItem(listing, 600000, configB));
    }

    /**
     * Builds a signed item for a listing owned by node-b with a 600000 ms (ten minute) TTL,
     * without putting it anywhere.
     */
    private static DHTItem item(String name) {
        BPListingState listing = ExampleNode.listing(nodeB, configB, name, "from node-b");
        return (DHTItem) BPListingCodec.getInstance().toItem(listing, 600000, configB);
    }
}
