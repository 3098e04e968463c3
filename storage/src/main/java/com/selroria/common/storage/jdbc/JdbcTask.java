/*
 * Unit of database work run on a supplied connection.
 */
package com.selroria.common.storage.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface JdbcTask {
	void execute(Connection connection) throws SQLException;

    boolean needsTransaction();
}
