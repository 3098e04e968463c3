package com.selroria.common.dht.bp;

import com.selroria.common.crypto.Signer;
import com.selroria.common.dht.bp.filter.ListingFilter;
import com.selroria.common.nodeid.UnifiedID;

import java.io.IOException;
import java.util.List;

/**
 * Publishes, removes and finds the listings of an identity in the DHT.
 */
public interface ListingService
{
    void publish( UnifiedID id, Listing listing, Signer signer );

    void remove( UnifiedID id, Listing listing, Signer signer );

    /** The listings of id that the filter accepts; never null. */
    List dip( UnifiedID id, ListingFilter filter ) throws IOException;

    /** As dip, waiting at most timeout ms (a default when timeout is not positive). */
    List dipWithTimeout( UnifiedID id, ListingFilter filter, int timeout ) throws IOException;
}
