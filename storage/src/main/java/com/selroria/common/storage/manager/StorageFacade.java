/*
 * Holds static, process-wide state for one embedded Derby database and one storage manager.
 * loadDriver points Derby at its home directory and loads the embedded driver, and connect probes
 * a JDBC URL and records it. executeUpdate later opens a fresh connection to that recorded URL for
 * each statement. DefaultStorageManager registers itself once through setManager, and getStorage
 * and getVersionStorage then delegate to it. Until then, they throw StorageException.
 */
package com.selroria.common.storage.manager;

import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.StorageHandler;
import com.selroria.common.storage.StorageManager;
import com.selroria.common.storage.jdbc.version.StorageVersionTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static facade to obtain access to a storage.
 */

public class StorageFacade {
	private static final String DERBY_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";

	private static boolean connected = false;

	private static String connectedUrl = null;
    
    /**
	 * Force the loading of the database driver
	 */
	public static void loadDriver(String derbyHome) {
		// Set before the driver class is loaded, so the engine it boots sees this home directory.
		System.setProperty("derby.system.home", derbyHome);
		
		try {
			Class.forName(DERBY_DRIVER_CLASS).newInstance();
		} catch (InstantiationException e) {
			throw new StorageException("Error connecting to database", e);
		} catch (IllegalAccessException e) {
			throw new StorageException("Error connecting to database", e);
		} catch (ClassNotFoundException e) {
			throw new StorageException("Error connecting to database", e);
		}
	}

	public static void shutdownDatabase() {
		// Cleared before the attempt, so isConnected() reports false even if the shutdown throws.
		connected = false;
		
		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException e) {
			// Derby reports a successful engine shutdown by throwing SQLState XJ015.
			if (!"XJ015".equals(e.getSQLState())) {
				throw new StorageException("Error shutting down database", e);
			}
		}
	}
	
	public static void connect(String jdbcUrl) {
		// Cleared first so that any failure below leaves isConnected() false, while connectedUrl
		// keeps its previous value.
		connected = false;
		Connection conn = null;
		
		try {
			conn = DriverManager.getConnection(jdbcUrl);
			if (conn != null) {
				// The connection only proves the URL works and is closed at once.
				conn.close();
				connectedUrl = jdbcUrl;
				connected = true;
			} else {
				throw new StorageException("Error connecting to database: Null connection.");
			}
		} catch (SQLException e) {
			throw new StorageException("Error connecting to database", e);
		}
	}
	
	public static boolean isConnected() {
		return connected;
	}
	
	public static void executeUpdate(String tableName, String sql) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		
		try {
			// Opens the URL that connect() last succeeded with; tableName is never used.
			con = DriverManager.getConnection(connectedUrl);
			stmt = con.createStatement();
			stmt.executeUpdate(sql);
			
		} finally {
			// Close errors are swallowed so that an SQLException from executeUpdate is the one
			// that reaches the caller.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/** singleton instance. */
	private static volatile StorageManager storageManager = null;

	/**
     * Sets the manager. Will be called by the default Storage Manager. Shall
     * not be called twice.
     * 
     * @param manager - the storage manager
     */
    static void setManager(StorageManager manager) {
    	// A second call throws, so constructing a second DefaultStorageManager in the same class
    	// loader fails.
    	if (storageManager != null) {
    		throw new StorageException("Storage manager is already set");
    	} else {
    		storageManager = manager;
    	}
    }

	private static StorageManager getManager() {
		if (storageManager != null) {
			return storageManager;
		} else {
			throw new StorageException("Null storage manager");
		}
	}

	public static StorageHandler getStorage(String name) {
		return getManager().getHandler(name);
	}
	
	public static StorageVersionTable getVersionStorage() {
		return getManager().getVersionTable();
	}
	
	public static StorageException createException(String message, SQLException e) {
		return new StorageException(message, e);
	}
}
