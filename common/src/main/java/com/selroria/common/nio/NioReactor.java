package com.selroria.common.nio;

import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.nio.util.LogUtil;
import com.selroria.common.thread.ThreadService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * The node's one reactor: the transport for sending. It keeps one outgoing
 * connection per remote address and reuses it; replies are matched to
 * requests by the frame's id.
 */
public class NioReactor extends NetLogger implements NioTransport {
    /**
     * One connection per address, guarded by this. An entry leaves the map only through stop or
     * through its own connection's close callback.
     */
    private final Map<SocketAddress, NioSocket> connections = new HashMap<SocketAddress, NioSocket>();

    /**
     * Starts false, so sending fails until start is called.
     */
    private boolean running;

    NioReactor() {
    }

    public synchronized void start() {
        this.running = true;
    }

    /**
     * Closes the outgoing connections; waits for their replies end with
     * {@link NioShutingDownException}, and sending fails with it until the
     * next start.
     */
    public void stop() {
        final List<NioSocket> open;
        // The connections are closed outside the lock, so their close callbacks, which lock in
        // forget, never run while stop holds it.
        synchronized (this) {
            this.running = false;
            open = new ArrayList<NioSocket>(this.connections.values());
            this.connections.clear();
        }
        for (NioSocket connection : open) {
            connection.close(new NioShutingDownException("The transport is stopped"));
        }
    }

    public NioMessage sendAndReceive(SocketAddress to, NioMessage request, int timeout) throws IOException {
        // await has no time limit of its own; only the completion of the future, including a
        // timeout failure, ends the wait.
        return await(this.connectionTo(to, timeout).send(request, timeout, true), to, timeout);
    }

    /**
     * @return the reply, once it came
     */
    static NioMessage await(CompletableFuture<NioMessage> reply, SocketAddress to, int timeout) throws IOException {
        try {
            return reply.get();
        } catch (ExecutionException e) {
            throw failure(e, to, timeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted waiting for a reply from " + to);
        }
    }

    /**
     * Sends the message; with a listener, the reply or the failure that ends
     * the wait (timeout, lost connection, stop) goes to the listener on a pool
     * thread.
     */
    public void send(SocketAddress to, NioMessage message, ReplyListener listener, int timeout) throws IOException {
        // The third argument is true only when there is a listener; without one, nothing receives
        // the outcome.
        deliver(this.connectionTo(to, timeout).send(message, timeout, listener != null), listener, to, timeout);
    }

    /**
     * Hands the reply or the failure that ends the wait to the listener, if any, on a pool thread.
     */
    static void deliver(CompletableFuture<NioMessage> reply, ReplyListener listener, SocketAddress to, int timeout) {
        if (listener != null) {
            // The listener always runs on a pool thread, never on the thread that completes the
            // future.
            reply.whenCompleteAsync((r, e) -> {
                if (e == null) {
                    listener.onReply(r);
                } else {
                    listener.onException(failure(e, to, timeout));
                }
            }, ThreadService.getInstance()::submit);
        }
    }

    /**
     * @return the failure that ended a wait: a timeout becomes
     *         {@link ReceivingTimeoutException}
     */
    private static IOException failure(Throwable e, SocketAddress to, int timeout) {
        // Unwraps the ExecutionException from get, or the CompletionException from a completion
        // stage, to reach the real cause.
        final Throwable cause = (e instanceof ExecutionException || e instanceof CompletionException) ? e.getCause() : e;
        if (cause instanceof TimeoutException) {
            return new ReceivingTimeoutException("No reply from " + to + " within " + timeout + " ms");
        }
        // Other causes are wrapped, so callers only ever see IOException.
        return cause instanceof IOException ? (IOException) cause : new IOException(cause);
    }

    /**
     * @return the open connection to the address, connecting if there is none
     */
    private NioSocket connectionTo(SocketAddress to, int timeout) throws IOException {
        // Checked first so a stopped reactor fails without opening a socket.
        synchronized (this) {
            if (!this.running) {
                throw new NioShutingDownException("The transport is stopped");
            }
            final NioSocket open = this.connections.get(to);
            if (open != null) {
                return open;
            }
        }
        // Connects outside the lock, so a slow connect does not block senders to other addresses.
        final Socket socket = new Socket();
        final NioSocket connection;
        try {
            socket.connect(to, timeout);
            connection = new NioSocket(socket, null, closed -> this.forget(to, closed));
        } catch (IOException e) {
            // The socket is closed whether connecting or building the connection failed.
            socket.close();
            throw new UnableToSendException("Unable to connect to " + to + ": " + LogUtil.toString(e));
        }
        synchronized (this) {
            final NioSocket open = this.running ? this.connections.putIfAbsent(to, connection) : null;
            if (this.running && open == null) {
                // Started only once it is in the map, so a losing duplicate is never started and
                // is just closed.
                connection.start();
                return connection;
            }
            // stopped meanwhile, or another sender connected first
            connection.close(new NioShutingDownException("The transport is stopped"));
            // open is null only when the reactor stopped; otherwise the connection that won the
            // race is reused.
            if (open == null) {
                throw new NioShutingDownException("The transport is stopped");
            }
            return open;
        }
    }

    private synchronized void forget(SocketAddress to, NioSocket closed) {
        // Removes only this exact connection, so a newer connection to the same address stays.
        this.connections.remove(to, closed);
    }
}
