package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.Connector;
import com.selroria.common.util.Encoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

import ow.a.c.a;
import ow.a.d_2;
import ow.id.IDAddressPair;

/**
 * a multicast supernode finder
 */
public class MulticastSupernodeFinder extends SupernodeSearch {
    public MulticastSupernodeFinder(IDAddressPair localNode, Connector connector, byte[] data, int timeout) {
        super(localNode, connector, data, timeout);
    }

    /**
     * Returns an empty list, never null, when sending or receiving fails.
     */
    protected List findCandidates() {
        List candidates = new ArrayList();

        try {
            // Administratively scoped multicast group; replies are collected from whoever answers
            // on this port.
            final InetSocketAddress mcSocketAddress = new InetSocketAddress("239.255.024.250", 24250);
            // Binds to the local node's own socket address, so replies come back to that interface
            // and port.
            final InetSocketAddress myLocalAddress = ((a) this.localPair.getNetworkAddress()).lV();
            logDebug("Initialising for sending multicast messages to " + mcSocketAddress + " from " + myLocalAddress);

            final String message = "Hello, Selroria!";
            // On IOException, the candidates already added stay in the returned list.
            sendAndCollect(myLocalAddress, mcSocketAddress, message, candidates);
        } catch (IOException e) {
            log(Level.DEBUG, "Unable to find supernodes", e);
        }

        return candidates;
    }

    /**
     * send a multicasted UDP message and collect the answers.
     *
     * @param myLocalAddress my InetSocketAddress to bind on
     * @param mcSocketAddress the group InetSocketAddress
     * @param message the outbound message
     * @param candidates the list to add the found supernode candidates to
     */
    public void sendAndCollect(InetSocketAddress myLocalAddress, InetSocketAddress mcSocketAddress, String message, List candidates)
            throws IOException {
        // open the send+receive socket
        MulticastSocket socket = null;

        try {
            // open the socket in an unbound state
            socket = new MulticastSocket(null);
            // Binding explicitly to the local address; the null constructor leaves the socket
            // unbound until here.
            socket.bind(myLocalAddress);

            // set the multicast TTL
            socket.setTimeToLive(4);

            // block for 500ms only
            socket.setSoTimeout(500);

            // send the multicast query
            byte[] packet = Encoder.stringToBytes(message, "UTF-8", false);
            // The query has no framing; the bytes of the message string are the whole payload.
            socket.send(new DatagramPacket(packet, packet.length, mcSocketAddress));

            // after write request, change timeout for data reads
            socket.setSoTimeout(1000);

            // try to read replies. If nothing, return to caller.
            try {
                // Replies longer than 2048 bytes are truncated by the receive.
                byte[] buffer = new byte[2048];
                // The packet is reused, but receive resets its length each time, so getLength
                // gives the current reply.
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                // Loops until a second passes with no datagram, so the total wait grows with the
                // number of replies.
                while (true) {
                    // Each receive blocks for up to 1000 ms.
                    socket.receive(in);

                    // Each reply is expected to be a host:port text that the address constructor
                    // can parse.
                    String candidate = Encoder.bytesToString(in.getData(), in.getOffset(), in.getLength(), "UTF-8", false);
                    try {
                        candidates.add(new a(candidate));
                        logDebug("Supernode candidate found: '" + candidate + "'");
                    } catch (UnknownHostException e) {
                        logFailure("Malformed socket address: " + candidate, e);
                    }
                }
            } catch (SocketTimeoutException e) {
                logDebug("SocketTimeout, finishing up. ");
            }
        } finally {
            // Close errors are swallowed so the candidates gathered so far are still returned.
            if (socket != null) {
                try {
                    socket.disconnect();
                    socket.close();
                } catch (Exception e) {
                    //ignore
                }
            }

            // Runs on every exit, including the exception path.
            if (candidates.size() <= 0) {
                logDebug("No supernode candidates found on my LAN.");
            }
        }
    }

    protected void onFound(IDAddressPair supernode, d_2 socketAddress) {
    }

    protected String getSourceName() {
        return "LAN";
    }

    public Cleanup getRemovalTask() {
        return null;
    }

    public AddressChecker getAddressChecker() {
        return null;
    }
}
