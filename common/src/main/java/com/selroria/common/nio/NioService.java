package com.selroria.common.nio;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide registry of the components that serve the NIO layer (relay
 * servers, clients and senders) and of the handlers registered per message
 * policy; it also hands out the sender.
 */
public final class NioService {
    private static final NioService INSTANCE = new NioService();

    private final List<Object> services = new ArrayList<Object>();

    private final PolicyRegistry<Object> handlers = new PolicyRegistry<Object>(h -> ((MessageProcessor) h).getType());

    private NioService() {
    }

    public static NioService getInstance() {
        return INSTANCE;
    }

    public void register(Object service) {
        // Guarded by the list itself; getServices copies under the same lock so that callers can
        // iterate without it.
        synchronized (this.services) {
            this.services.add(service);
        }
    }

    public void register(MessagePolicy policy, Object handler) {
        this.handlers.register(policy, handler);
    }

    public void unregister(Object service) {
        synchronized (this.services) {
            this.services.remove(service);
        }
    }

    public void unregister(MessagePolicy policy, Object handler) {
        this.handlers.unregister(policy, handler);
    }

    /**
     * @return a copy of the registered service components
     */
    public List<Object> getServices() {
        synchronized (this.services) {
            return new ArrayList<Object>(this.services);
        }
    }

    /**
     * @return the handlers registered under the policy
     */
    public List<Object> getHandlers(MessagePolicy policy) {
        return this.handlers.get(policy);
    }

    /**
     * @return the first processor registered under the policy, else the first registered
     *         service that is a processor of the policy, else null
     */
    public MessageProcessor getProcessor(MessagePolicy policy) {
        // Handlers registered under the policy take precedence over services, and handlers that
        // are not processors are skipped.
        for (Object handler : this.getHandlers(policy)) {
            if (handler instanceof MessageProcessor) {
                return (MessageProcessor) handler;
            }
        }
        for (Object service : this.getServices()) {
            // Services are matched by their own getType, since they are not registered under a
            // policy.
            if (service instanceof MessageProcessor && ((MessageProcessor) service).getType() == policy) {
                return (MessageProcessor) service;
            }
        }
        return null;
    }

    /**
     * @return the connection the request processed on the current thread came on, as a
     *         transport that sends over it; null outside the processing of a request
     */
    public NioTransport getRequestConnection() {
        // Bound to the current thread, so it returns a transport only while this thread is
        // processing a request.
        return NioSocket.processing();
    }

    /**
     * @return the transport that sends this node's messages
     */
    public NioTransport getSender() {
        // Always the shared reactor, so all sends share its single connection per address.
        return NioFactory.getInstance().getReactor();
    }
}
