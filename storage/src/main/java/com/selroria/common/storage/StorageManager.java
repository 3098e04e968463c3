/*
 * Contract for looking up storage handlers by name and reaching the shared version table, with
 * constants naming the "storage" extension point and its attribute keys for name, classes,
 * migrator and order.
 */
package com.selroria.common.storage;

import com.selroria.common.storage.jdbc.version.StorageVersionTable;

public interface StorageManager {
    public static final String EXTENSION_POINT_NAME = "storage";

    public static final String NAME = "name";
    public static final String STORAGE_CLASS = "storageClass";
    public static final String STORAGE_PROCESSOR_CLASS = "storageProcessorClass";
    public static final String STORAGE_MIGRATOR = "storageMigrator";

    public static final String ORDER = "order";
    public static final String MIGRATOR_CLASS = "migratorClass";

    StorageHandler getHandler(String name);

    public StorageVersionTable getVersionTable();
}
