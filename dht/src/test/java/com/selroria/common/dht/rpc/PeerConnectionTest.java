/*
 * Starts two PeerConnections on the loopback address, each on its own fixed port and with the same
 * SIGNATURE bytes, and registers a handler on B that answers find-node messages. The tests then
 * send through A's MessageSender and check either the reply or the failure. Both connections are
 * static, started once before all tests and stopped after them, so both tests share B's handler
 * and ports 24311 and 24312 must be free. A second case builds a separate sender with different
 * header bytes and expects it to get no answer within its timeout.
 */
package com.selroria.common.dht.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selroria.common.dht.UnknownNodeIDException;
import com.selroria.common.dht.bootstrap.NodeInfoImpl;
import com.selroria.common.dht.routing.MessageFactory;
import com.selroria.common.nio.NioFactory;
import com.selroria.common.nio.ReceivingTimeoutException;
import com.selroria.common.nodeid.UnifiedID;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ow.a.b_2;
import ow.a.h;
import ow.a.k;
import ow.id.IDAddressPair;

/** DHT messages between two PeerConnections on loopback, through MessageSender and MessageDispatcher. */
public class PeerConnectionTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Passed to both connections; the refusal test builds its sender's bytes from the same
     * arguments with only the third changed.
     */
    private static final byte[] SIGNATURE = ow.a.g.a((byte) 1, (byte) 2, (short) 3, (short) 4);

    private static final IDAddressPair A = pair("a", 24311);

    private static final IDAddressPair B = pair("b", 24312);

    private static PeerConnection a;

    private static PeerConnection b;

    /**
     * The id is the hash of the name, so A, B and the test's "c" are three distinct ids on one
     * loopback host.
     */
    private static IDAddressPair pair(String name, int port) {
        return new IDAddressPair(UnifiedID.hashOf(name), new ow.a.c.a(LOOPBACK, port));
    }

    /**
     * start() is called here, so every returned connection is already running before any handler
     * is added or any message is sent.
     */
    private static PeerConnection connection(IDAddressPair local) {
        NodeInfoImpl node = new NodeInfoImpl();
        node.setExternalPair(local);
        PeerConnection connection = new PeerConnection(LOOPBACK, local.getPort(), new b_2(), node, SIGNATURE, new ow.a.b.c());
        connection.start();
        return connection;
    }

    @BeforeClass
    public static void startBoth() {
        a = connection(A);
        b = connection(B);
        // B answers a find-node request with a find-value message back to the sender
        b.addHandler(message -> message.getTag() == k.aWn.wt()
                ? MessageFactory.createFindValueMessage(B, message.fs()) : null);
    }

    @AfterClass
    public static void stopBoth() {
        a.stop();
        b.stop();
    }

    @Test
    public void dhtMessageIsAnsweredByTheRemoteHandler() throws Exception {
        // Waits up to 5000 ms; the reply is expected to carry B's pair, which only B's handler
        // puts there through createFindValueMessage(B, ...).
        h reply = a.getSender().a(B, MessageFactory.createFindNodeMessage(A, B), 5000);

        assertEquals(k.aWo.wt(), reply.getTag());
        assertEquals(B, reply.fs());

        // addressed to another node id at B's address: B's nack (text and code) comes back
        IDAddressPair other = new IDAddressPair(UnifiedID.hashOf("c"), new ow.a.c.a(LOOPBACK, B.getPort()));
        // Only the node id differs from B's pair, so the failure comes from the id and not the
        // address; the sender is expected to throw UnknownNodeIDException rather than return the
        // reply.
        assertThrows(UnknownNodeIDException.class, () -> a.getSender().a(other, MessageFactory.createFindNodeMessage(A, other), 5000));
    }

    @Test
    public void wrongSignatureHeaderIsRefusedAndTheSenderTimesOut() {
        byte[] otherApplication = ow.a.g.a((byte) 1, (byte) 2, (short) 9, (short) 4);
        // A fresh sender on the shared reactor, separate from either connection, so its header
        // bytes are the only difference from A's sender.
        MessageSender sender = new MessageSender(NioFactory.getInstance().getReactor(), otherApplication, new ow.a.b.c());

        // 300 ms keeps the wait short, because B never replies and the call can only end in
        // ReceivingTimeoutException.
        assertThrows(ReceivingTimeoutException.class, () -> sender.a(B, MessageFactory.createFindNodeMessage(A, B), 300));
    }
}
