/*
 * Reads the stored version for one storage name with StorageVersionTable.SELECT_VERSION_SQL. The
 * result goes into a caller-supplied one-element array, which keeps its previous value when no row
 * matches.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class QueryVersion extends JdbcJob {
    final StorageVersionTable table;

    private final String storageName;

    private final int[] versionHolder;

    QueryVersion(StorageVersionTable table, boolean isTransactional, String storageName, int[] version) {
        super(isTransactional);
        this.table = table;
        this.storageName = storageName;
        this.versionHolder = version;
    }

    protected void run() throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = prepareStatement(StorageVersionTable.SELECT_VERSION_SQL);
            ps.setString(1, storageName);
            rs = ps.executeQuery();
            // Only the first matching row is read; if there are no rows, the holder is left
            // unchanged, for example at the -1 that getStoredVersion puts in it.
            if (rs.next()) {
                // JDBC matches column labels case-insensitively, so this reads the selected
                // storageversion column.
                versionHolder[0] = rs.getInt("StorageVersion");
            }
        } finally {
            // The result set is closed before its statement, and close errors are ignored.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }

            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
