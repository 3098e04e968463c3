/*
 * Inserts one row pairing a storage name with a version number, using
 * StorageVersionTable.INSERT_VERSION_SQL, and closes the statement afterwards.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class InsertVersion extends JdbcJob {
    final StorageVersionTable table;

    private final String storageName;

    private final int version;

    InsertVersion(StorageVersionTable table, boolean isTransactional, String storageName,
            int version) {
        super(isTransactional);
        this.table = table;
        this.storageName = storageName;
        this.version = version;
    }

    protected void run() throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(StorageVersionTable.INSERT_VERSION_SQL);
            // The insert has no column list, so values follow the table's column order: the name
            // first, then the version.
            ps.setString(1, storageName);	
            ps.setInt(2, version);
            ps.execute();
    
        } finally {
            if (ps != null) {
                try {
                    // A close failure is ignored, so it cannot hide an error from execute or turn
                    // a successful insert into a failure.
                    ps.close();
                } catch (Exception e) {
                }
            }
        }       
    }

}
