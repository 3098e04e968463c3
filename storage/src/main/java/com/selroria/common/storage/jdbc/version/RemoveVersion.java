/*
 * Deletes every version row for one storage name with StorageVersionTable.DELETE_VERSION_SQL and
 * closes the statement afterwards. A name with no rows deletes nothing and does not fail.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class RemoveVersion extends JdbcJob {

    final StorageVersionTable owner;

    private final String storageName;

    RemoveVersion(StorageVersionTable storage, boolean isTransactional, String storageName) {
        super(isTransactional);
        this.owner = storage;
        this.storageName = storageName;
    }

    protected void run() throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(StorageVersionTable.DELETE_VERSION_SQL);
            ps.setString(1, storageName);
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
