// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

/**
 * Base of the messaging transport providers: holds the header signature that the provider's
 * messages carry.
 */
public abstract class c_2 implements j {
    private byte[] messageSignature;

    /**
     * @return the header signature set by {@link ow.a.d.a}
     */
    public byte[] dt() {
        return messageSignature;
    }

    public void setMessageSignature(byte[] messageSignature) {
        this.messageSignature = messageSignature;
    }
}
