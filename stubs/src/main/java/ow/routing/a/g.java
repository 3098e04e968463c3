// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.a;

import com.selroria.common.dht.routing.ResultConsolidator;
import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the results that the nodes asked in one lookup return, and merges them with the
 * routing configuration's consolidator.
 */
public class g {
    private final ResultConsolidator consolidator;

    private final Map<UnifiedID, Serializable> results = new HashMap<UnifiedID, Serializable>();

    /**
     * @param consolidator null to take the contact node's result
     */
    public g(ResultConsolidator consolidator) {
        this.consolidator = consolidator;
    }

    /**
     * Records a node's result.
     */
    public synchronized void a(UnifiedID node, Serializable result) {
        results.put(node, result);
    }

    /**
     * @return the merged result of the lookup whose contact node is given
     */
    public synchronized Serializable b(UnifiedID contact) {
        if (consolidator == null) {
            return results.get(contact);
        }
        return consolidator.consolidate(contact, new HashMap<UnifiedID, Serializable>(results));
    }
}
