/*
 * Converts a BPListingRecord into a signed DHT item of type 1, and converts such an item back into
 * a BPListingState. On the way out, toItem requires a non-empty identifier and certificate and
 * checks the certificate's validity period. It then encodes the listing and signs the item's
 * chunks. On the way in, fromItem checks the signature against the certificate carried in the item
 * before decoding the content. writeListing and readListing handle the listing-specific fields in
 * the same fixed order: name, owner address, description, then the tags and extras collections,
 * each preceded by a short count.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.crypto.CipherException;
import com.selroria.common.crypto.InvalidCertificateException;
import com.selroria.common.crypto.Signer;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.dht.bp.Listing;
import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.util.Encoder;
import com.selroria.common.util.TimeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

/**
 * BPListing codec is stateless. Decoded listings are BPListingState
 * instances.
 */
public class BPListingCodec
{
    final static Logger logger = Logger.getLogger( BPListingCodec.class );

    /**
     * The only instance, since the constructor is private; the class has no mutable fields, so
     * callers can share it.
     */
    private static BPListingCodec instance = new BPListingCodec();
    private static final String NULL_IDENTITY_MSG = "Null identity";
    private static final String NULL_CERTIFICATE_MSG = "Null certificate";

    public static BPListingCodec getInstance()
    {
        return instance;
    }

    private BPListingCodec()
    {
    }

    @SneakyThrows
    public IDHTItem toItem( Listing listing, int timeout, final Signer signer )
    {
        final BPListingRecord me;
        // Only BPListingRecord implementations can be encoded; any other Listing type raises
        // BPListingAdaptionException naming its class.
        if( listing instanceof BPListingRecord ) {
            me = ( BPListingRecord ) listing;
        } else {
            throw new BPListingAdaptionException( "Unsupported listing class: "
                + listing.getClass().getName() );
        }

        DHTItem item = new DHTItem();
        // Type 1 is the only type that fromItem accepts, so items built here always decode back
        // through the same codec.
        item.setType( (byte) 1 );

        // Null and zero-length identifiers and certificates are rejected here, before any parsing
        // is attempted.
        requireNonEmpty( me.getIdentifier(), NULL_IDENTITY_MSG );
        final byte[] cert = me.getCertificate();
        requireNonEmpty( cert, NULL_CERTIFICATE_MSG );

        // The timestamp is stored in UTC, and fromItem converts it back to local time.
        item.setTimestamp( TimeUtil.convertLocalToUTC( listing
            .getTimestamp() ) );
        item.setIdentifier( me.getIdentifier() );

        try {
            final X509Certificate x509 = CertificateService.getInstance().parse( cert );

            // With a timeout of zero or less, the certificate is checked against the current time.
            // Otherwise it must still be valid timeout milliseconds from now; for example, a
            // timeout of 60000 rejects a certificate that expires within the next minute.
            if( timeout <= 0 ) {
                x509.checkValidity();
            } else {
                x509.checkValidity( new Date( System.currentTimeMillis()
                    + timeout ) );
            }

        } catch( CertificateNotYetValidException ignore ) {
        } catch( Exception e ) {
            // A certificate that is not yet valid is let through by the empty catch above. An
            // expired certificate, a parse failure or any other exception ends up here.
            throw new BPListingAdaptionException(
                "Invalid certificate: " + e.getMessage() );
        }

        item.setCertificate( cert );

        try {
            // Content is set before signing, and the signature is computed over getChunks() once
            // type, timestamp, identifier, certificate and content are all in place.
            item
                .setContent( Encoder.encode( me, new ListingSerializer( this,
                    listing ) ) );

            item.setSignature(
                signer.sign( item.getChunks() ) );

        } catch( IOException e ) {
            throw new BPListingAdaptionException(
                "Error encoding listing: " + listing, e );
        } catch( CipherException e ) {
            throw new BPListingAdaptionException(
                "Error encoding listing: " + listing, e );
        }
        return item;
    }

    @SneakyThrows
    static void writeListing( final ObjectOutput oos, BPListingRecord me )
    {
        oos.writeObject( me.getName() );
        oos.writeObject( me.getOwnerAddress() );
        oos.writeObject( me.getDescription() );

        Collection entry = me.getTags();

        if( entry == null ) {
            oos.writeShort( -1 );
        } else if( entry.size() > 0 ) {
            oos.writeShort( entry.size() );
            for( final String it : (Collection<String>) entry ) {
                oos.writeObject( it );
            }
        } else {
            oos.writeShort( 0 );
        }

        // Extras use the same count encoding as tags, but their elements are byte arrays.
        entry = me.getExtras();

        if( entry == null ) {
            oos.writeShort( -1 );
        } else if( entry.size() > 0 ) {
            oos.writeShort( entry.size() );
            for( final byte[] it : (Collection<byte[]>) entry ) {
                oos.writeObject( it );
            }
        } else {
            oos.writeShort( 0 );
        }
    }

    /**
     * Reads the fields in exactly the order writeListing writes them. A negative count leaves the
     * state's current list untouched, so a null collection on the writer becomes the empty
     * ArrayList that BPListingState creates by default.
     */
    static void readListing(
        ObjectInput ois, BPListingState me )
        throws IOException, ClassNotFoundException
    {
        me.setName( (String) ois.readObject() );
        me.setOwnerAddress( (IDHTAddress) ois.readObject() );
        me.setDescription( (String) ois.readObject() );

        int entrySize = ois.readShort();
        if( entrySize >= 0 ) {
            final List tags = new ArrayList();
            for( int i = 0; i < entrySize; ++i ) {
                tags.add( (String) ois.readObject() );
            }
            me.setTags( tags );
        }

        entrySize = ois.readShort();
        if( entrySize >= 0 ) {
            final List extras = new ArrayList();
            for( int i = 0; i < entrySize; ++i ) {
                extras.add( (byte[]) ois.readObject() );
            }
            me.setExtras( extras );
        }
    }

    /**
     * The timestamp, identifier and certificate are copied into the new state first. The signature
     * is then verified against the item's own certificate, and only after that is the content
     * decoded into the state. Any other item type throws, so a returned result is never null.
     */
    @SneakyThrows
    public Listing fromItem( IDHTItem item ) throws BPListingAdaptionException
    {
        Listing result = null;
        if( item.getType() == 1 ) {
            final BPListingState lst = new BPListingState();
            result = lst;

            lst.setTimestamp(
                TimeUtil.convertUTCToLocal( item.getTimestamp() ) );
            lst.setIdentifier( item.getIdentifier() );

            lst.setCertificate( item.getCertificate() );

            try {
                try {
                    if( !CertificateService.getInstance().verify(
                        item.getCertificate(),
                        item.getChunks(),
                        item.getSignature(), true )
                    ) {
                        throw new BPListingAdaptionException( "Invalid Signature" );
                    }
                } catch( IllegalArgumentException e ) {
                    // IllegalArgumentException and InvalidCertificateException from verification
                    // are rewrapped so that callers only need to handle
                    // BPListingAdaptionException.
                    throw new BPListingAdaptionException( e.getMessage(), e );
                } catch( InvalidCertificateException e ) {
                    throw new BPListingAdaptionException( e.getMessage(), e );
                }

                Encoder.decode( item.getContent(),
                    new BPListingReader( this, lst ) );
            } catch( IOException e ) {
                // Decoding failures report the item identifier in hex to identify the bad item.
                throw new BPListingAdaptionException( "Error decoding DHT item: "
                    + Encoder.bytesToHexString( item.getIdentifier() ), e );
            } catch( ClassNotFoundException e ) {
                throw new BPListingAdaptionException( "Error decoding DHT item: "
                    + Encoder.bytesToHexString( item.getIdentifier() ), e );
            }
        } else {
            throw new BPListingAdaptionException(
                "Unknown listing content type: " + item.getType() );
        }

        return result;
    }

    /**
     * Treats a null array and a zero-length array the same way, throwing with the given message.
     */
    private static void requireNonEmpty( final byte[] s, final String msg )
        throws BPListingAdaptionException
    {
        if( s == null || s.length <= 0 ) {
            throw new BPListingAdaptionException( msg );
        }
    }

    /**
     * Returns null for a null listing or one that is not a BPListingRecord; otherwise the key is
     * taken from the record's certificate bytes.
     */
    @SneakyThrows
    public byte[] publicKeyOf( final Listing lst )
    {
        if( lst != null && lst instanceof BPListingRecord ) {
            return CertificateService.getInstance().publicKeyOf(
                ( (BPListingRecord) lst ).getCertificate() );
        } 
        return null;
    }
}
