/*
 * Base for JDBC jobs that work through prepared statements. JdbcStorage calls execute, which
 * stores the connection in a field and then calls the subclass's run; the statement methods use
 * that stored connection. They can therefore be used only from within run.
 */
package com.selroria.common.storage.jdbc.version;

import com.selroria.common.storage.jdbc.StatementProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class JdbcJob extends TransactionalJob implements StatementProvider {

    private Connection connection;

    public JdbcJob(boolean transactional) {
        super(transactional);
    }

    public PreparedStatement prepareStatement(String s) throws SQLException {
        // The default statement is scroll-insensitive and read-only.
        return connection.prepareStatement(s, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String s, int resultSetType, int resultSetConcurency)
            throws SQLException {
        return connection.prepareStatement(s, resultSetType, resultSetConcurency);
    }

    protected abstract void run() throws SQLException;

    public void execute(Connection aConnection) throws SQLException {
        // Must be set before run, because both prepareStatement methods read this field.
        this.connection = aConnection;
        run();
    }
}
