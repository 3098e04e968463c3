/*
 * Creates the version table by running StorageVersionTable.CREATE_TABLE_SQL as a prepared
 * statement. Any SQLException from execute propagates to JdbcStorage, which rolls back; only a
 * failure while closing is ignored.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class CreateVersionTable extends JdbcJob {
    final StorageVersionTable table;

    CreateVersionTable(StorageVersionTable table, boolean isTransactional) {
        super(isTransactional);
        this.table = table;
    }

    protected void run() throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = prepareStatement(StorageVersionTable.CREATE_TABLE_SQL);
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
