// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht.impl;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.LookupCallback;
import com.selroria.common.dht.owplus.DHTMessage;
import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;

import ow.a.h;
import ow.a.k;
import ow.dht.ValueInfo;
import ow.id.IDAddressPair;
import ow.routing.RoutingResult;
import ow.routing.b_2;
import ow.routing.d;

/**
 * A DHT node over a routing service: values are put on, looked up at and removed from the nodes
 * the routing service finds responsible for their key. This node keeps the values it is
 * responsible for in a multi-value directory from the provider its configuration names.
 */
public class c implements ow.dht.a {
    private static final String DIRECTORY_NAME = "DhtValues";

    private final b_2 routingService;

    private final ow.b.d directory;

    /** Set by each lookup. */
    private volatile RoutingResult lastResult;

    @SneakyThrows
    public c(ow.dht.b config, b_2 routingService) {
        this.routingService = routingService;
        this.directory = ow.b.b.a(config.getDirectoryType()).b(UnifiedID.class, ValueInfo.class,
                config.getWorkingDirectory(), DIRECTORY_NAME);
        routingService.jz().addHandler(this::handle);
    }

    /**
     * Asks the node at "host:port" for the nodes it knows closest to this node.
     *
     * @return the contact node
     */
    @SneakyThrows
    public IDHTPeerAddress t(String hostAndPort) {
        lastResult = routingService.join(new ow.a.c.a(hostAndPort));
        return lastResult.jq()[0];
    }

    /**
     * Completes the join once the contact node answered: a lookup of this node's own ID makes it
     * known to the nodes closest to it.
     */
    @SneakyThrows
    protected void rS() {
        lastResult = routingService.route(bH().getID());
    }

    public b_2 bG() {
        return routingService;
    }

    public IDHTPeerAddress bH() {
        return routingService.getSelfAddress();
    }

    public RoutingResult bI() {
        return lastResult;
    }

    public d bJ() {
        return routingService.jA();
    }

    public void stop() {
        routingService.stop();
    }

    @SneakyThrows
    public void put(UnifiedID key, IDHTItem value, long ttlMs, byte[] removalSecret) {
        ask(key, k.PUT, new Serializable[] { key, new ValueInfo(value, ttlMs, removalSecret) }, Long.MAX_VALUE, null);
    }

    @SneakyThrows
    public void remove(UnifiedID key, IDHTItem value, byte[] removalSecret) {
        ask(key, k.REMOVE, new Serializable[] { key, value, removalSecret }, Long.MAX_VALUE, null);
    }

    @SneakyThrows
    public Set lookup(UnifiedID key, LookupCallback callback, int timeoutMs) throws InterruptedException {
        ow.routing.a.g results = new ow.routing.a.g(routingService.getConfiguration().getConsolidator());
        RoutingResult route = ask(key, k.GET, new Serializable[] { key }, System.currentTimeMillis() + timeoutMs,
                (node, reply) -> {
                    results.a(node.getID(), reply.xw()[0]);
                    if (callback != null) {
                        callback.onResult(reply.xw()[0], node);
                    }
                });
        return (Set) results.b(route.jq()[0].getID());
    }

    /**
     * Sends the request to each node responsible for the key, this node's own share handled here,
     * until the deadline.
     *
     * @return the nodes asked
     * @throws Exception the last failure, if no node answered
     */
    private RoutingResult ask(UnifiedID key, k tag, Serializable[] contents, long deadline,
            BiConsumer<IDHTPeerAddress, h> onReply) throws Exception {
        RoutingResult route = routingService.route(key);
        lastResult = route;
        Exception failure = null;
        boolean answered = false;
        for (IDHTPeerAddress node : route.jq()) {
            long timeout = Math.min(routingService.getConfiguration().getTimeout(), deadline - System.currentTimeMillis());
            if (timeout <= 0) {
                break;
            }
            DHTMessage request = new DHTMessage((IDAddressPair) bH(), (IDAddressPair) node, tag.wt(), contents);
            try {
                h reply = node.getID().equals(bH().getID()) ? handle(request)
                        : routingService.jz().getRoutingService().a(node, request, (int) timeout);
                answered = true;
                if (onReply != null) {
                    onReply.accept(node, reply);
                }
            } catch (Exception e) {
                failure = e;
            }
        }
        if (!answered && failure != null) {
            throw failure;
        }
        return route;
    }

    /**
     * Serves the values this node is responsible for: put, get, and remove with the removal
     * secret given at put.
     */
    private h handle(h message) {
        Serializable[] in = message.xw();
        if (message.getTag() == k.PUT.wt()) {
            directory.put(in[0], in[1]);
            return reply(message, k.PUT_REPLY, new Serializable[0]);
        } else if (message.getTag() == k.GET.wt()) {
            Set values = directory.j(in[0]);
            return reply(message, k.GET_REPLY, new Serializable[] { values == null ? new HashSet() : new HashSet(values) });
        } else if (message.getTag() == k.REMOVE.wt()) {
            Set values = directory.j(in[0]);
            for (Object stored : values == null ? new HashSet() : values) {
                ValueInfo value = (ValueInfo) stored;
                if (value.getValue().equals(in[1]) && value.isRemovableWith((byte[]) in[2])) {
                    directory.a(in[0], value);
                }
            }
            return reply(message, k.REMOVE_REPLY, new Serializable[0]);
        }
        return null;
    }

    private h reply(h request, k tag, Serializable[] contents) {
        return new DHTMessage((IDAddressPair) bH(), request.fs(), tag.wt(), contents);
    }
}
