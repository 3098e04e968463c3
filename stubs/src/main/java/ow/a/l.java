// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

/**
 * Handles incoming DHT messages.
 */
public interface l {

    /**
     * @return the reply, or null to leave the message to other handlers
     */
    h a(h message) throws InterruptedException;
}
