/*
 * Starts one TCP listener on loopback port 24301 and the shared reactor once for the whole class,
 * with echo processors for the OID and phone policies, so that each test sends through the reactor
 * and gets its own message back after it has crossed the wire. The decoder registry and the
 * reactor are process-wide, so a test that unregisters the OID decoder or stops the reactor
 * restores them in a finally block; otherwise the tests that follow would fail.
 */
package com.selroria.common.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.oid.OIDChallenge;
import com.selroria.common.oid.OIDMessage;
import com.selroria.common.oid.OIDMessageFactory;
import com.selroria.common.oid.OIDMessageType;
import com.selroria.common.phone.MessageFactory;
import com.selroria.common.phone.MessageTypes;
import com.selroria.common.phone.PhoneMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ow.id.IDAddressPair;

/** [C]: OID and phone messages cross TCP through one listener and the reactor, and the error paths senders rely on. */
public class NioTransportTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static final InetSocketAddress TO = new InetSocketAddress(LOOPBACK, 24301);

    private static final IDAddressPair OWNER = new IDAddressPair(UnifiedID.hashOf("owner"), new ow.a.c.a(LOOPBACK, 24301));

    private static NioConnection listener;

    /**
     * Static and shared by all tests; the shutdown test stops it and starts it again.
     */
    private static NioReactor reactor = NioFactory.getInstance().getReactor();

    /** Answers each message with the message it received. */
    private static final class Echo implements MessageProcessor {
        private final MessagePolicy policy;

        Echo(MessagePolicy policy) {
            this.policy = policy;
        }

        public MessagePolicy getType() {
            return this.policy;
        }

        /**
         * Returning the received message makes the reply carry the same content as the request, so
         * the assertions can compare fields on both sides.
         */
        public NioMessage process(NioMessage message) {
            return message;
        }

        public NioMessage handleError(Exception e, NioMessage message) {
            return null;
        }
    }

    @BeforeClass
    public static void listen() {
        // Both processors are registered before the listener starts, so inbound OID and phone
        // messages already find a handler.
        ChannelFactory.create(new Echo(MessagePolicy.OID), false);
        ChannelFactory.create(new Echo(MessagePolicy.PHONE), false);
        listener = NioFactory.getInstance().createConnection(LOOPBACK, 24301);
        listener.start();
        reactor.start();
    }

    @AfterClass
    public static void stop() {
        listener.stop();
        reactor.stop();
    }

    /**
     * Puts the reply or the exception into the queue, so a test can wait on poll with its own time
     * limit.
     */
    private static ReplyListener into(BlockingQueue<Object> outcome) {
        return new ReplyListener() {
            public void onReply(NioMessage reply) {
                outcome.add(reply);
            }

            public void onException(Exception e) {
                outcome.add(e);
            }
        };
    }

    @Test
    public void oidMessageCrossesTheWireAndDecodesThroughTheRegistry() throws Exception {
        OIDMessage request = OIDMessageFactory.createChallengeMessage(OWNER, "hash1", "part");
        NioMessage reply = reactor.sendAndReceive(TO, request, 5000);

        assertTrue(reply instanceof OIDMessage);
        // A distinct object with equal fields shows the reply was encoded, sent and decoded again,
        // not handed back in memory.
        assertNotSame(request, reply);
        assertEquals(OIDMessageType.CHALLENGE, ((OIDMessage) reply).getTag());
        assertEquals("hash1", ((OIDChallenge) ((OIDMessage) reply).getPayload()).getHash1());
    }

    @Test
    public void phoneMessageReplyReachesTheListener() throws Exception {
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        reactor.send(TO, MessageFactory.nack("busy"), into(outcome), 5000);

        Object reply = outcome.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(reply), reply instanceof PhoneMessage);
        assertEquals(MessageTypes.NACK, ((PhoneMessage) reply).getTag());
        assertArrayEquals("busy".getBytes("UTF-8"), ((PhoneMessage) reply).getPayload());
    }

    @Test
    public void messageNoDecoderKnowsIsDroppedAndTheListenerTimesOut() throws Exception {
        OIDMessage request = OIDMessageFactory.createChallengeMessage(OWNER, "h", "p");
        // With the first OID decoder unregistered, the echo never comes back as a message, so the
        // 300 ms send timeout is what reaches the listener.
        MessageDecoder decoder = NioLayer.getInstance().getDecoders().get(MessagePolicy.OID).get(0);
        NioLayer.getInstance().getDecoders().unregister(MessagePolicy.OID, decoder);
        try {
            BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
            reactor.send(TO, request, into(outcome), 300);
            assertTrue(outcome.poll(5, TimeUnit.SECONDS) instanceof ReceivingTimeoutException);
        } finally {
            // Registers the decoder again even when an assertion fails, since later tests need it.
            NioLayer.getInstance().getDecoders().register(decoder);
        }
    }

    @Test
    public void nobodyListeningIsUnableToSend() {
        // Nothing listens on port 24302, so the connection cannot be made.
        assertThrows(UnableToSendException.class, () -> reactor.sendAndReceive(new InetSocketAddress(LOOPBACK, 24302),
                MessageFactory.ack(), 1000));
    }

    @Test
    public void stoppingTheTransportEndsWaitsAndRefusesSends() throws Exception {
        OIDMessage request = OIDMessageFactory.createChallengeMessage(OWNER, "h", "p");
        MessageDecoder decoder = NioLayer.getInstance().getDecoders().get(MessagePolicy.OID).get(0);
        NioLayer.getInstance().getDecoders().unregister(MessagePolicy.OID, decoder);
        try {
            BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
            // The 10000 ms timeout is longer than the 5 s poll, so the exception that arrives must
            // come from stopping the reactor and not from the timeout.
            reactor.send(TO, request, into(outcome), 10000);
            reactor.stop();
            assertTrue(outcome.poll(5, TimeUnit.SECONDS) instanceof NioShutingDownException);
            assertThrows(NioShutingDownException.class, () -> reactor.sendAndReceive(TO, MessageFactory.ack(), 1000));
        } finally {
            NioLayer.getInstance().getDecoders().register(decoder);
            // Starts the reactor again so the tests that run after this one can still send.
            reactor.start();
        }
    }
}
