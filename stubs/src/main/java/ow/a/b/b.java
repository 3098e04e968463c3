// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a.b;

import com.selroria.common.dht.IDHTAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * Predicts how long to wait for a peer's reply, and records the outcome of each request: the
 * round-trip times measured, timeouts and failures.
 */
public abstract class b {
    /** Peer to its smoothed round-trip time and deviation, in milliseconds. */
    private final Map<IDHTAddress, int[]> roundTrips = new HashMap<IDHTAddress, int[]>();

    /**
     * @return the time in milliseconds to wait for the peer's reply, at most the timeout
     */
    public abstract int a(IDHTAddress peer, int timeoutMs);

    /**
     * A reply came after rttMs milliseconds.
     */
    public synchronized void b(IDHTAddress peer, int rttMs) {
        int[] rtt = roundTrips.get(peer);
        if (rtt == null) {
            roundTrips.put(peer, new int[] { rttMs, rttMs / 2 });
        } else {
            rtt[1] = (3 * rtt[1] + Math.abs(rtt[0] - rttMs)) / 4;
            rtt[0] = (7 * rtt[0] + rttMs) / 8;
        }
    }

    /**
     * No reply came within waitedMs milliseconds: the round trip is taken to be at least that long.
     */
    public synchronized void c(IDHTAddress peer, int waitedMs) {
        int[] rtt = roundTrips.get(peer);
        if (rtt != null && rtt[0] < waitedMs) {
            rtt[0] = waitedMs;
        }
    }

    /**
     * Sending failed with an I/O error: what was measured for the peer is dropped.
     */
    public synchronized void d(IDHTAddress peer) {
        roundTrips.remove(peer);
    }

    /**
     * Another node answered at the peer's address: what was measured for the peer is dropped.
     */
    public synchronized void e(IDHTAddress peer) {
        roundTrips.remove(peer);
    }

    /**
     * @return the smoothed round-trip time and its deviation in milliseconds, or null if none was
     *         measured
     */
    synchronized int[] roundTrip(IDHTAddress peer) {
        int[] rtt = roundTrips.get(peer);
        return rtt == null ? null : rtt.clone();
    }
}
