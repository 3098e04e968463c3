package com.selroria.common.dht.bp;

import java.util.Date;

/**
 * Formats a listing record for log messages.
 */
public class ListingFormatter
{
    /**
     * Name, time, description and owner address of the listing.
     */
    public static String format( BPListingRecord listing )
    {
        // Date renders the timestamp in local time. A null name, description or owner prints as
        // "null".
        return "Listing: " + listing.getName() + ", " + new Date( listing.getTimestamp() ) + ", "
            + listing.getDescription() + ", owner " + listing.getOwnerAddress();
    }
}
