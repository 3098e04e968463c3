package com.selroria.common.dht.derby;

import com.selroria.common.storage.jdbc.version.JdbcStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Blob database functionality that supports the DHTs.
 */
public final class DhtDatabaseService extends JdbcStorage {

    private static DhtDatabaseService instance = null;

    /**
     * Return the installed instance.
     *
     * @return        Blob database singleton
     * @exception     RuntimeException if no instance is installed
     */
    public synchronized static DhtDatabaseService getInstance() {
        // Callers must call install first, or every lookup fails here.
        if(instance == null)
            throw new RuntimeException("No DB service installed for DHT");
        return instance;
    }

    /**
     * Installs an instance of this class locally.
     *
     * @param connectionUrl        JDBC connection URL of the database
     */
    public synchronized static void install(String connectionUrl) {
        // Reinstalling with the same connection URL keeps the existing instance; a different
        // URL replaces it without closing the old one.
        if (instance == null || !instance.connectionUrl.equals(connectionUrl)) {
            instance = new DhtDatabaseService(connectionUrl);
        }
    }

    /**
     * Ctor.
     * @param connectionUrl JDBC connection URL
     */
    private DhtDatabaseService(String connectionUrl) {
        super(connectionUrl);
    }

    /**
     * Determines whether a table exists.
     *
     * @param schema      The schema of the table.
     * @param tableName   The name of the table to check for existence.
     *
     * @return boolean    True, if the table exists; otherwise, false.
     */
    boolean hasTable(String schema,String tableName) {
        return super.tableExists(schema,tableName);
    }
    /**
     * Determines whether a table has a column; open to the tables of this package.
     */
    @Override
    protected boolean columnExists(String schema, String tableName, String columnName) {
        return super.columnExists(schema, tableName, columnName);
    }

    /**
     * Prepare a cursor statement with auto-commit disabled.
     *
     * @param s sql for cursor
     * @param type cursor type
     * @param concur cursor concurrency
     *
     * @return statement object
     *
     * @throws SQLException if error creating cursor
     */
    PreparedStatement prepareCursorStatement(String s, int type, int concur) {
        try {
            Connection conn = getConnection();
            // Each cursor gets a connection of its own with auto-commit off; the iterator that
            // holds the statement commits and closes it when it is done.
            conn.setAutoCommit(false);
            return conn.prepareStatement(s, type, concur);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
