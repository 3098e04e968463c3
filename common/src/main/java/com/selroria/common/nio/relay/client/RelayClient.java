package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioShutingDownException;
import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.RelayMessage;
import com.selroria.common.nio.relay.RelayMessageFactory;
import com.selroria.common.thread.ThreadService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Future;

/**
 * Keeps a firewalled node's connection to its supernode, through which the
 * node is reached: it registers the node with the supernode and registers it
 * again every few seconds; once the supernode refuses or cannot be reached,
 * the relay is down and the handler is told.
 */
public class RelayClient extends NetLogger {
    /** The time between two registrations, in ms. */
    private static final int KEEP_ALIVE = 5 * 1000;

    private final IRelayNetworkAddress localAddress;

    private final InetSocketAddress supernodeAddress;

    private final RelayTransport transport;

    private final RelayConnectionStatus status;

    private RelayReadyListener handler;

    private Future<?> keepAlive;

    public RelayClient(IRelayNetworkAddress localAddress, InetSocketAddress supernodeAddress,
            RelayTransport transport, RelayConnectionStatus status) {
        this.localAddress = localAddress;
        this.supernodeAddress = supernodeAddress;
        this.transport = transport;
        this.status = status;
    }

    /**
     * @param handler told when the relay connection is down
     */
    public void setHandler(RelayReadyListener handler) {
        this.handler = handler;
    }

    /**
     * Registers the node with its supernode and keeps it registered.
     *
     * @throws UncheckedIOException if the supernode refuses or cannot be reached
     */
    public synchronized void start() {
        // The first registration runs on the caller's thread, so a refusal reaches the caller. The
        // keep-alive starts only after success.
        try {
            this.register();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.keepAlive = ThreadService.getInstance().submit(this::keepAlive);
    }

    public synchronized void stop() {
        if (this.keepAlive != null) {
            // The interrupt ends the sleep or a registration in progress. keepAlive treats both as
            // a stop.
            this.keepAlive.cancel(true);
            this.keepAlive = null;
        }
        this.status.setConnected(false);
    }

    private void register() throws IOException {
        final NioMessage reply = this.transport.sendAndReceive(this.supernodeAddress,
                RelayMessageFactory.createRelayRequest(this.localAddress), KEEP_ALIVE);
        // A null reply counts as a refusal too.
        if (!(reply instanceof RelayMessage) || ((RelayMessage) reply).getTag() != RelayMessage.ACCEPTED) {
            throw new IOException("Supernode " + this.supernodeAddress + " refused to relay: "
                    + (reply instanceof RelayMessage ? ((RelayMessage) reply).getErrorMessage() : reply));
        }
        this.status.setConnected(true);
    }

    private void keepAlive() {
        try {
            while (true) {
                Thread.sleep(KEEP_ALIVE);
                this.register();
            }
        } catch (InterruptedException | NioShutingDownException e) {
            // stopped, or the node's transport is
        } catch (IOException e) {
            synchronized (this) {
                // keepAlive is null once stop() has run. The interrupt flag means a registration
                // failed because of cancel(true).
                if (this.keepAlive == null || Thread.currentThread().isInterrupted()) {
                    return; // stopped meanwhile
                }
                // the handler may stop this client: it must not interrupt this thread
                this.keepAlive = null;
            }
            // Marked down before the handler is told, so the handler sees the relay as down. The
            // loop has ended, so this happens once per start.
            this.status.setConnected(false);
            logWarn("Relay through " + this.supernodeAddress + " is down", e);
            if (this.handler != null) {
                this.handler.onRelayReady(this.supernodeAddress.getAddress().getHostAddress() + ":" + this.supernodeAddress.getPort());
            }
        }
    }
}
