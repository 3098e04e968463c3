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
    aWo((byte) 3);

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
