package com.selroria.common.storage.manager;

import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.StorageHandler;
import com.selroria.common.storage.StorageManager;
import com.selroria.common.storage.jdbc.version.StorageVersionTable;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The storage manager implementation. Uses the extension registry that the
 * framework has loaded to obtain the information about the available storages.
 * It uses lazy loading, meaning that the storage are loaded only when first
 * requested. A storage is identified by a name, which is assigned by the
 * adopter.
 * 
 * @see StorageHandler
 */

public class DefaultStorageManager implements StorageManager {
    static final Logger logger = Logger.getLogger(DefaultStorageManager.class);

    /**
     * Static, so it is shared by every manager instance; it opens once, after the first
     * constructor finishes, and stays open after that.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);
    
    final String jdbcUrl;
    private final Map storageMap = new HashMap();
	StorageVersionTable versionStorage;

	/**
     * Creates a new StorageManager, using the data from the extension
     * registry.
     * 
     * @param derbyHome - the directory where the database is stored
     * @param jdbcUrl - the JDBC url for the database
     */
    public DefaultStorageManager(String derbyHome, String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
        
        // Registered before connecting, so the facade already points to this manager if the
        // connection or the loading below throws; a second instance always fails here because
        // setManager refuses to replace it.
        StorageFacade.setManager(this);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Storage manager initializing...");
        }

        // The driver is loaded and the connection checked only when no earlier connect()
        // succeeded.
        if(!StorageFacade.isConnected()) {
        	StorageFacade.loadDriver(derbyHome);
        	StorageFacade.connect(jdbcUrl);
        }

        loadStorages();
           
        // Released only after the storage map is filled; getHandler and getVersionTable block
        // until then, and block forever if this constructor throws first.
        initLatch.countDown();
        if (logger.isDebugEnabled()) {
            logger.debug("Storage manager initialized");
        }
    }

	/**
	 * Obtains a list of storages from the extension registry.
	 */
	private void loadStorages() {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Loading version storage...");
    	}

    	// A failure is logged and swallowed, leaving versionStorage possibly null or with no
    	// table, and migrators then receive that value.
    	try {
    		versionStorage = new StorageVersionTable(jdbcUrl);
    		versionStorage.ensureTable();
    	} catch (SQLException e) {
    		logger.error("error loading version storage", e);
    	}
    	
    	if (logger.isDebugEnabled()) {
            logger.debug("Loading registered storages.");
        }

        final IExtensionRegistry registry = Platform.getExtensionRegistry();

        final IExtensionPoint extensionPoint = registry.getExtensionPoint(StoragePlugin.PLUGIN_ID, EXTENSION_POINT_NAME);

        final IExtension[] extensions = extensionPoint.getExtensions();

        for (int i = 0; i < extensions.length; i++) {
            final IConfigurationElement[] configElements = extensions[i].getConfigurationElements();

            for (int j = 0; j < configElements.length; j++) {
                LazyStorage lazyStorage;
                IConfigurationElement configElement = configElements[j];

                if ("storage".equals(configElement.getName())) {
                    String name = null;
                    
                    try {
                        name = configElement.getAttribute(NAME);
                       
                        if (logger.isDebugEnabled()) {
                            logger.debug("Found storage definition: " + name);
                        }
                        
                        lazyStorage = new LazyStorage(this, name, configElement);

                        // Duplicate names overwrite earlier entries, so the last definition read
                        // wins; a null name is accepted as a key.
                        storageMap.put(lazyStorage.getName(), lazyStorage);
                    } catch (Exception e) {
                        logger.error("error loading storage: " + name, e);
                    }
                }
            }
        }
    }

	/**
     * Returns the storage requested. If there is no storage with that name,
     * will throw StorageException. If there is more than one storage associated
     * with that name, only one is returned (and it is not guaranteed which).
     * 
     * @param name - the name of the storage to load.
     * @return the loaded storage
     */
	public StorageHandler getHandler(String name) {
		
		try {
			// On interrupt the error is logged and the lookup goes ahead without waiting, and the
			// thread's interrupt flag is not restored.
			initLatch.await();
		} catch (InterruptedException e) {
			logger.error("Error", e);
		}
		
        StorageHandler storage = null;
        LazyStorage lazyStorage = null;

        lazyStorage = (LazyStorage) storageMap.get(name);

        if (lazyStorage != null) {
            storage = lazyStorage.getStorage();
        }

        // Covers both an unknown name and a handler that is still null after loading.
        if (storage == null) {
            throw new StorageException("No storage found: " + name);
        }

        return storage;
    }

	public StorageVersionTable getVersionTable() {
		try {
			initLatch.await();
		} catch (InterruptedException e) {
			logger.error("Error", e);
		}

		return versionStorage;
	}

}
