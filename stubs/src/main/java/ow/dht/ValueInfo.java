// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht;

import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.dht.owplus.IExpirable;

import java.util.List;

/**
 * A value stored in the DHT with its time to live. Two are equal when their values are.
 */
public class ValueInfo implements IExpirable {
    private static final long serialVersionUID = 1L;

    private final IDHTItem value;

    private final long timeToLive;

    public ValueInfo(IDHTItem value, long timeToLive) {
        this.value = value;
        this.timeToLive = timeToLive;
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
