// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.routing.ResultConsolidator;

/**
 * Configuration of a routing service.
 */
public class a_2 {
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private int timeoutMs = DEFAULT_TIMEOUT_MS;

    private ResultConsolidator consolidator;

    /**
     * Sets how long in milliseconds a node asked during a lookup is waited for.
     */
    public void w(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    /**
     * Sets what merges the results that the nodes asked in one lookup return; without one, the
     * contact node's result is taken.
     */
    public void a(ResultConsolidator consolidator) {
        this.consolidator = consolidator;
    }

    public ResultConsolidator getConsolidator() {
        return consolidator;
    }
}
