// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.OwPlusNode;

/**
 * The routing service of a node: finds the nodes responsible for a key over the messaging
 * endpoint it was given.
 */
public interface b_2 {

    /**
     * @return the node's messaging end: handler host and sender
     */
    OwPlusNode jz();

    /**
     * @return the table of the peers this node knows
     */
    d jA();

    IDHTPeerAddress getSelfAddress();

    /**
     * Stops the service and its messaging endpoint.
     */
    void stop();
}
