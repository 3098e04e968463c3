package com.selroria.common.nio;

import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.nio.util.LogUtil;
import com.selroria.common.thread.ThreadService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * One TCP connection carrying frames: [length:int][policy:byte][kind:byte][id:int] and then the
 * length bytes of a message's {@link NioMessage#toBuffer()}. Received requests go through the
 * decoder, filters, signature validators and processor of their policy, and the processor's
 * reply goes back on this connection under the request's id; received replies complete the
 * sender's wait for that id. As a transport it sends over this connection, whatever the address.
 */
final class NioSocket extends NetLogger implements Runnable, NioTransport {
    /**
     * Frame kind of a request. Its processor's answer goes back under the same id.
     */
    private static final byte REQUEST = 0;

    /**
     * Frame kind of a reply. It is matched by id to a waiting send, and an empty body completes
     * that wait with null.
     */
    private static final byte REPLY = 1;

    /** The connection whose request the current thread processes. */
    private static final ThreadLocal<NioSocket> processing = new ThreadLocal<NioSocket>();

    private final Socket socket;

    private final DataInputStream in;

    /**
     * The output is buffered and write flushes once per frame, so each frame leaves whole.
     */
    private final DataOutputStream out;

    /** The listener's own processor, or null. */
    private final MessageProcessor processor;

    private final Consumer<NioSocket> onClose;

    /**
     * Ids start at 1 on each connection. Replies are only looked up in pending, so the two
     * directions may use the same ids without clashing.
     */
    private final AtomicInteger nextId = new AtomicInteger();

    /**
     * A wait stays here until its future completes, times out or fails.
     */
    private final Map<Integer, CompletableFuture<NioMessage>> pending = new ConcurrentHashMap<Integer, CompletableFuture<NioMessage>>();

    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * @param processor the listener's own processor, or null
     * @param onClose told once when the connection closes
     */
    NioSocket(Socket socket, MessageProcessor processor, Consumer<NioSocket> onClose) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.processor = processor;
        this.onClose = onClose;
    }

    /**
     * Starts reading frames on a pool thread.
     */
    void start() {
        ThreadService.getInstance().submit(this);
    }

    /**
     * Sends a request.
     *
     * @param expectReply whether the reply is waited for
     * @return the reply to come, failing with a TimeoutException after timeout ms; null if no
     *         reply is waited for
     */
    CompletableFuture<NioMessage> send(NioMessage message, int timeout, boolean expectReply) throws IOException {
        // The id is taken even when no reply is waited for, so the peer can still answer under it.
        final Integer id = Integer.valueOf(this.nextId.incrementAndGet());
        CompletableFuture<NioMessage> reply = null;
        if (expectReply) {
            reply = new CompletableFuture<NioMessage>();
            // The wait is registered before the write, so a reply that arrives before write
            // returns still finds it.
            this.pending.put(id, reply);
            // orTimeout fails the wait with a TimeoutException after timeout ms. However the wait
            // ends, its id leaves pending, so pending does not grow.
            reply.orTimeout(timeout, TimeUnit.MILLISECONDS).whenComplete((r, e) -> this.pending.remove(id));
        }
        try {
            this.write(REQUEST, id.intValue(), message.getType(), message.toBuffer());
        } catch (IOException e) {
            // A failed write may leave part of a frame on the stream. The whole connection is
            // closed, failing every other wait, before the error is reported.
            this.close(new IOException("Connection to " + this.socket.getRemoteSocketAddress() + " lost"));
            throw new UnableToSendException("Unable to send to " + this.socket.getRemoteSocketAddress() + ": "
                    + LogUtil.toString(e));
        }
        return reply;
    }

    public NioMessage sendAndReceive(SocketAddress to, NioMessage request, int timeout) throws IOException {
        // The address is only passed on to await; the request goes over this connection.
        return NioReactor.await(this.send(request, timeout, true), to, timeout);
    }

    public void send(SocketAddress to, NioMessage message, ReplyListener listener, int timeout) throws IOException {
        // Without a listener no reply is waited for, so send returns null.
        NioReactor.deliver(this.send(message, timeout, listener != null), listener, to, timeout);
    }

    /**
     * @return the connection whose request the current thread processes, or null
     */
    static NioSocket processing() {
        return processing.get();
    }

    /**
     * Closes the connection; waits for replies on it end with the cause. Only the first call acts.
     */
    void close(IOException cause) {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // Closing the socket ends the blocked read in run. run then calls close again, which
            // returns at the check above.
            this.socket.close();
        } catch (IOException e) {
            this.log("Closing " + this.socket, e);
        }
        // Completing a wait removes it from pending (see send), so a snapshot is iterated.
        for (CompletableFuture<NioMessage> reply : new ArrayList<CompletableFuture<NioMessage>>(this.pending.values())) {
            reply.completeExceptionally(cause);
        }
        this.onClose.accept(this);
    }

    /**
     * Reads frames until the connection closes.
     */
    public void run() {
        try {
            while (true) {
                // The header takes 10 bytes: length 4, policy 1, kind 1, id 4. A 20-byte message
                // travels as a 30-byte frame.
                final int length = this.in.readInt();
                // The policy byte is the ordinal written by write, so both ends must list the
                // MessagePolicy constants in the same order.
                final MessagePolicy policy = MessagePolicy.values()[this.in.readByte()];
                final byte kind = this.in.readByte();
                final int id = this.in.readInt();
                // read as it arrives: the body is never allocated larger than what was sent
                final byte[] body = this.in.readNBytes(length);
                // readNBytes returns fewer bytes only at the end of the stream.
                if (body.length < length) {
                    throw new EOFException("Frame ends after " + body.length + " of " + length + " bytes");
                }
                if (kind == REQUEST) {
                    // A request runs on a pool thread so a slow processor does not hold up further
                    // frames on this connection. Replies are completed on this reading thread.
                    ThreadService.getInstance().submit(() -> this.receive(policy, id, body));
                } else {
                    this.complete(policy, id, body);
                }
            }
        } catch (IOException e) {
            this.log("Connection " + this.socket + " ends", e);
            this.close(new IOException("Connection to " + this.socket.getRemoteSocketAddress() + " closed"));
        }
    }

    /**
     * Synchronized because send and the pool threads answering requests share one stream. Without
     * the lock, two frames could interleave.
     */
    private synchronized void write(byte kind, int id, MessagePolicy policy, ByteBuffer message) throws IOException {
        final byte[] body = new byte[message.remaining()];
        // The duplicate leaves the caller's buffer position untouched. The frame length is what
        // remains, not the capacity.
        message.duplicate().get(body);
        this.out.writeInt(body.length);
        this.out.writeByte(policy.ordinal());
        this.out.writeByte(kind);
        this.out.writeInt(id);
        this.out.write(body);
        this.out.flush();
    }

    /**
     * Handles a request: decoder, filters and validators of its policy, then its processor,
     * whose reply (null: an empty reply) is sent back. A refused message is dropped.
     */
    private void receive(MessagePolicy policy, int id, byte[] body) {
        try {
            final NioMessage message = this.decode(policy, body);
            // decode has already logged why.
            if (message == null) {
                return;
            }
            // Every filter must accept the message. The first refusal drops it with no reply, so a
            // waiting sender gets nothing.
            for (MessageFilter filter : NioLayer.getInstance().getFilters().get(policy)) {
                if (!filter.accepts(message)) {
                    this.logWarn("Dropped " + message + ": refused by " + filter);
                    return;
                }
            }
            for (SignatureValidator validator : NioFactory.getInstance().getValidatorRegistry().get(policy)) {
                if (!validator.validateSignature(message)) {
                    this.logWarn("Dropped " + message + ": signature refused by " + validator);
                    return;
                }
            }
            final MessageProcessor processor = this.processorFor(policy, message);
            if (processor == null) {
                this.logWarn("Dropped " + message + ": no processor for " + policy);
                return;
            }
            NioMessage reply;
            // This is set only while the processor and its error handler run, so processing()
            // names this connection. It is removed because pool threads are reused.
            processing.set(this);
            try {
                reply = processor.process(message);
            } catch (Exception e) {
                reply = processor.handleError(e, message);
            } finally {
                processing.remove();
            }
            if (reply == null) {
                // An empty body is the wire form of a null reply and goes out under the request's
                // policy.
                this.write(REPLY, id, policy, ByteBuffer.allocate(0));
            } else {
                this.write(REPLY, id, reply.getType(), reply.toBuffer());
            }
        } catch (Exception e) {
            // Any failure, including a failed reply write, is only logged here.
            this.logError("Failed to answer a " + policy + " request from " + this.socket.getRemoteSocketAddress(), e);
        }
    }

    private void complete(MessagePolicy policy, int id, byte[] body) {
        final CompletableFuture<NioMessage> reply = this.pending.get(Integer.valueOf(id));
        if (reply == null) {
            // This includes a reply arriving after its wait timed out.
            this.logDebug("Dropped a reply nobody waits for: " + id);
        } else if (body.length == 0) {
            reply.complete(null);
        } else {
            final NioMessage message = this.decode(policy, body);
            if (message == null) {
                reply.completeExceptionally(new IOException("Undecodable " + policy + " reply from "
                        + this.socket.getRemoteSocketAddress()));
            } else {
                reply.complete(message);
            }
        }
    }

    /**
     * @return the message, or null (logged) if no decoder of the policy reads it
     */
    private NioMessage decode(MessagePolicy policy, byte[] body) {
        final List<MessageDecoder> decoders = NioLayer.getInstance().getDecoders().get(policy);
        // get never returns null; an empty list means no decoder is registered.
        if (decoders.isEmpty()) {
            this.logWarn("Dropped a " + policy + " message from " + this.socket.getRemoteSocketAddress() + ": no decoder");
            return null;
        }
        try {
            // Only the first registered decoder of the policy is used; later ones are never tried.
            return decoders.get(0).decode(ByteBuffer.wrap(body));
        } catch (Exception e) {
            this.logWarn("Dropped an undecodable " + policy + " message from " + this.socket.getRemoteSocketAddress(), e);
            return null;
        }
    }

    /**
     * @return the relay handler (registered under OUTBOUND) that accepts the message, else the
     *         listener's own processor if it serves the policy, else the NIO service's processor
     *         for the policy, else null
     */
    private MessageProcessor processorFor(MessagePolicy policy, NioMessage message) {
        // Relay handlers come before both other processors. A MessageFilter registered under
        // OUTBOUND must also be a MessageProcessor.
        for (Object handler : NioService.getInstance().getHandlers(MessagePolicy.OUTBOUND)) {
            if (handler instanceof MessageFilter && ((MessageFilter) handler).accepts(message)) {
                return (MessageProcessor) handler;
            }
        }
        if (this.processor != null && this.processor.getType() == policy) {
            return this.processor;
        }
        return NioService.getInstance().getProcessor(policy);
    }
}
