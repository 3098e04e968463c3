/*
 * Answers LAN discovery probes over multicast. run opens a socket bound to the configured port on
 * the wildcard address and joins the group. It then loops, replying with replyText to the sender
 * of any datagram whose UTF-8 text equals requestText. The running flag is shared with stop: it
 * blocks a second concurrent run and ends the loop. stop only takes effect after the current
 * receive returns or times out, so receiveTimeout bounds how long shutdown waits. After the loop,
 * cleanUp leaves the group and closes the socket.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.util.Encoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MCListener implements Runnable {
    private static final Logger logger = Logger.getLogger(MCListener.class);

    private final AtomicBoolean running = new AtomicBoolean(false);

    private MulticastSocket socket;
    /**
     * Created once in open and reused for every receive.
     */
    private DatagramPacket packet;

    private String groupAddress;
    private int port;
    private int receiveTimeout;
    private int sendTimeout;
    private int ttl;
    private String requestText;
    private String replyText;

    /**
     * Creates a new MCListener.
     */
    public MCListener(String groupAddress, int port, int receiveTimeout, int sendTimeout, int ttl,
                      String requestText, String replyText) {

        // These checks run only with assertions enabled; port 65535 is rejected, ttl must be 1 to
        // 254, and sendTimeout is not checked.
        assert (groupAddress != null && port > 0 && port < 65535 && receiveTimeout > 0 && ttl > 0 && ttl < 255
                && requestText != null && replyText != null);

        this.groupAddress = groupAddress;
        this.port = port;
        this.receiveTimeout = receiveTimeout;
        this.sendTimeout = sendTimeout;
        this.ttl = ttl;
        this.requestText = requestText;
        this.replyText = replyText;
    }

    /**
     * Stops the listener.
     */
    public void stop() {
        running.set(false);
    }

    /**
     * Opens the multicast socket.
     */
    private void open() throws IOException {
        socket = new MulticastSocket(null);
        socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port));
        socket.setTimeToLive(ttl);
        socket.setSoTimeout(receiveTimeout);
        socket.joinGroup(InetAddress.getByName(groupAddress));
        logger.info("Joined multicast group");

        // Each received message is capped at 2048 bytes; a longer datagram is truncated, so its
        // text cannot equal requestText.
        byte[] bytes = new byte[2048];
        packet = new DatagramPacket(bytes, bytes.length);
    }

    /**
     * Runs the listener.
     */
    public void run() {
        // compareAndSet lets only one caller enter; a second run while one is active returns at
        // once.
        if (running.compareAndSet(false, true)) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("MCBind...");
                }

                // An IOException from open goes to the outer catch, which skips both the loop and
                // cleanUp.
                open();

                while (running.get()) {
                    try {

                        receiveAndReply();

                    } catch (SocketTimeoutException e) {
                        // ignore, so continue
                    } catch (Exception e) {
                        // ops, get out of here
                        logger.error("Error MCBind", e);
                        // Any non-timeout error ends the loop, so one failed receive or send stops
                        // the listener until run is called again.
                        break;
                    }
                }

                cleanUp();

            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignore error opening MCSocket", e);
                }
            } finally {
                // Resetting the flag lets run start again after the listener ends, whether by
                // stop, an error or a failed open.
                running.set(false);
            }
        }
    }

    /**
     * Does the clean-up.
     */
    private void cleanUp() {

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Leaving MCGroup");
            }
            // A failure to leave the group is logged, and the close in finally still runs.
            socket.leaveGroup(InetAddress.getByName(groupAddress));
        } catch (Exception e) {
            logger.error("MCSocket clean up error", e);
        } finally {
            // try closing the socket
            try {
                socket.close();
            } catch (Exception e) {
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MCListener stopped");
            }
        }

    }

    /**
     * Receives the multicast message and possibly sends a reply.
     */
    private void receiveAndReply() throws IOException {
        // a blocking receiver with timeout
        socket.receive(packet); // may throw SocketTimeoutException

        SocketAddress sender = packet.getSocketAddress();
        // Only the received slice is decoded, so leftover bytes from an earlier, longer datagram
        // in the shared buffer are ignored.
        String text = Encoder.bytesToString(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8", false);

        // Exact, case-sensitive match: a probe equal to requestText plus a trailing newline is
        // ignored.
        if (text.equals(requestText)) {
            byte[] replyMsg = Encoder.stringToBytes(replyText, "UTF-8", false);

            // use the send timeout while replying
            socket.setSoTimeout(sendTimeout);
            // The reply goes to the probe's source address and port, not to the group.
            socket.send(new DatagramPacket(replyMsg, replyMsg.length, sender));
            // Restores the receive timeout for the next receive; if send throws, this is skipped,
            // but that error also ends the loop.
            socket.setSoTimeout(receiveTimeout);
        } else {
            if (logger.isDebugEnabled()) {
                logger.warn("Multicast message ignored: " + text);
            }
        }
    }
}
