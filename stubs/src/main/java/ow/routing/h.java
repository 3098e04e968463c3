// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.routing.SelroriaIterativeRouting;

import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry of routing-style providers by name. A style's ID is its place in the registry.
 */
public final class h {
    private static final List<e> PROVIDERS = new ArrayList<e>();

    static {
        PROVIDERS.add(new SelroriaIterativeRouting());
    }

    private h() {
    }

    /**
     * @throws NoSuchProviderException if no provider has that name
     */
    public static e eE(String name) throws NoSuchProviderException {
        return PROVIDERS.get(eF(name));
    }

    /**
     * @return the ID of the routing style
     * @throws NoSuchProviderException if no provider has that name
     */
    public static byte eF(String name) throws NoSuchProviderException {
        for (int n = 0; n < PROVIDERS.size(); n++) {
            if (PROVIDERS.get(n).getName().equals(name)) {
                return (byte) n;
            }
        }
        throw new NoSuchProviderException("No routing style: " + name);
    }
}
