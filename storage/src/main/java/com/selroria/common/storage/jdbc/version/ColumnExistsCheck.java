/*
 * Checks through JDBC metadata whether a column exists, as a JdbcTask run without a transaction.
 * Because execute returns nothing, the answer is written into a one-element array that the caller
 * creates and reads afterwards, as JdbcStorage.columnExists does.
 */
package com.selroria.common.storage.jdbc.version;

import com.selroria.common.storage.jdbc.JdbcTask;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

class ColumnExistsCheck implements JdbcTask {
    private final String schema;

    private final String tableName;

    private final String columnName;

    private final boolean[] result;

    final JdbcStorage owner;

    ColumnExistsCheck(JdbcStorage jstorage, String schema, String tableName, String columnName,
            boolean[] result) {

        this.owner = jstorage;
        this.schema = schema;
        this.tableName = tableName;
        this.columnName = columnName;
        this.result = result;

    }

    public boolean needsTransaction() {
        return false;
    }

    public void execute(Connection connection) throws SQLException {
        ResultSet rs = null;

        try {
            DatabaseMetaData meta = connection.getMetaData();
            // The catalog is null, so it does not narrow the search; schema, table and column are
            // JDBC name patterns, so '%' and '_' in them act as wildcards.
            rs = meta.getColumns(null, schema, tableName, columnName);
            // True when at least one column matches; otherwise false.
            result[0] = rs.next();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
