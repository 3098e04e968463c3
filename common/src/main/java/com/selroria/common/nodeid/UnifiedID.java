package com.selroria.common.nodeid;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A 256-bit identifier of a node or a DHT key. Its text form is 64 lowercase
 * hex digits (the CN of a node certificate, the idkey column).
 */
public final class UnifiedID implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 32 bytes, shown as 64 hex digits.
     */
    private static final int LENGTH = 32;

    private final byte[] value;

    private UnifiedID(byte[] value) {
        this.value = value;
    }

    /**
     * @param text 64 hex digits
     * @throws IllegalArgumentException if the text is not 64 hex digits
     */
    public static UnifiedID parse(String text) {
        // Only the length is checked here; parseHex rejects non-hex digits with an
        // IllegalArgumentException as well.
        if (text == null || text.length() != 2 * LENGTH) {
            throw new IllegalArgumentException("Not a " + 2 * LENGTH + "-digit id: " + text);
        }
        // Upper-case digits are accepted too; toIdString gives them back in lower case.
        return new UnifiedID(HexFormat.of().parseHex(text));
    }

    /**
     * @return the id whose value is the SHA-256 hash of the UTF-8 text
     */
    public static UnifiedID hashOf(String text) {
        try {
            // SHA-256 yields exactly 32 bytes, so a hashed id has the same length as a parsed one.
            return new UnifiedID(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the 64 lowercase hex digits of the id
     */
    public String toIdString() {
        return HexFormat.of().formatHex(value);
    }

    public boolean equals(Object obj) {
        // Ids are compared by content, so a parsed id equals a hashed id with the same bytes.
        return obj instanceof UnifiedID && Arrays.equals(value, ((UnifiedID) obj).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        return toIdString();
    }
}
