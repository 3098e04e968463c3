// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.OwPlusNode;
import com.selroria.common.nodeid.UnifiedID;

import java.io.IOException;

import ow.a.d_2;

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

    a_2 getConfiguration();

    /**
     * Asks the node at the contact address for the peers it knows closest to this node.
     *
     * @return the contact, then the peers it named, closest first
     */
    RoutingResult join(d_2 contact) throws IOException;

    /**
     * @return the nodes responsible for the target: the closest ones that answered, this node
     *         included, closest first
     */
    RoutingResult route(UnifiedID target) throws InterruptedException;

    /**
     * Stops the service and its messaging endpoint.
     */
    void stop();
}
