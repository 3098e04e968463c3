// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.b;

import com.selroria.common.dht.derby.DerbyStorageProvider;
import com.selroria.common.dht.store.map.PersistentMapFactory;
import com.selroria.common.dht.store.map.VolatileMapFactory;

import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of directory providers by name.
 */
public final class b {
    private static final Map<String, c> PROVIDERS = new HashMap<String, c>();

    static {
        register(new DerbyStorageProvider());
        register(new VolatileMapFactory());
        register(new PersistentMapFactory());
    }

    private b() {
    }

    private static void register(c provider) {
        PROVIDERS.put(provider.getName(), provider);
    }

    /**
     * @throws NoSuchProviderException if no provider has that name
     */
    public static c a(String name) throws NoSuchProviderException {
        c provider = PROVIDERS.get(name);
        if (provider == null) {
            throw new NoSuchProviderException("No directory provider: " + name);
        }
        return provider;
    }
}
