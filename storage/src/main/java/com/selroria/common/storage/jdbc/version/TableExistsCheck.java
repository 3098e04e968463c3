package com.selroria.common.storage.jdbc.version;

import com.selroria.common.storage.jdbc.JdbcTask;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Checks through JDBC metadata whether a table exists, as a JdbcTask run without a transaction.
 * The answer goes into a caller-owned one-element array, as used by JdbcStorage.tableExists.
 */
class TableExistsCheck implements JdbcTask {

    private final String schema;

    private final String tableName;

    private final boolean[] result;

    final JdbcStorage owner;

    TableExistsCheck(JdbcStorage jstorage, String schema, String tableName, boolean[] result) {
        this.owner = jstorage;

        this.schema = schema;
        this.tableName = tableName;
        this.result = result;

    }

    public boolean needsTransaction() {
        return false;
    }

    public void execute(Connection connection) throws SQLException {
        ResultSet rs = null;

        try {
            DatabaseMetaData schemaMetaData = connection.getMetaData();
            // The catalog and the type filter are null, so tables of every type in any catalog can
            // match; schema and table name are JDBC patterns, in which '%' and '_' act as
            // wildcards.
            rs = schemaMetaData.getTables(null, schema, tableName, null);
            result[0] = rs.next();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
