/*
 * Base for jobs that work through a plain Statement rather than a prepared one. The final execute
 * creates a scroll-insensitive, read-only statement, passes it to the subclass's runStatement and
 * always closes it, ignoring close errors.
 */
package com.selroria.common.storage.jdbc.version;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class StatementJob extends TransactionalJob {

    public StatementJob(boolean isTransactional) {
        super(isTransactional);
    }

    /**
     * Cannot throw SQLException, so implementations have to handle or wrap database errors
     * themselves.
     */
    protected abstract void runStatement(Statement statement);

    public final void execute(Connection connection) throws SQLException {
        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            runStatement(stmt);
        } finally {
            try {
                stmt.close();
            } catch (SQLException e) {
            }
        }
    }
}
