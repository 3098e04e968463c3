// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

/**
 * Tags of DHT protocol messages.
 */
public enum k {
    /** Error reply; contents [String text, Integer code]. */
    aWm((byte) 1),
    /** Request answered by {@link #aWo}. */
    aWn((byte) 2),
    /** Reply to {@link #aWn}. */
    aWo((byte) 3),
    /** Asks a node for the peers it knows closest to a target; contents [UnifiedID target]. */
    FIND_NODE((byte) 4),
    /** Reply to {@link #FIND_NODE}; contents [IDHTPeerAddress[] closest first]. */
    FIND_NODE_REPLY((byte) 5),
    /** Stores a value on a node; contents [UnifiedID key, ValueInfo value]. */
    PUT((byte) 6),
    /** Reply to {@link #PUT}; no contents. */
    PUT_REPLY((byte) 7),
    /** Asks a node for the values it keeps under a key; contents [UnifiedID key]. */
    GET((byte) 8),
    /** Reply to {@link #GET}; contents [Set of ValueInfo]. */
    GET_REPLY((byte) 9),
    /** Removes a value from a node; contents [UnifiedID key, IDHTItem value, byte[] removal secret]. */
    REMOVE((byte) 10),
    /** Reply to {@link #REMOVE}; no contents. */
    REMOVE_REPLY((byte) 11);

    private final byte number;

    k(byte number) {
        this.number = number;
    }

    /**
     * @return the tag number carried in messages
     */
    public byte wt() {
        return number;
    }
}
