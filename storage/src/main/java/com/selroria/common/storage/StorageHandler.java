/*
 * Contract for a named handler that hands out storages by id and flushes, reloads or stores them.
 */
package com.selroria.common.storage;

import com.selroria.common.storage.jdbc.version.JdbcStorage;

public interface StorageHandler {
    String getName();

    void setJdbcStorage(JdbcStorage jdbcStorage);

    Storage getStorage(String id);

    void flush();

    void reload();

    void store();
}
