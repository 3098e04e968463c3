// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a.d;

import com.selroria.common.dht.rpc.SelroriaTcpFactory;

import java.security.NoSuchProviderException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import ow.a.c_2;
import ow.a.j;

/**
 * The registry of messaging transport providers by name.
 */
public final class a {
    private static final Map<String, Supplier<c_2>> PROVIDERS = new LinkedHashMap<String, Supplier<c_2>>();

    static {
        register(SelroriaTcpFactory::new);
    }

    private a() {
    }

    private static void register(Supplier<c_2> provider) {
        PROVIDERS.put(provider.get().getName(), provider);
    }

    /**
     * @return a new provider of that name, whose messages carry the header signature
     * @throws NoSuchProviderException if no provider has that name
     */
    public static j b(String name, byte[] messageSignature) throws NoSuchProviderException {
        Supplier<c_2> provider = PROVIDERS.get(name);
        if (provider == null) {
            throw new NoSuchProviderException("No messaging provider: " + name);
        }
        c_2 instance = provider.get();
        instance.setMessageSignature(messageSignature);
        return instance;
    }
}
