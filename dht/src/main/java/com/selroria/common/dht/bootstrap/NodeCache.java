package com.selroria.common.dht.bootstrap;

import com.selroria.common.util.CacheBase;

/**
 * An in-memory NodeCache that does not overflow to disk.
 */
public class NodeCache extends CacheBase {

    private static final String CACHE_NAME = "NodeCache";

    /**
     * Creates a new cache with the given name and configuration parameters
     */
    public NodeCache(String cachedNodesId, long objectLifeTimeInSecs, long objectIdleTimeInSecs) {
        super();

        this.setEternal(false);

        // Entries live only in memory, capped at 1000; idle and lifetime limits both expire them
        // since the cache is not eternal.
        setMaxElementsInMemory(1000);
        // The name is suffixed with the id so that each node set gets its own cache.
        setName(CACHE_NAME + "." + cachedNodesId);
        setOverflowToDisk(false);
        setTimeToIdleSeconds(objectIdleTimeInSecs);
        setTimeToLiveSeconds(objectLifeTimeInSecs);

        initialize();
    }
}
