package com.selroria.common.storage.manager;

import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.jdbc.version.JdbcStorage;
import com.selroria.common.storage.Migration;
import com.selroria.common.storage.StorageHandler;
import com.selroria.common.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * This class provides a lazy-loading mechanism for storages.
 * 
 * @see StorageHandler
 * @see StorageManager
 */

class LazyStorage {

    /**
     * Stays null until the first load() completes; creating it is deferred so the extension
     * classes are only instantiated when a caller asks for this storage.
     */
    private StorageHandler storage;

    private String name;

    /**
     * Set to null once loading succeeds, so a non-null value here means the storage has not been
     * fully loaded yet.
     */
    private IConfigurationElement configElement;

    final DefaultStorageManager owner;

    /**
     * Creates a new LazyStorage.
     * 
     * @param name - the name of the storage
     * @param configElement - the configuration element
     */
    LazyStorage(DefaultStorageManager owner, String name, IConfigurationElement configElement) {
        this.owner = owner;

        storage = null;

        this.name = name;

        this.configElement = configElement;
    }

    /**
     * Returns this storage's name.
     * 
     * @return the storage's name
     */
    final String getName() {
        return name;
    }

    /**
     * Performs the real loading of the storage.
     */
	private synchronized void load() {

        // The whole method is synchronized, so concurrent first callers create the extension
        // classes only once.
        if (storage == null) {
            try {
                JdbcStorage jdbcStorage = (JdbcStorage) configElement.createExecutableExtension(StorageManager.STORAGE_PROCESSOR_CLASS);
                jdbcStorage.setConnectionUrl(owner.jdbcUrl);
                
                if (DefaultStorageManager.logger.isDebugEnabled()) {
                    DefaultStorageManager.logger.debug("Loaded storage processor " + jdbcStorage.getClass());
                }

                // Assigned before migrations and reload run; if a later step throws, the finally
                // below clears it again, so the next load() starts over.
                this.storage = (StorageHandler) configElement.createExecutableExtension(StorageManager.STORAGE_CLASS);
                this.storage.setJdbcStorage(jdbcStorage);
                
                if (DefaultStorageManager.logger.isDebugEnabled()) {
                    DefaultStorageManager.logger.debug("Loaded storage " + this.storage.getClass());
                }
                
                IConfigurationElement[] migratorElements = configElement.getChildren(StorageManager.STORAGE_MIGRATOR);
                List migrators = new ArrayList();
                for (int i = 0; i < migratorElements.length; i++) {
                	if (DefaultStorageManager.logger.isDebugEnabled()) {
                		DefaultStorageManager.logger.debug("Loading storage migrator " + migratorElements[i].getAttribute(StorageManager.MIGRATOR_CLASS));
                	}
                	
                    Migration migrator = (Migration) migratorElements[i].createExecutableExtension(StorageManager.MIGRATOR_CLASS);
                    // Requires an integer "order" attribute; a missing or non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    migrator.setOrder(Integer.parseInt(migratorElements[i].getAttribute(StorageManager.ORDER)));
                    migrator.initialize(owner.versionStorage, owner.jdbcUrl);
                    
                    migrators.add(migrator);
                    
                    if (DefaultStorageManager.logger.isDebugEnabled()) {
                        DefaultStorageManager.logger.debug("Loaded storage migrator for tables version " + migrator.getVersion() + ", " + migrator.getLabel());
                    }
                }
                
                // Migrators run in their natural sort order, after all of them are initialized and
                // before the handler reloads its data, so reload sees the migrated tables.
                if(!migrators.isEmpty()) {
                    Collections.sort(migrators);
                    
                    for(Iterator it = migrators.iterator(); it.hasNext();) {
                        ((Migration)it.next()).migrate();
                    }
                }
                
                this.storage.reload();
                
                if (DefaultStorageManager.logger.isDebugEnabled()) {
                	DefaultStorageManager.logger.debug("Data Loaded for storage " + this.storage.getClass());
                }

                configElement = null;

            } catch (CoreException e) {
                // Only CoreException from extension creation is wrapped; runtime exceptions from
                // migrators or reload propagate unwrapped.
                throw new StorageException("Error loading storage \"" + name + "\"", e);
            } finally {
                // configElement is cleared only once loading has succeeded
                if (configElement != null) {
                    this.storage = null;
                }
            }
        }
    }



    /**
     * Returns the Storage. If this storage has not been loaded yet, loads it
     * before returning it.
     * 
     * @return the Storage
     */
    final StorageHandler getStorage() {
        // Takes the lock on every call, even after loading has finished.
        load();

        return storage;
    }

}
