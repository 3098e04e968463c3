// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht;

import com.selroria.common.dht.DHT;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.OnlineDht;

import java.net.UnknownHostException;

import ow.routing.RoutingResult;
import ow.routing.b_2;
import ow.routing.d;

/**
 * A DHT node.
 */
public interface a extends DHT, OnlineDht {

    /**
     * Joins the overlay through the node at "host:port".
     *
     * @return the contact node
     */
    IDHTPeerAddress t(String hostAndPort) throws UnknownHostException, InterruptedException;

    /**
     * @return the routing service
     */
    b_2 bG();

    /**
     * @return this node's own address
     */
    IDHTPeerAddress bH();

    /**
     * @return the result of the last lookup, or null
     */
    RoutingResult bI();

    /**
     * @return the routing table
     */
    d bJ();

    void stop();
}
