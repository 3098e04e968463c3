// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht;

import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.dht.owplus.IExpirable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A value stored in the DHT with its time to live and the hash of the secret that removes it. Two
 * are equal when their values are.
 */
public class ValueInfo implements IExpirable {
    private static final long serialVersionUID = 1L;

    private final IDHTItem value;

    private final long timeToLive;

    /** SHA-256 of the removal secret; null if the value cannot be removed. */
    private final byte[] secretHash;

    public ValueInfo(IDHTItem value, long timeToLive) {
        this(value, timeToLive, null);
    }

    /**
     * @param removalSecret what a later remove must present; null if the value cannot be removed
     */
    public ValueInfo(IDHTItem value, long timeToLive, byte[] removalSecret) {
        this.value = value;
        this.timeToLive = timeToLive;
        this.secretHash = removalSecret == null ? null : hash(removalSecret);
    }

    private static byte[] hash(byte[] secret) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true if the secret is the one given when the value was put
     */
    public boolean isRemovableWith(byte[] secret) {
        return secretHash != null && secret != null && MessageDigest.isEqual(secretHash, hash(secret));
    }

    public IDHTItem getValue() {
        return value;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public long getTimestamp() {
        return value.getTimestamp();
    }

    public byte[] getIdentifier() {
        return value.getIdentifier();
    }

    public byte[] getCertificate() {
        return value.getCertificate();
    }

    public List getSignedData() {
        return value.getChunks();
    }

    public byte[] getSignature() {
        return value.getSignature();
    }

    public boolean equals(Object obj) {
        return obj instanceof ValueInfo && value.equals(((ValueInfo) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value + " (ttl " + timeToLive + " ms)";
    }
}
