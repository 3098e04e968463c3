/*
 * Checks peer messages end to end between two node processes, and the class filter applied to
 * message bodies. Node-b starts first so node-a can be given its address. Node-a sends once by
 * node id and once to an explicit address, then sends to a node id the receiving node does not
 * have, which must come back as an IOException carrying the remote refusal. The second test
 * round-trips a note through toBuffer and deserialize and expects a payload holding a File to fail
 * with InvalidClassException.
 */
package com.selroria.common.dht.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selroria.common.nodeid.UnifiedID;
import com.selroria.example.ExamplePeerNote;
import com.selroria.example.NodeProcess;

import java.io.File;
import java.io.InvalidClassException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ow.id.IDAddressPair;

/**
 * Node-a's peer messages reach the queue mq_example of node-b, one JVM per node; one for
 * another node id is refused, and the sender gets the remote reason.
 */
public class PeerMessageExchangeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 180 * 1000)
    public void contentReachesTheQueueAndWrongTargetIsRefused() throws Exception {
        // Try-with-resources closes in reverse order, so node-a shuts down before node-b.
        try (NodeProcess b = NodeProcess.start(tmp.newFolder().getPath(), "node-b", null);
                NodeProcess a = NodeProcess.start(tmp.newFolder().getPath(), "node-a", b.getAddress())) {
            assertEquals("peer: node-b took \"hello\"", a.command("message node-b hello"));
            assertEquals("peer: node-b at " + b.getAddress() + " took \"again\"",
                a.command("message-to node-b " + b.getAddress() + " again"));
            String refused = a.command("message-to node-c " + b.getAddress() + " lost");
            assertTrue(refused, refused.startsWith("node: error java.io.IOException: Delivery of Peer Message "
                + "(selroria-schema://example) was refused - Target node ID "));

            // The two receives return the delivered messages in the order they were sent, with no
            // entry for the refused one between them.
            assertEquals("peer: mq_example received \"hello\"", b.command("receive"));
            assertEquals("peer: mq_example received \"again\"", b.command("receive"));
        }
    }

    /** A payload holding a class that peer messages do not carry. */
    static class FilePayload implements PeerMessagePayload {
        private static final long serialVersionUID = 1L;

        /**
         * A java.io.File field is the class the deserializer is expected to reject.
         */
        final File file = new File("notes.txt");

        public String getSchema() {
            return ExamplePeerNote.SCHEMA;
        }
    }

    @Test
    public void bodyHoldingOtherClassesIsRefused() {
        IDAddressPair a = new IDAddressPair(UnifiedID.hashOf("node-a"), new ow.a.c.a("10.77.0.2", 24301));
        PeerMessage note = MessageFactory.createContent(a, a, new ExamplePeerNote("hello"));
        assertEquals(note.getPayload().toString(), PeerMessage.deserialize(note.toBuffer()).getPayload().toString());

        PeerMessage file = MessageFactory.createContent(a, a, new FilePayload());
        assertThrows(InvalidClassException.class, () -> PeerMessage.deserialize(file.toBuffer()));
    }
}
