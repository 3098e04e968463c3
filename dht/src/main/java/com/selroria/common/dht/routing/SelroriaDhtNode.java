/*
 * DHT node that checks lookups made through t: after the inherited lookup it inspects the last
 * routing result and drops the answer when no usable peer was reached.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.dht.IDHTPeerAddress;

import ow.routing.RoutingResult;
import ow.routing.b_2;

public class SelroriaDhtNode extends ow.dht.impl.c {

    public SelroriaDhtNode(final SelroriaDhtConfig sc, final b_2 router, final ow.routing.c baseSc) {
        super(sc, router);
    }

    /**
     * Returns null unless the last routing result holds a peer other than this node.
     */
    @Override
    public IDHTPeerAddress t(final String target) {
        final IDHTPeerAddress ret = super.t(target);
        final RoutingResult result = bI();
        if (!this.hasUsablePeers(result)) {
            return null;
        }
        // rS() runs only after the check passes; when it fails, the looked-up value is discarded
        // and rS() is skipped.
        super.rS();
        return ret;
    }

    private boolean hasUsablePeers(final RoutingResult result) {
        // Two or more peers always count as usable, a single peer counts only when it differs from
        // bH(), and a null or empty peer list never counts.
        if (result == null) { return false; }

        final IDHTPeerAddress[] lastPeers = result.jq();

        if (lastPeers == null || lastPeers.length <= 0) { return false; }

        if (lastPeers.length > 1) { return true; }

        return !bH()
            .equals(lastPeers[0]);
    }

}
