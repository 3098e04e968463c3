package com.selroria.common.dht.routing;

import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.util.Map;

public interface ResultConsolidator {
    /**
     * Consolidate the callback results.
     *
     * @param contactNodeId The contact node ID
     * @param subResults Callback result from each callback
     * @return The callback value
     */
    Serializable consolidate(final UnifiedID contactNodeId, final Map subResults);
}
