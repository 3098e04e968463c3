/*
 * Provides the common Listing fields: type, version (default 2), timestamp (set to the creation
 * time), identifier, name, a verification mode and a lazily created attachments map. Equality and
 * hashing depend only on name and identifier. The hash is cached, and setName and setIdentifier
 * reset it, while the other setters leave it alone because equality ignores those fields.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.VerificationMode;
import com.selroria.common.dht.bp.Listing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ListingBase implements Listing
{
    private byte type;
    private byte version = 2;
    private long timestamp;
    /**
     * Starts as an empty array, not null.
     */
    private byte[] identifier = new byte[0];
    private String name;
    /**
     * Transient, so Java serialization does not carry it.
     */
    private transient VerificationMode verificationMode;
    private Map attachments;

    /**
     * Cached hash code, where -1 means it must be recomputed on the next call.
     */
    private transient int hash;

    public ListingBase()
    {
        this.timestamp = System.currentTimeMillis();
        this.name = "unknown";
        hash = -1;
    }

    public byte getType()
    {
        return type;
    }

    public void setType( byte type )
    {
        this.type = type;
    }

    public byte getVersion()
    {
        return version;
    }

    public void setVersion( byte version )
    {
        this.version = version;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
    }

    public byte[] getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( byte[] identifier )
    {
        this.identifier = identifier;
        this.hash = -1;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
        this.hash = -1;
    }

    public VerificationMode getVerificationMode()
    {
        return verificationMode;
    }

    public void setVerificationMode( VerificationMode verificationMode )
    {
        this.verificationMode = verificationMode;
    }

    public synchronized boolean hasAttachments()
    {
        return attachments != null && !attachments.isEmpty();
    }

    /**
     * Creates a HashMap on first use and replaces any value already stored under the key; it
     * always returns true.
     */
    public boolean putAttachment( String key, Serializable value )
    {
        if( attachments == null ) {
            attachments = new HashMap();
        }
        attachments.put( key, value );
        return true;
    }

    public Map getAttachments()
    {
        return attachments;
    }

    /**
     * Returns null when the map is null or empty, as well as when the key is absent.
     */
    public Serializable getAttachment( String key )
    {
        return hasAttachments() ? (Serializable) attachments
            .get( key ) : null;
    }

    public void setAttachments( Map value )
    {
        attachments = value;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( this.getClass().getSimpleName() )
            .append( "{" )
            .append( describeFields() ).append( "}" );
        return sb.toString();
    }

    /**
     * Produces type, version, timestamp and name joined by commas; BPListingState's toString
     * appends its own fields after this.
     */
    protected String describeFields()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( type );
        sb.append( "," ).append( version );
        sb.append( "," ).append( timestamp );
        sb.append( "," ).append( name );
        return sb.toString();
    }

    /**
     * Any ListingBase, including a subclass, compares equal when its name and identifier match.
     */
    public boolean equals( Object obj )
    {
        if( obj == null ||
            !(obj instanceof ListingBase) ) {
            return false;
        }

        if( this == obj ) return true;

        return sameListing( (ListingBase) obj );
    }

    /**
     * Compare basic listing information.
     */
    public boolean sameListing( ListingBase other )
    {
        if( other == null ) {
            return false;
        }

        // Names are compared with equals; identifiers are compared by byte content, with two nulls
        // counting as a match.
        return sameName( other ) &&
            sameIdentifier( other );
    }

    private boolean sameName( ListingBase other )
    {
        return this.name == null ?
            other.name == null : this.name.equals( other.name );
    }

    private boolean sameIdentifier( ListingBase other )
    {
        return this.identifier == null ?
            other.identifier == null : Arrays.equals(
            this.identifier, other.identifier );
    }

    /**
     * Computed as the name hash, or 13 for a null name, plus 11 times the identifier hash, or 23
     * for a null identifier.
     */
    public int hashCode()
    {
        if( hash < 0 ) {
            hash = ( name == null ? 13 : name.hashCode() ) +
                ( identifier == null ? 23 : hash( identifier ) ) * 11;
        }
        return hash;
    }

    /**
     * XORs each byte, shifted left by 0, 8, 16 or 24 bits in rotation by index. For example, {1,
     * 2} gives 1 ^ (2 << 8) = 513, and an empty array gives 0. Bytes are sign-extended first, so
     * {-1} gives -1.
     */
    static protected int hash( byte[] array )
    {
        assert array != null;

        int hash = 0;

        for( int i = 0; i < array.length; ++i ) {
            hash ^= array[ i ] << ( ( i % 4 ) * 8 );
        }
        return hash;
    }
}
