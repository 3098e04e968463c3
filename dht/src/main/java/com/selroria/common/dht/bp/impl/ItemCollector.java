/*
 * Collects lookup results as they arrive by queuing each non-null result in a thread-safe FIFO
 * queue. The consumer then drains the queue one result at a time with takeResult. The key is used
 * only in debug logging.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.LookupCallback;
import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class ItemCollector implements LookupCallback
{
    private final Queue results = new ConcurrentLinkedQueue();

    private final UnifiedID key;

    public ItemCollector( UnifiedID key )
    {
        this.key = key;
    }

    public void onResult( Serializable result,
        IDHTPeerAddress src )
    {
        // Null results are dropped, so a null from takeResult can only mean the queue is empty.
        if( result == null ) {
            return;
        }

        if( ListingManager.logger.isDebugEnabled() ) {
            ListingManager.logger
                .debug( "offering callback result: " + key + "="
                    + result
                    + ", src: " + src );
        }

        results.offer( result );
    }

    /**
     * Returns the oldest queued result, or null when nothing is waiting.
     */
    final Serializable takeResult()
    {
        return (Serializable) results.poll();
    }
}
