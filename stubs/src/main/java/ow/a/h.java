// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

import java.io.Serializable;
import java.util.Arrays;

import ow.id.IDAddressPair;

/**
 * A DHT protocol message: source, destination, tag, contents and the header signature of the
 * sending node.
 */
public abstract class h implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IDAddressPair source;

    private final IDAddressPair destination;

    private final byte tag;

    private final Serializable[] contents;

    private byte[] signature;

    private boolean relayable = true;

    protected h(IDAddressPair source, IDAddressPair destination, byte tag, Serializable[] contents) {
        this.source = source;
        this.destination = destination;
        this.tag = tag;
        this.contents = contents;
    }

    public byte getTag() {
        return tag;
    }

    /**
     * @return the contents
     */
    public Serializable[] xw() {
        return contents;
    }

    /**
     * @return the source node
     */
    public IDAddressPair fs() {
        return source;
    }

    /**
     * @return the destination node
     */
    public IDAddressPair ft() {
        return destination;
    }

    /**
     * Sets the header signature of the sending node.
     */
    public void e(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Sets whether the message may travel through a relay; a message that may not is sent on the
     * direct path only.
     */
    public void aC(boolean relayable) {
        this.relayable = relayable;
    }

    public boolean isRelayable() {
        return relayable;
    }

    public String toString() {
        return getClass().getSimpleName() + "[tag=" + tag + ", " + source + " -> " + destination
                + ", contents=" + Arrays.toString(contents) + "]";
    }
}
