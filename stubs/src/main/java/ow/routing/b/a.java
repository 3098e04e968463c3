// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.b;

/**
 * Configuration of the Kademlia routing algorithm.
 */
public class a extends ow.routing.c {
    private static final int DEFAULT_FAILURES_BEFORE_FORGET = 1;

    private static final long DEFAULT_FAILURE_EXPIRATION_MS = 60000L;

    private int failuresBeforeForget = DEFAULT_FAILURES_BEFORE_FORGET;

    private long failureExpirationMs = DEFAULT_FAILURE_EXPIRATION_MS;

    /**
     * Sets after how many failed requests a node is dropped from the routing table.
     */
    public void aL(int failuresBeforeForget) {
        this.failuresBeforeForget = failuresBeforeForget;
    }

    public int getFailuresBeforeForget() {
        return failuresBeforeForget;
    }

    /**
     * Sets after how many milliseconds a recorded failure no longer counts.
     */
    public void c(long failureExpirationMs) {
        this.failureExpirationMs = failureExpirationMs;
    }

    public long getFailureExpiration() {
        return failureExpirationMs;
    }
}
