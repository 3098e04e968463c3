// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

/**
 * Configuration of a messaging transport.
 */
public class b_2 {
    private int timeoutMax = Integer.MAX_VALUE;

    private boolean timeoutCalculation = true;

    /**
     * Sets the longest time in milliseconds a request waits for its reply.
     */
    public void F(int timeoutMax) {
        this.timeoutMax = timeoutMax;
    }

    public int getTimeoutMax() {
        return timeoutMax;
    }

    /**
     * @return true if the wait for a reply is predicted from the peer's round-trip times
     */
    public boolean da() {
        return timeoutCalculation;
    }
}
