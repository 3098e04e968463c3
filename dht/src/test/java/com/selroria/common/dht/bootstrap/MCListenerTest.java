package com.selroria.common.dht.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A public root node that takes part in LAN discovery answers a discovery request sent to the
 * multicast group with its host:port, ignores other text, and its cleanup stops the responder.
 */
public class MCListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /** Sends the text to the discovery group; returns the answer, or null if none came in time. */
    private static String ask(DatagramSocket socket, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("239.255.24.250"), 24250));
        // A 2048-byte buffer. A longer answer would be cut to this size.
        DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(answer);
        } catch (SocketTimeoutException none) {
            return null;
        }
        return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void answersADiscoveryRequestWithTheNodesAddressIgnoresOtherTextAndStopsWithTheNode() throws Exception {
        System.setProperty("derby.system.home", tmp.getRoot().getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        DhtNode node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null) {
            // Only a public node takes part in LAN discovery, so the override is needed to start
            // the responder.
            public boolean isPublicNode() {
                return true;
            }
        });
        node.start(() -> false);
        String address = node.getLocalAddressPair().getHostAddress() + ":" + node.getLocalAddressPair().getPort();

        try (DatagramSocket socket = new DatagramSocket()) {
            // With a 500 ms receive timeout, ask returns null instead of blocking when no answer
            // comes.
            socket.setSoTimeout(500);
            String answer = null;
            // the responder joins the group on a thread of its own
            for (int i = 0; answer == null && i < 20; i++) {
                // Up to 20 tries of 500 ms each, at most about 10 s, for the responder to join the
                // group.
                answer = ask(socket, "Hello, Selroria!");
            }
            assertEquals(address, answer);
            // Text other than the discovery request gets no answer, so this waits out the full
            // timeout.
            assertNull(ask(socket, "Hello, Acme!"));

            node.stop();
            // a request that was already waiting is still answered; then the responder is gone
            int answered = 0;
            while (ask(socket, "Hello, Selroria!") != null) {
                answered++;
            }
            assertTrue("answered " + answered + " times after the stop", answered <= 1);
        }
    }
}
