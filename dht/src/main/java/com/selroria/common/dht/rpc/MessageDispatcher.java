package com.selroria.common.dht.rpc;

import com.selroria.common.dht.DHTNackException;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.routing.MessageFactory;
import com.selroria.common.dht.owplus.DHTMessage;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import ow.a.h;
import ow.a.l;
import ow.id.IDAddressPair;

/**
 * Dispatch DHT message to registered handlers.
 * <p>
 * Also serves as a {@link l} to have io package levels unaware of
 * lower level transport details.
 */
public class MessageDispatcher implements com.selroria.common.dht.owplus.OwPlusHost, MessageProcessor, l {
	private static final Logger logger = Logger.getLogger(MessageDispatcher.class);
	protected final List handlers = new ArrayList();

	/**
	 * Local peer info.
	 */
	private IDAddressPair localPair;

	/**
	 * @param localPair
	 */
	MessageDispatcher(IDAddressPair localPair) {
		this.localPair = localPair;
	}

	/**
	 * Handles a message handed over by the messaging layer.
	 */
	public h a(h message) {
		if (message == null || !(message instanceof DHTMessage)) {
			logger.error("FIXME: Received message of an unsupported class: " + message);
			throw new IllegalArgumentException("Unknown class: "
					+ (message == null ? null : message.getClass().getName()));
		}
		return this.buildReply((DHTMessage) message);
	}

	/**
	 * 
	 * @see com.selroria.common.nio.MessageProcessor#process(com.selroria.common.nio.NioMessage)
	 */
	@SneakyThrows
	public NioMessage process(NioMessage message) {
		if (message == null) {
			throw new Exception("Null message");
		}
		if (message instanceof DHTMessage) {
			return this.buildReply((DHTMessage) message);
		}
        logger.error("FIXME: Received a message of unsupported type: "
                + message);
        throw new Exception("Unsupported message type: "
                + message.getClass());
	}

	private DHTMessage buildReply(DHTMessage message) {
		DHTMessage reply;

		IDHTAddress destination = message.getDestination();
		//1. Peer protocol check
        //sanity check - id sanity
        if (destination != null && destination.getID() != null
                && !(localPair.getID().equals(destination.getID()))) {
            /*
             * This failed sanity check implies three situations: ID tampering,
             * ID reassignment, or connect to an wrong host.
             */
            //force the requester to acquire the latest session of the node info
      reply = MessageFactory.createPayloadMessage(localPair, (IDAddressPair) message.getSource(), "UnknownNodeIDException: "
                + destination.getID().toIdString() + " - reported by " + this.localPair,
                Integer.valueOf(404));
		}
		//2. message handling
		else {
			reply = this.dispatchToHandlers(message);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Return reply: " + reply);
		}
		return reply;
	}

	/**
	 * Dispatch to all registered handlers; the last non-null reply is
	 * returned.
	 * <p>
	 * If no handler replied but one threw an exception, an error reply is built
	 * from it.
	 * 
	 * @param message
	 * @return the reply, or null
	 */
	@SneakyThrows
	public DHTMessage dispatchToHandlers(DHTMessage message) {
		if (message == null) {
			return null;
		}
		h reply = null;
		Exception ex = null;
		if (this.getHandlerCount() > 0) {
			// Iterates a snapshot, so handlers added or removed meanwhile do not affect this
			// dispatch.
			for (l handler : (List<l>) this.getHandlers()) {
				try {
					h agentReply = handler.a(message);
					if (agentReply != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Reply from handler: " + agentReply + " to " + message);
						}
						if (reply != null) {
							// With several handlers replying, only the last registered reply is
							// kept; earlier ones are logged and dropped.
							logger.warn("Multiple reply messages to one request, losing " + reply);
						}
						reply = agentReply;
					}
				} catch (InterruptedException e) {
					//Exit the handler dispatching thread
					throw e;
				} catch (Exception e) {
					ex = e;
					if (logger.isDebugEnabled()) {
						logger.debug("WARN: A MessageHandler threw an Exception.", e);
					}
				}
			}
		} else {
			logger.warn("No registered handler for " + message + ", discarding it.");
		}
		// Any non-null reply wins over exceptions; when several handlers throw, only the last
		// exception becomes the reply.
		if (reply == null && ex != null) {
			if (ex instanceof com.selroria.common.dht.DHTNackException) {
				com.selroria.common.dht.DHTNackException dex = (com.selroria.common.dht.DHTNackException) ex;
				reply = MessageFactory.createPayloadMessage(localPair, (IDAddressPair) message.getSource(), dex.getMessage(),
						Integer.valueOf(dex.getErrorCode()));
			} else {
				reply = MessageFactory.createPayloadMessage(localPair, (IDAddressPair) message.getSource(), LogUtil.toString(ex),
						Integer.valueOf(500));
			}
		}
		return (DHTMessage) reply;
	}

	public void addHandler(l handler) {
		if (handler == null) {
			return;
		}
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	public void removeHandler(l handler) {
		if (handler == null) {
			return;
		}
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	public int getHandlerCount() {
		synchronized (handlers) {
			return handlers.size();
		}
	}

	/**
	 * @return the global handlers.
	 */
	public List getHandlers() {
		List list = new ArrayList();
		synchronized (handlers) {
			list.addAll(handlers);
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see com.selroria.common.nio.MessageProcessor#getType()
	 */
	public MessagePolicy getType() {
		return MessagePolicy.DEFAULT;
	}

	/**
	 * @see com.selroria.common.nio.MessageProcessor#handleError(java.lang.Exception,
	 *      com.selroria.common.nio.NioMessage)
	 */
	public NioMessage handleError(Exception e, NioMessage msg) {
		if (msg instanceof DHTMessage) {
			logger.error("Error processing " + msg, e);
			IDHTPeerAddress pair = ((DHTMessage) msg).getSourcePeer();
			if (pair instanceof IDAddressPair) {
				if (e instanceof com.selroria.common.dht.DHTNackException) {
					com.selroria.common.dht.DHTNackException dex = (com.selroria.common.dht.DHTNackException) e;
					return MessageFactory.createPayloadMessage(localPair, (IDAddressPair) pair, dex.getMessage(),
							Integer.valueOf(dex.getErrorCode()));
				}
				return MessageFactory.createPayloadMessage(localPair, (IDAddressPair) pair,
						LogUtil.toString(e), Integer.valueOf(500));
			}
		} else {
			logger.error("CHECKME: wrong message type: " + msg, e);
		}
		// Returns null when the source is not an IDAddressPair or the message is not a DHTMessage.
		return null;
	}
}
