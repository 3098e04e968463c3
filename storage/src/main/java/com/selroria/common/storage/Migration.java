/*
 * Contract for a storage migration: a label, an order for sorting, a target version, and setup
 * followed by migrate.
 */
package com.selroria.common.storage;

import com.selroria.common.storage.jdbc.version.StorageVersionTable;

public interface Migration extends Comparable {
    String getLabel();

    int getOrder();

    void setOrder(int order);

    int getVersion();

    void setStorage(StorageVersionTable storage);
    
    void initialize(StorageVersionTable storage, String connectionUrl);

    void migrate();
}
