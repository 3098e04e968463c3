package com.selroria.common.storage.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.storage.StorageException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The facade's driver loading, connect, executeUpdate and shutdown. */
public class StorageFacadeTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void connectUpdateAndShutDown() throws Exception {
        StorageFacade.loadDriver(tmp.getRoot().getPath());
        // create=true makes BarDB on this first connect.
        StorageFacade.connect("jdbc:derby:BarDB;create=true");
        assertTrue(StorageFacade.isConnected());

        StorageFacade.executeUpdate("facade", "create table facade (a INTEGER)");
        StorageFacade.executeUpdate("facade", "insert into facade values (42)");
        // the update lands in the connected database; no other is created
        assertFalse(new File(tmp.getRoot(), "DB").exists());
        try (Connection c = DriverManager.getConnection("jdbc:derby:BarDB");
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select a from facade")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }

        // Stops the whole engine, so the next connect needs loadDriver again.
        StorageFacade.shutdownDatabase();
        assertFalse(StorageFacade.isConnected());

        // after a shutdown, the driver is loaded again and the data is still there
        StorageFacade.loadDriver(tmp.getRoot().getPath());
        StorageFacade.connect("jdbc:derby:BarDB");
        assertTrue(StorageFacade.isConnected());

        // an unknown database is not created without create=true
        try {
            // Without create=true Derby refuses a missing database, and the flag stays false
            // because connect clears it before trying.
            StorageFacade.connect("jdbc:derby:missing");
            fail();
        } catch (StorageException expected) {
            assertFalse(StorageFacade.isConnected());
        }
    }
}
