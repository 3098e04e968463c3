package com.selroria.common.nio;

import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.thread.ThreadService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A TCP listener on one address and port; received messages of its
 * processor's policy go to that processor.
 */
public class NioConnection extends NetLogger {
    private final InetAddress address;

    private final int port;

    /**
     * Read at start for registration, at stop for unregistration and at each accept, so set it
     * before start.
     */
    private MessageProcessor processor;

    private ServerSocket server;

    private final Set<NioSocket> accepted = ConcurrentHashMap.newKeySet();

    NioConnection(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public void setProcessor(MessageProcessor processor) {
        this.processor = processor;
    }

    /**
     * Binds the address and port and accepts connections on a pool thread;
     * the processor is registered with the NIO service until the stop.
     *
     * @throws UncheckedIOException if the address and port cannot be bound
     */
    public synchronized void start() {
        final ServerSocket server;
        try {
            server = new ServerSocket();
            // Lets a restarted listener bind the same port while old connections still linger in
            // TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(this.address, this.port));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to listen on " + this.address + ":" + this.port, e);
        }
        // Set only after the bind succeeds, so after a failed start the listener stays stopped and
        // stop does nothing.
        this.server = server;
        if (this.processor != null) {
            // requests relayed to this node over its other connections reach the processor too
            NioService.getInstance().register(this.processor.getType(), this.processor);
        }
        // The loop gets the local socket, not the field, so a later stop and start cannot change
        // the socket it accepts on.
        ThreadService.getInstance().submit(() -> this.accept(server));
    }

    /**
     * Stops listening and closes the accepted connections; a second stop does
     * nothing.
     */
    public synchronized void stop() {
        if (this.server == null) {
            return;
        }
        try {
            this.server.close();
        } catch (IOException e) {
            this.log("Closing " + this.server, e);
        }
        // Cleared so that a second stop returns early.
        this.server = null;
        if (this.processor != null) {
            NioService.getInstance().unregister(this.processor.getType(), this.processor);
        }
        for (NioSocket connection : this.accepted) {
            connection.close(new IOException("The listener is stopped"));
        }
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                final Socket socket = server.accept();
                try {
                    // The callback drops the connection from the set when it closes, so the set
                    // holds only live connections and stop closes just those.
                    final NioSocket connection = new NioSocket(socket, this.processor, this.accepted::remove);
                    this.accepted.add(connection);
                    connection.start();
                } catch (IOException e) {
                    this.logWarn("Dropped connection " + socket, e);
                    socket.close();
                }
            }
        } catch (IOException e) {
            // Closing the server in stop ends accept with an exception. That is the normal exit,
            // so it is not logged.
            if (!server.isClosed()) {
                this.logError("Listener on " + server.getLocalSocketAddress() + " failed", e);
            }
        }
    }
}
