/*
 * Eclipse plugin activator that keeps its running instance in a static field, set on construction
 * and cleared on stop. It also supplies the plugin ID used to find the storage extension point.
 */
package com.selroria.common.storage.manager;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The storage plugin.
 */

public class StoragePlugin extends Plugin {
    
    public static final String PLUGIN_ID = "com.selroria.common.storage";
    
    private static StoragePlugin instance;

    public StoragePlugin() {
        instance = this;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        instance = null;

        super.stop(context);
    }
 
    public static StoragePlugin getInstance() {
        return instance;
    }
}
