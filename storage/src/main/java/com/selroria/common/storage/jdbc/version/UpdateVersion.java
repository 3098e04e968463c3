/*
 * Sets the version of an existing storage name with StorageVersionTable.UPDATE_VERSION_SQL; when
 * no row matches, nothing changes and no error is raised.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class UpdateVersion extends JdbcJob {

    final StorageVersionTable table;

    private final int version;

    private final String storageName;

    /**
     * Takes version before name, the opposite of InsertVersion, matching the parameter order of
     * the update statement.
     */
    UpdateVersion(StorageVersionTable table, boolean isTransactional, int version, String storageName) {
        super(isTransactional);
        this.table = table;
        this.version = version;
        this.storageName = storageName;
    }

    protected void run() throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(StorageVersionTable.UPDATE_VERSION_SQL);
            ps.setInt(1, version);
            ps.setString(2, storageName);
            ps.execute();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception ex) {
                }
            }
        }
    }

}
