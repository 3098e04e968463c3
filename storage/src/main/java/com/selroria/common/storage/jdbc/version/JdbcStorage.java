/*
 * Runs JdbcTask objects against a database reached through DriverManager with a connection URL.
 * Each task gets a new connection: auto-commit is off when the task asks for a transaction, state
 * 40001 triggers a rollback and a retry, and the work is committed only at the end. The connection
 * is always closed. Checked SQLExceptions are rethrown without being declared, so callers must
 * catch them explicitly. Helpers check for tables and columns through metadata and record a
 * default storage version.
 */
package com.selroria.common.storage.jdbc.version;

import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.jdbc.JdbcTask;
import com.selroria.common.storage.manager.StorageFacade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class JdbcStorage {
    protected final static Logger logger = Logger.getLogger(JdbcStorage.class);

    protected String connectionUrl;

    public JdbcStorage(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public JdbcStorage() {
        this(null);
    }

    public void setConnectionUrl(String aConnectionUrl) {
        this.connectionUrl = aConnectionUrl;
    }

    /**
     * Counts attempts in total, not extra retries: three means at most three executions of the
     * task.
     */
    public static final int MAX_RETRIES = 3;

    protected static final String FOREIGN_KEY_VIOLATION = "23503";

    protected static final String UNIQUE_VIOLATION = "23505";

    public void execute(JdbcTask jdbcTask) {
        executeWithRetry(jdbcTask);
    }
 
    protected Connection getConnection() throws SQLException {
        return DriverManager.getConnection(connectionUrl);
    }

    protected void executeWithRetry(JdbcTask jdbcTask) {
        try {
            // Declared outside the inner try so the catch blocks and finally can roll back and
            // close it; it stays null if getConnection fails.
            Connection connection = null;
            try {
                connection = getConnection();
                boolean transactional = jdbcTask.needsTransaction();

                // A transactional task runs with auto-commit off and is committed below; otherwise
                // each statement commits on its own.
                connection.setAutoCommit(!transactional);

                int retries = MAX_RETRIES;
                while (retries > 0) {
                    try {
                        jdbcTask.execute(connection);
                        break;
                    } catch (SQLException e) {
                        // Only state 40001 is retried. Trace: three failures in a row go 3→2→1→0,
                        // with a rollback and a one-second sleep each time, and the third is
                        // rethrown.
                        if ("40001".equals(e.getSQLState())) {
                            // the retry starts from a clean transaction
                            rollbackConnection(connection);
                            Thread.sleep(1000L);
                            retries--;

                            if (retries == 0) {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                }

                // Runs only after the loop breaks on success, because every failure path throws.
                if (transactional) {
                    connection.commit();
                }

            } catch (SQLException e) {
                rollbackConnection(connection);
                throw e;
            } catch (RuntimeException e) {
                rollbackConnection(connection);
                throw e;
            } catch (Exception e) {
                SQLException sqlEx = new SQLException();
                sqlEx.initCause(e);

                throw sqlEx;
            } finally {
                closeConnection(connection);
            }
        } catch (Throwable thrown) {
            // rethrows SQLException without declaring it
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing a
     * checked exception. The method always throws; its return type only lets callers write "throw
     * sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Close failures are printed rather than thrown, so they cannot replace the exception that is
     * already propagating.
     */
    private void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rollback errors are swallowed so the original failure is the one rethrown.
     */
    private void rollbackConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException ex) {
        }
    }

    /**
     * The answer comes back through a one-element array filled in by TableExistsCheck. Null schema
     * or table names are passed through as null.
     */
    protected boolean tableExists(String schema, String tableName) {
        final boolean[] result = new boolean[1];

        // uppercase
        final String sc = schema == null ? null : schema.toUpperCase();
        // For example, "selroriaBase" and "StorageVersion" are looked up as "SELRORIABASE" and
        // "STORAGEVERSION", matching databases that store unquoted names in uppercase.
        final String tn = tableName == null ? null : tableName.toUpperCase();
        execute(new TableExistsCheck(this, sc, tn, result));
        return result[0];
    }

    protected boolean columnExists(String schema, String tableName, String columnName) {
        final boolean[] result = new boolean[1];

        // uppercase
        final String sch = schema == null ? null : schema.toUpperCase();
        final String tn = tableName == null ? null : tableName.toUpperCase();
        final String cn = columnName == null ? null : columnName.toUpperCase();

        // Runs without a transaction, because ColumnExistsCheck.needsTransaction returns false.
        execute(new ColumnExistsCheck(this, sch, tn, cn, result));

        return result[0];
    }

    /**
     * Records the version only when the name has none yet, that is when getStoredVersion returns
     * -1; an existing version is never changed here. If no version table is available, nothing
     * happens, and a StorageException is printed rather than thrown.
     */
    protected void ensureStorageVersion(String storageName, int version) {
        try {
            StorageVersionTable versionTable = StorageFacade.getVersionStorage();
            if (versionTable != null) {
                if (versionTable.getStoredVersion(storageName) == -1) {
                    versionTable.saveVersion(storageName, version);
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

}
