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
     * @return the transport that sends this node's messages
     */
    public NioTransport getSender() {
        return NioFactory.getInstance().getReactor();
    }
}
