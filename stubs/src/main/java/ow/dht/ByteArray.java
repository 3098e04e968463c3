// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A byte array as a value: equal to another of the same content.
 */
public final class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean equals(Object obj) {
        return obj instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) obj).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
