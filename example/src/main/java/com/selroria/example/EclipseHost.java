/*
 * Builds an extension registry on the first call, adds two plug-in manifests read from the
 * classpath, and installs it as the default registry provider. Later calls return that same
 * registry. The method is synchronized, and the field is set only after both contributions
 * succeed, so a failed start caches nothing and the next call builds a new registry.
 */
package com.selroria.example;

import com.selroria.common.storage.manager.StoragePlugin;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;

/**
 * Plays the Eclipse host: loads the plug-ins' plugin.xml into an Equinox extension registry and
 * makes it the default one, so that Platform.getExtensionRegistry() answers as it does in Eclipse.
 */
public final class EclipseHost {
    public static final String EXAMPLE_PLUGIN_ID = "com.selroria.example";

    private static IExtensionRegistry registry;

    private EclipseHost() {
    }

    public static synchronized IExtensionRegistry start() throws CoreException, IOException {
        if (registry == null) {
            // The same object is given as the token to createRegistry and to each addContribution
            // call.
            Object token = new Object();
            IExtensionRegistry r = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
            // The storage plug-in's manifest is read from the classpath root, and the example's
            // from its package path.
            contribute(r, token, StoragePlugin.PLUGIN_ID, "/plugin.xml");
            contribute(r, token, EXAMPLE_PLUGIN_ID, "/com/selroria/example/plugin.xml");
            RegistryFactory.setDefaultRegistryProvider(() -> r);
            registry = r;
        }
        return registry;
    }

    private static void contribute(IExtensionRegistry r, Object token, String pluginId, String resource)
            throws IOException {
        try (InputStream in = EclipseHost.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null for a missing resource, so that case becomes an
            // IOException naming the path.
            if (in == null) {
                throw new IOException("plug-in manifest not found: " + resource);
            }
            // The false argument asks that this contribution not be persisted.
            r.addContribution(in, ContributorFactorySimple.createContributor(pluginId), false, pluginId, null, token);
        }
    }
}
