// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a.b;

import com.selroria.common.dht.IDHTAddress;

import ow.a.b_2;

/**
 * Waits for a reply as long as the peer's round-trip times predict (the smoothed time plus four
 * deviations, at least one second), at most the timeout and the transport's longest wait.
 */
public class d extends b {
    private static final int MIN_WAIT_MS = 1000;

    private final b_2 config;

    public d(b_2 config) {
        this.config = config;
    }

    public int a(IDHTAddress peer, int timeoutMs) {
        int limit = Math.min(timeoutMs, config.getTimeoutMax());
        int[] rtt = roundTrip(peer);
        if (rtt == null) {
            return limit;
        }
        return Math.min(limit, Math.max(MIN_WAIT_MS, rtt[0] + 4 * rtt[1]));
    }
}
