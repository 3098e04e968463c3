package com.selroria.common.dht.bp;

/**
 * Publishes, removes and finds the listings of an identity in the DHT.
 */
public interface ListingService
{
}
