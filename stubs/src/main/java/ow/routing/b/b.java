// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.b;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nodeid.UnifiedID;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ow.routing.d;

/**
 * The Kademlia routing table: the known peers by ID, ordered by the XOR distance of their ID to a
 * target. A peer whose requests failed as often as the configuration allows within its failure
 * expiration is forgotten.
 */
public class b implements d {
    private final a config;

    private final UnifiedID self;

    private final Map<UnifiedID, IDHTPeerAddress> peers = new LinkedHashMap<UnifiedID, IDHTPeerAddress>();

    /** Peer ID to its failure count and the time of its last failure. */
    private final Map<UnifiedID, long[]> failures = new LinkedHashMap<UnifiedID, long[]>();

    public b(a config, UnifiedID self) {
        this.config = config;
        this.self = self;
    }

    /**
     * @return the XOR distance of the two IDs
     */
    public static BigInteger distance(UnifiedID id, UnifiedID target) {
        return new BigInteger(id.toIdString(), 16).xor(new BigInteger(target.toIdString(), 16));
    }

    public synchronized IDHTPeerAddress[] ij() {
        return peers.values().toArray(new IDHTPeerAddress[0]);
    }

    public synchronized void add(IDHTPeerAddress peer) {
        if (peer != null && peer.getID() != null && !peer.getID().equals(self)) {
            peers.put(peer.getID(), peer);
            failures.remove(peer.getID());
        }
    }

    public synchronized void fail(IDHTPeerAddress peer) {
        if (peer.getID() == null || !peers.containsKey(peer.getID())) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] failure = failures.get(peer.getID());
        if (failure == null || now - failure[1] > config.getFailureExpiration()) {
            failure = new long[2];
            failures.put(peer.getID(), failure);
        }
        failure[0]++;
        failure[1] = now;
        if (failure[0] >= config.getFailuresBeforeForget()) {
            peers.remove(peer.getID());
            failures.remove(peer.getID());
        }
    }

    public synchronized List<IDHTPeerAddress> closest(UnifiedID target, int count) {
        List<IDHTPeerAddress> sorted = new ArrayList<IDHTPeerAddress>(peers.values());
        sorted.sort(Comparator.comparing(peer -> distance(peer.getID(), target)));
        return new ArrayList<IDHTPeerAddress>(sorted.subList(0, Math.min(count, sorted.size())));
    }
}
