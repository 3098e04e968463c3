/*
 * Creates prepared statements, optionally with a given result set type and concurrency.
 */
package com.selroria.common.storage.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementProvider {

    PreparedStatement prepareStatement(String sql) throws SQLException;

    PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurency) throws SQLException;
}
