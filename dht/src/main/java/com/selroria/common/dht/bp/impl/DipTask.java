/*
 * Runs one DHT lookup for a target through the owning ListingManager on its own thread, and
 * publishes the outcome into a shared DipState. On success, the raw matches and the converted
 * listings are stored, the state is marked done, and the listings are cached under the target. On
 * failure, listings are left null, and the exception is logged or kept as the interruption.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.dht.LookupCallback;
import com.selroria.common.nodeid.UnifiedID;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class DipTask implements Runnable
{
    final ListingManager mgr;
    private final DipState future;
    private final UnifiedID target;
    private final LookupCallback callback;
    private final int timeout;

    DipTask( ListingManager owner, DipState future,
            UnifiedID target, LookupCallback callback, int timeout )
    {
        this.mgr = owner;
        this.future = future;
        this.target = target;
        this.callback = callback;
        this.timeout = timeout;
    }

    public void run()
    {
        Set found = null;
        try {
            // found is kept outside the try block so that the catch can tell a failed lookup
            // (found is still null) from a failed conversion of the matches.
            found = mgr.dht.lookup( target, callback, timeout );
            future.matches = found;
            List r = ListingManager.toListings(found);
            // cache the results
            future.listings = r;
            // Done is signalled before caching, so a waiter can read the listings while
            // cacheListings is still running.
            future.done();

            // A null conversion result is cached as an empty list.
            if( r == null ) {
                r = Collections.emptyList();
            }
            mgr.cacheListings( target, r );

        } catch( Exception e ) {
            if( e instanceof InterruptedException ) {
                if( ListingManager.logger.isDebugEnabled() ) {
                    ListingManager.logger.debug( "Thread interrupted, aborting" );
                }
                future.interruption = (InterruptedException)e;

            } else if( found == null ) {
                ListingManager.logger.warn( "CHECKME - dip", e );
            } else {
                if( ListingManager.logger.isDebugEnabled() ) {
                    ListingManager.logger.debug( "Discard ill-format BP item: " +
                        String.valueOf(found), e );
                }
            }

            // Any exception clears listings, including one thrown by cacheListings after the
            // result was already published; matches may still hold the raw set.
            future.listings = null;

        } finally {
            // Marks the state done on every exit, whether the task succeeded, failed or was
            // interrupted.
            future.done();
        }
    }
}
