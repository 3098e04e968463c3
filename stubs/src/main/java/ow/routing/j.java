// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

import com.selroria.common.dht.routing.SelroriaKadRouting;

import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry of routing-algorithm providers by name. An algorithm's ID is its place in the
 * registry.
 */
public final class j {
    private static final List<g> PROVIDERS = new ArrayList<g>();

    static {
        PROVIDERS.add(new SelroriaKadRouting());
    }

    private j() {
    }

    /**
     * @throws NoSuchProviderException if no provider has that name
     */
    public static g eU(String name) throws NoSuchProviderException {
        return PROVIDERS.get(eV(name));
    }

    /**
     * @return the ID of the routing algorithm
     * @throws NoSuchProviderException if no provider has that name
     */
    public static byte eV(String name) throws NoSuchProviderException {
        for (int n = 0; n < PROVIDERS.size(); n++) {
            if (PROVIDERS.get(n).getName().equals(name)) {
                return (byte) n;
            }
        }
        throw new NoSuchProviderException("No routing algorithm: " + name);
    }
}
