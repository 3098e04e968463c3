// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht.impl;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.LookupCallback;
import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.nodeid.UnifiedID;

import java.util.Set;

import ow.routing.RoutingResult;
import ow.routing.b_2;
import ow.routing.d;

/**
 * A DHT node over a routing service: values are put on, looked up at and removed from the nodes
 * the routing service finds responsible for their key.
 */
public class c implements ow.dht.a {
    private final ow.dht.b config;

    private final b_2 routingService;

    /** Set by each lookup. */
    private volatile RoutingResult lastResult;

    public c(ow.dht.b config, b_2 routingService) {
        this.config = config;
        this.routingService = routingService;
    }

    public IDHTPeerAddress t(String hostAndPort) {
        throw new UnsupportedOperationException("pending E");
    }

    /**
     * Completes the join once the contact node answered.
     */
    protected void rS() {
        throw new UnsupportedOperationException("pending E");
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

    public void put(UnifiedID key, IDHTItem value, long ttlMs, byte[] removalSecret) {
        throw new UnsupportedOperationException("pending E");
    }

    public void remove(UnifiedID key, IDHTItem value, byte[] removalSecret) {
        throw new UnsupportedOperationException("pending E");
    }

    public Set lookup(UnifiedID key, LookupCallback callback, int timeoutMs) throws InterruptedException {
        throw new UnsupportedOperationException("pending E");
    }
}
