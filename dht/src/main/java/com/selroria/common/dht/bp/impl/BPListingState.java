/*
 * Holds a mutable type-1 listing: certificate bytes, description, owner address, tags, extras and
 * verification certificates, on top of the name and identifier kept in ListingBase.
 * BPListingCodec.fromItem fills one field by field. Two states are equal when their name,
 * identifier and certificate contents match, and the hash code is computed from the same three
 * values and then cached.
 */
package com.selroria.common.dht.bp.impl;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.bp.BPListingRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BPListingState extends ListingBase implements BPListingRecord {
    private byte[] certificate;
    private String description;

    private IDHTAddress ownerAddress;
    private List tags;
    private List extras;
    private List verificationCertificates;

    /**
     * Cached hash code, where -1 means not yet computed; it is transient, so it is not part of
     * Java serialization.
     */
    private transient int hash;

    public BPListingState() {
        super();
        certificate = new byte[0];
        description = "unknown";
        ownerAddress = null;
        tags = new ArrayList();
        extras = new ArrayList();
        verificationCertificates = new ArrayList();
        hash = -1;

        // Type 1 is the content type that BPListingCodec writes and accepts.
        setType((byte) 1);
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IDHTAddress getOwnerAddress() {
        return ownerAddress;
    }

    public void setOwnerAddress(IDHTAddress ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public Collection getTags() {
        return tags;
    }

    /**
     * Stores the given list itself rather than a copy, so later addTag calls modify the caller's
     * list.
     */
    public void setTags(List tags) {
        this.tags = tags;
    }

    public Collection getExtras() {
        return extras;
    }

    public void setExtras(List extras) {
        this.extras = extras;
    }

    public Collection getVerificationCertificates() {
        return verificationCertificates;
    }

    public void addExtra(byte[] extra) {
        extras.add(extra);
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    /**
     * Only another BPListingState can be equal to this one, and only when sameListing and
     * sameCertificate both hold.
     */
    public boolean equals(Object obj) {
        if (obj != null &&
                (obj instanceof BPListingState)) {

            if (this == obj) return true;

            if (super.sameListing((BPListingState) obj)
                    && this.sameCertificate((BPListingState) obj)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Two null certificates match each other, and a null never matches a non-null array; otherwise
     * the byte contents are compared, not the array references.
     */
    private boolean sameCertificate(final BPListingState another) {
        if (this.certificate == null) {
            return another.certificate == null;
        }
        return Arrays.equals(this.certificate, another.certificate);
    }


    /**
     * Computed as 3 times the ListingBase hash plus 5 times either the certificate hash or 7 for a
     * null certificate. Every input is also compared by equals, so equal states produce equal
     * hashes.
     */
    public int hashCode() {
        if (hash < 0) {
            hash = super.hashCode() * 3 + (this.certificate == null ? 7 : hash
                    (this.certificate)) * 5;
        }
        return hash;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getSimpleName()).append("{");
        sb.append(describeFields());
        sb.append(",").append(getName());
        sb.append(",").append(getOwnerAddress());
        sb.append(",").append(getDescription());
        sb.append("}");
        return sb.toString();
    }
}
