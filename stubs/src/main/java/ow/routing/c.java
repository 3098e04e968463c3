// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

/**
 * Configuration of a routing algorithm.
 */
public abstract class c {
    private int idSizeInBytes;

    /**
     * Sets the size of node IDs and keys in bytes.
     */
    public void aK(int idSizeInBytes) {
        this.idSizeInBytes = idSizeInBytes;
    }
}
