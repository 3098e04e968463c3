package com.selroria.common.dht.bp.impl;

import com.selroria.common.dht.bp.Listing;
import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.util.ObjectWriter;

import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Writes a BP listing to an object output.
 */
class ListingSerializer implements ObjectWriter<BPListingRecord>
{
    /**
     * Writes the version byte first so readers can tell whether an attachment follows.
     */
    final BPListingCodec service;
    private final Listing listing;

    ListingSerializer(BPListingCodec service, Listing listing)
    {
        this.service = service;
        this.listing = listing;
    }

    public void write(ObjectOutput out, BPListingRecord record)
    {
        try
        {
            out.writeByte(listing.getVersion());
            BPListingCodec.writeListing(out, record);
            // the attachment is only written from version 2 on
            if (listing.getVersion() >= 2)
            {
                // A failing attachment fails the whole write, as a version 2 reader expects the
                // object in the stream.
                try
                {
                    out.writeObject((Serializable)listing.getAttachments());
                }
                catch (Exception e1)
                {
                    BPListingCodec.logger.error("Error encoding attachment", e1);
                    throw e1;
                }
            }
        }
        catch (Throwable t)
        {
            // Rethrows I/O and other errors unchecked, because write declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
