/*
 * Caches lists of listings keyed by UnifiedID, with a lazily created shared instance. The
 * constructor configures an in-memory cache of at most 100 entries that never overflows to disk,
 * with a time to live of 180 seconds. Null lists are never stored.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.CacheBase;

import java.util.List;

/**
 * This class caches the listings which are recently resolved
 * from the DHTs.
 */
public class ListingMap extends CacheBase
{
    private static ListingMap sharedInstance;
    private static final String CACHE_NAME = "ListingsCache";

    /**
     * Created on first call under the class lock; the constructor is public, so separate instances
     * can also exist.
     */
    public static synchronized ListingMap sharedInstance()
    {
        if( sharedInstance == null ) {
            sharedInstance = new ListingMap();
        }
        return sharedInstance;
    }

    public ListingMap()
    {
        super();

        setEternal(false);
        setMaxElementsInMemory( 100 );
        setName( CACHE_NAME );
        setOverflowToDisk( false );

        // 3L * 0 evaluates to 0, and the time to live evaluates to 180 seconds.
        setTimeToIdleSeconds( 3L * 0 );
        setTimeToLiveSeconds( 3L * 60 );

        initialize();

    }

    public void putListings( final UnifiedID id, final List listings)
    {
        if( listings != null ) {
            super.put( id, listings );
        }
    }
    /**
     * Sends generic puts through putListings so the null check applies; a key that is not a
     * UnifiedID or a value that is not a List fails with ClassCastException.
     */
    @Override
    public void put( Object id, Object listings )
    {
        putListings( (UnifiedID)id, (List)listings );
    }
}
