// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.IDHTPeerAddress;

/**
 * The outcome of a lookup: the nodes responsible for the target, closest first.
 */
public class RoutingResult {
    private final IDHTPeerAddress[] responsibleNodes;

    public RoutingResult(IDHTPeerAddress[] responsibleNodes) {
        this.responsibleNodes = responsibleNodes;
    }

    /**
     * @return the nodes responsible for the target, closest first
     */
    public IDHTPeerAddress[] jq() {
        return responsibleNodes;
    }
}
