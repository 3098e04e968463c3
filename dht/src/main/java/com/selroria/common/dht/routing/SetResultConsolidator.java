/*
 * Merges a lookup's sub-results into one set, and falls back to the entry keyed by srcId when no
 * non-empty set is found.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

final class SetResultConsolidator implements ResultConsolidator {
    private static final Logger logger = Logger.getLogger(ow.routing.a.g.class);

    public Serializable consolidate(final UnifiedID srcId, final Map subResults) {
        int cnt = 0;
        Set ret = null;
        // Values that are not Sets are skipped. For example, {A:{x,y}, B:{y,z}} yields {x,y,z}
        // with cnt 4, because cnt adds set sizes before duplicates collapse.
        for (final Object result : subResults.values()) {
            if (result instanceof Set) {
                if (ret == null) {
                    ret = new HashSet();
                }

                ret.addAll((Set) result);
                cnt += ((Set) result).size();
            }
        }

        if (ret == null || ret.isEmpty()) {
            // Returns null when srcId has no entry in the map.
            return (Serializable) subResults.get(srcId);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Consolidate " + cnt + " callback results into " + ret.size());
            }
        }

        return (Serializable) ret;
    }
}
