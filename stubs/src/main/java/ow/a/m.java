// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

/**
 * Receives the outcome of a request sent with a callback.
 */
public interface m {

    /**
     * The reply arrived.
     */
    void c(h reply);

    /**
     * The request failed.
     */
    void a(Exception e);
}
