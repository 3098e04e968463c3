// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.RpcClient;

/**
 * A routing-style provider, looked up by name through {@link h}: builds routing services.
 */
public interface e {

    String getName();

    /**
     * @return the default routing service configuration
     */
    a_2 I();

    /**
     * @return a routing service for the node self over the messaging endpoint
     */
    b_2 a(a_2 config, ow.a.j transport, RpcClient client, g algorithm, c algorithmConfig, IDHTPeerAddress self);
}
