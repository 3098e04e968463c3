// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.IDHTPeerAddress;

/**
 * The routing table: the peers a node knows.
 */
public interface d {

    /**
     * @return the known peers
     */
    IDHTPeerAddress[] ij();
}
