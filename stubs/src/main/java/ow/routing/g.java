// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.nodeid.UnifiedID;

/**
 * A routing-algorithm provider, looked up by name through {@link j}.
 */
public interface g {

    String getName();

    /**
     * @return the default configuration of the algorithm
     */
    c oF();

    /**
     * @return a new routing table of the node self under the configuration
     */
    d a(c config, UnifiedID self);
}
