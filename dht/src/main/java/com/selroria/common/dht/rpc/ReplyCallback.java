package com.selroria.common.dht.rpc;

import com.selroria.common.dht.DHTUnavailableException;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.UnknownNodeIDException;
import com.selroria.common.dht.owplus.DHTMessage;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioShutingDownException;
import com.selroria.common.nio.ReceivingTimeoutException;
import com.selroria.common.nio.ReplyListener;

import java.io.IOException;

import ow.a.m;

/**
 * A glue link between a oneway message callback object and our reply listener
 * that adds DHT failure tracking and peer error checks.
 * <p>
 * Each callback manages only one oneway receiving/reply sending session.
 */
class ReplyCallback implements ReplyListener {
	final MessageSender owner;
	private final m listener;

	/**
	 * The peer we send messages to.
	 */
	private final IDHTAddress address;

	/**
	 * The time we sent this message.
	 */
	private final long startTime;

	ReplyCallback(MessageSender owner, m listener, IDHTAddress address) {
		this.owner = owner;
		this.listener = listener;
		this.address = address;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Investigating the exception cause and update peer failure counter.
     *
     * @see com.selroria.common.nio.ReplyListener#onException(java.lang.Exception)
     */
    public void onException(Exception e) {
	    if (MessageSender.logger.isDebugEnabled()) {
			MessageSender.logger.debug("Receiving exception in callback", e);
		}
		// A shutting-down transport is not charged to the peer: it skips the failure tracker and
		// the IO hook and reaches the listener as DHTUnavailableException.
		if (e instanceof NioShutingDownException) {
			//treat it separately
			e = new DHTUnavailableException(e.getMessage(), e);
		} else {
			// Order matters: the tracker is updated before the listener hears of the failure, so a
			// retry started from the listener already sees the new count.
			recordFailure(e);
			//potentially contact internal error handler
			if (e instanceof IOException) {
				owner.reportIOException(address, (IOException) e);
			}
		}
		listener.a(e);
	}

	/**
	 * @see com.selroria.common.nio.ReplyListener#onReply(com.selroria.common.nio.NioMessage)
	 */
	public void onReply(NioMessage reply) {
		if (reply instanceof DHTMessage) {
			handleReply((DHTMessage) reply);
		} else {
			// A reply of any other type goes through the same failure path, though a plain
			// Exception matches none of the tracker branches and changes no counter.
			onException(new Exception("Received a reply of unknown message type: " + reply));
		}
	}

	/**
	 * In this receiving thread:
	 * <ol>
	 * <li>throw exception if peer nack;
	 * <li>trigger the next stage.
	 * </ol>
	 * 
	 * @param message
	 */
	private void handleReply(DHTMessage message) {
		// Latency and success are recorded before the nack check, so a peer that answers with a
		// nack still counts as reachable.
		recordLatency();

        owner.reportSuccess(address);

        //manipulate the listener
		try {
			owner.throwIfNack(message);
			//move to the next stage
			listener.c(message);
		} catch (Exception e) {
			// Both a nack and an exception thrown by the listener's own next stage end up here as
			// a failure.
			listener.a(e);
		}
	}

	/**
	 * Updates the failure tracker according to the kind of exception.
	 * 
	 * @param e
	 */
	private void recordFailure(Exception e) {
		if (e instanceof ReceivingTimeoutException) {
			// Elapsed time since construction, so it includes queueing before the send; the cast
			// to int is fine for any wait under about 24 days.
			int delay = (int) (System.currentTimeMillis() - startTime);
			owner.tracker.c(address, delay);
        } else if (e instanceof UnknownNodeIDException) {
            owner.tracker.e(address);
        } else if (e instanceof IOException) {
			//consider other peer's fault, however, this may be the caller's
			// problem
			owner.tracker.d(address);
		}
	}

	private void recordLatency() {
		int delay = (int) (System.currentTimeMillis() - startTime);
		owner.tracker.b(address, delay);
	}
}
