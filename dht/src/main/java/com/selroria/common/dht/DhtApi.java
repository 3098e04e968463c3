package com.selroria.common.dht;

import com.selroria.common.dht.bp.filter.ListingFilter;
import com.selroria.common.nodeid.UnifiedID;

import java.util.List;

/**
 * The DHT API of a node.
 */
public interface DhtApi {

    IDHTAddress getLocalIdentifier();

    /**
     * DhtNode returns an empty list rather than throwing when it is offline.
     */
    List findListings(UnifiedID userId, ListingFilter filter);
}
