// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nodeid.UnifiedID;

import java.util.List;

/**
 * The routing table: the peers a node knows.
 */
public interface d {

    /**
     * @return the known peers
     */
    IDHTPeerAddress[] ij();

    /**
     * Records a peer that answered or sent a message; this node itself is not kept.
     */
    void add(IDHTPeerAddress peer);

    /**
     * Records a request to the peer that failed; after too many the peer is forgotten.
     */
    void fail(IDHTPeerAddress peer);

    /**
     * @return at most count known peers, closest to the target first
     */
    List<IDHTPeerAddress> closest(UnifiedID target, int count);
}
