package com.selroria.common.dht.derby;

import com.selroria.common.storage.database.jdbc.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Blob database functionality that supports the DHTs.
 */
public final class DhtDatabaseService extends DatabaseService {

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
     * @param objDir        Name of the relevant working directory
     */
    public synchronized static void install(String objDir) {
        // Reinstalling with the same working directory keeps the existing instance; a different
        // directory replaces it without closing the old one.
        if (instance == null || !instance.workingDirectory.equals(objDir)) {
            instance = new DhtDatabaseService(objDir);
        }
    }

    /**
     * Ctor.
     * @param objDir working directory
     */
    private DhtDatabaseService(String objDir) {
        super(objDir);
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
     * Delete an entry from a blob table specifying blob identifier.
     *
     * @param tableName name of table to delete from
     * @param key       primary key of blob
     * @param value     foreign key of blob
     *
     * @return boolean  True, if the entry was successfully removed
     */
    boolean removeEntry (String tableName, String key, String value) {
        return super.deleteEntry(tableName, key, value);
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
            // Auto-commit is turned off on the shared connection and is not turned back on here,
            // so it stays off for later users of that connection.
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
