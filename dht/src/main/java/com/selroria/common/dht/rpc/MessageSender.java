package com.selroria.common.dht.rpc;

import com.selroria.common.dht.DHTNackException;
import com.selroria.common.dht.DHTUnavailableException;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.UnknownNodeIDException;
import com.selroria.common.dht.owplus.FailureListener;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioShutingDownException;
import com.selroria.common.nio.NioTransport;
import com.selroria.common.nio.ReceivingTimeoutException;
import com.selroria.common.nio.UnableToSendException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import ow.a.h;
import ow.a.i;
import ow.a.k;
import ow.a.m;

/**
 * Sends DHT messages over an {@link NioTransport}, either waiting for the
 * reply or handing it to a {@link m} callback.
 * <p>
 * Incoming messages are handled by other objects - this is unidirectional
 * communication.
 */
public class MessageSender implements i {
	static final Logger logger = Logger.getLogger(MessageSender.class);

	private final byte[] signature;

    final ow.a.b.b tracker;

	private final NioTransport transport;

	private FailureListener failureListener;

	public MessageSender(NioTransport nioTransport, byte[] signature, ow.a.b.b tracker) {
		this.transport = nioTransport;
		this.signature = signature;
        this.tracker = tracker;
    }

	/**
	 * Sends a request and waits for its reply, using the tracker's predicted
	 * wait time.
	 */
	public h a(IDHTAddress peer, h request, int timeLimitMillis) {
		return this.a(peer, request, timeLimitMillis, false);
	}

	/**
	 * Sends a request and waits for its reply.
	 */
	@SneakyThrows
	public h a(IDHTAddress peer, h request,
			int timeout, boolean noPredictedWaitTime) {
		if (logger.isDebugEnabled()) {
			logger.debug("Starting send and receive: " + request);
		}
		// 1. sign admin messages
		request.e(signature);

		// The tracker may shorten or stretch the caller's timeout per peer unless
		// noPredictedWaitTime is set.
		int waitTime = noPredictedWaitTime ? timeout : this.tracker.a(peer, timeout);

		h reply = null;
		long startTime;
		try {
			//2. send out tracker protected messages
			startTime = System.currentTimeMillis();
			try {
				reply = (h) this.transport.sendAndReceive(peer.getSocketAddress(),
						(NioMessage) request, waitTime);
				int delay = (int) (System.currentTimeMillis() - startTime);
				// Latency is recorded before the nack check, so a nack reply still counts as a
				// timely answer.
				this.tracker.b(peer, delay);
			} catch (UnableToSendException e) {
				throw e;
			} catch (NioShutingDownException e) {
				throw new DHTUnavailableException(e.getMessage(), e);
			} catch (ReceivingTimeoutException e) {
				// A timeout is charged with the full waitTime, not the measured elapsed time.
				this.tracker.c(peer, waitTime);
				throw e;
            } catch (UnknownNodeIDException e) {
                this.tracker.e(peer);
                throw e;
            } catch (IOException e) {
                //IO client failure model
                this.tracker.d(peer);
                throw e;
            }
            this.throwIfNack(reply);
			if (logger.isDebugEnabled()) {
				logger.debug("Received reply " + reply + " to " + request);
			}
			this.reportSuccess(peer);
			return reply;
        } catch (IOException e) {
            this.reportIOException(peer, e);
            throw e;
        } catch (ClassCastException e) {
			// Thrown when the reply is not an h or the request is not a NioMessage.
			throw new DHTNackException(500, "FIXME: Reply is not of the correct DHT message type: " + request + " - "
					+ e.getMessage());
		}
	}

    /**
	 * Internal error hook.
	 * 
	 * @param peer
	 * @param e
	 */
	final void reportIOException(IDHTAddress peer, IOException e) {
		if (this.failureListener != null) {
			this.failureListener.onIOException(peer, e);
		}
	}

	void reportSuccess(IDHTAddress peer) {
		if (this.failureListener != null) {
			this.failureListener.onSuccess(peer);
		}
	}

	/**
	 * Sends a request without waiting for a reply.
	 */
	public void b(IDHTAddress peer, h request, int timeLimitMillis) {
		// Sending with a null listener means no ReplyCallback, so no reply handling or failure
		// tracking after the send.
		this.a(peer, request, null, timeLimitMillis, false);
	}

	/**
	 * Sends a request; the reply, if any, goes to the given listener.
	 */
	@SneakyThrows
	public void a(IDHTAddress peer, h request, m listener,
			int timeout, boolean noPredictedWaitTime) {
		//sign admin messages
		request.e(signature);

		int waitTime = noPredictedWaitTime ? timeout : this.tracker.a(peer, timeout);

		try {
		    this.transport.send(peer.getSocketAddress(),
                    (NioMessage) request,
					(listener == null) ? null : new ReplyCallback(this, listener, peer), waitTime);
			if (logger.isDebugEnabled()) {
				logger.debug("Sent " + request);
			}
			return;
		} catch (NioShutingDownException e) {
			throw new DHTUnavailableException(e.getMessage(), e);
		} catch (UnableToSendException e) {// do not need additional processing
			throw e;
		} catch (IOException e) {// consider permanent or lightly-permanent
									// failure
			this.tracker.d(peer);
			throw e;
		} catch (ClassCastException e) {
			throw new RuntimeException("FIXME: Request is not of the correct DHT message type: " + request
					+ e.getMessage());
		}
	}

	/**
	 * Throws the peer's error if the reply is a nack.
	 * 
	 * @param reply
	 */
	@SneakyThrows
	final void throwIfNack(h reply) {
		if (reply != null && reply.getTag() == k.aWm.wt()) {
			assert (reply.xw().length == 2);
			boolean success = false;
			String errMsg = null;
			int errCode = 500;
			Serializable[] nack = reply.xw();
			try {
				errMsg = (String) nack[0];
				// If the text parses but the code does not, errMsg stays set and the code stays
				// 500, and the prefix test below decides the type.
				errCode = ((Integer) nack[1]).intValue();
				success = true;
			} catch (Exception e) {
				logger.warn("CHECKME: Error parsing peer nack " + Arrays.toString(nack));
			}
			if (success) {
				// 404 is the code MessageDispatcher uses for an ID mismatch.
				if (errCode == 404) {
					throw new com.selroria.common.dht.UnknownNodeIDException(errMsg);
				}
				throw new com.selroria.common.dht.DHTNackException(errCode, errMsg);
			} else {
				if (errMsg == null) {
					throw new com.selroria.common.dht.DHTNackException(errCode, "Unknown peer error: " + reply);
				}
				if (errMsg.startsWith("UnknownNodeIDException")) {
					throw new com.selroria.common.dht.UnknownNodeIDException(errMsg);
				} else {
					throw new com.selroria.common.dht.DHTNackException(errCode, errMsg);
				}
			}
		}
	}

	/**
	 * IO error hook: For now, the touch point between lower and higher layer
	 * exceptions.
	 */
	public void setFailureListener(FailureListener listener) {
		this.failureListener = listener;
	}

}
