/*
 * Defines the one-byte tags that mark what kind a PeerMessage is, and turns a tag into a readable
 * name for log output.
 */
package com.selroria.common.dht.message;

/**
 * Tags for selroria messages
 * 
 */
public class MessageTags {
    public static final byte ACK_TAG = 0;
    public static final byte NACK_TAG = 1;

    /**
     * Tags for selroria content messages
     */
    public static final byte CONTENT_TAG = 2;

    private static final String[] TAG_NAMES = { "ACK", "NACK", "CONTENT" };

    public static String tagName(final byte tag) {
        // The tag value is also the index into TAG_NAMES, so a new name must sit at its tag's
        // position; tag 5 gives UNKNOWN-5 and tag -1 gives UNKNOWN--1.
        if (tag < 0 || tag >= TAG_NAMES.length || TAG_NAMES[tag] == null) { return new StringBuilder().append(
            "UNKNOWN-")
            .append(tag)
            .toString(); }

        return TAG_NAMES[tag];
    }
}
