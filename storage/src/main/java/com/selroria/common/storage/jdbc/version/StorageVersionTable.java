/*
 * Stores storage versions through JdbcStorage, with each operation run as a job class:
 * InsertVersion, UpdateVersion, RemoveVersion, QueryVersion or CreateVersionTable. Every job
 * except the query runs in a transaction. The SQL constants here are shared with those jobs, and
 * -1 serves as the "no version" marker.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.SQLException;

/**
 * Keeps one version number per storage name in selroriaBase.StorageVersion.
 */
public class StorageVersionTable extends JdbcStorage {
    private static final String VERSION_TABLE = "StorageVersion";

    /**
     * Creates two columns, name then version, and their order fixes the value order of
     * INSERT_VERSION_SQL.
     */
    static final String CREATE_TABLE_SQL =

    "create table selroriaBase.StorageVersion" + "(" + "storagename VARCHAR(64), storageversion INTEGER "

    + ")";

    public StorageVersionTable(String connectionUrl) {
        super(connectionUrl);
    }

    public StorageVersionTable() {
        super();
    }

    static final String INSERT_VERSION_SQL = "insert into selroriaBase.StorageVersion values (?,?)";

    public void saveVersion(String storageName, int version) {
        try {
            if (false) {
                // execute rethrows SQLException without declaring it
                throw (SQLException) null;
            }
            // An SQLException from the insert, rethrown undeclared by execute, falls through to
            // updateVersion, so saving a version on insert failure becomes an update of the
            // existing row.
            execute(new InsertVersion(this, true, storageName, version));
        } catch (SQLException ex) {
            updateVersion(storageName, version);
        }
    }

    static final String DELETE_VERSION_SQL = "delete from selroriaBase.StorageVersion where storagename=?";

    public void remove(String storageName) {
        execute(new RemoveVersion(this, true, storageName));
    }

    static final String UPDATE_VERSION_SQL = "update selroriaBase.StorageVersion set storageversion=? where storagename=?";

    public void updateVersion(String storageName, int version) {
        execute(new UpdateVersion(this, true, version, storageName));
    }

    public void ensureTable() throws SQLException {
        // The names are upper-cased inside tableExists before the metadata lookup.
        if (!super.tableExists("selroriaBase", VERSION_TABLE)) {
            createTable();
        }
    }

    static final String SELECT_VERSION_SQL = "SELECT storageversion FROM selroriaBase.StorageVersion where storagename=?";

    public int getStoredVersion(String storageName) {
        final int[] result = new int[1];
        result[0] = -1;

        try {
            // Runs without a transaction. Any failure, including a missing table, leaves the -1,
            // so -1 stands both for "no row" and for "read failed".
            execute(new QueryVersion(this, false, storageName, result));
        } catch (Exception e) {
            // keeps -1 when the version cannot be read
        }

        return result[0];
    }

    private void createTable() {
        execute(new CreateVersionTable(this, true));
    }
}
