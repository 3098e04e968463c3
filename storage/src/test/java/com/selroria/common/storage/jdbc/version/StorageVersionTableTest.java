/*
 * Runs the version table against a Derby database. It checks that versions are saved, read,
 * updated and removed per storage name, and that a database where the table was never made reads
 * as no version.
 */
package com.selroria.common.storage.jdbc.version;

import static org.junit.Assert.assertEquals;

import com.selroria.common.storage.manager.StorageFacade;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The version table on a real Derby database. */
public class StorageVersionTableTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startDerby() {
        // The driver is loaded once for the class, with the temporary folder's path.
        StorageFacade.loadDriver(tmp.getRoot().getPath());
    }

    @Test
    public void versionsAreSavedReadUpdatedAndRemoved() throws Exception {
        StorageVersionTable table = new StorageVersionTable("jdbc:derby:versions;create=true");
        table.ensureTable();
        // A second call must not fail when the table already exists.
        table.ensureTable();

        table.saveVersion("a", 3);
        table.saveVersion("b", 7);
        assertEquals(3, table.getStoredVersion("a"));
        assertEquals(7, table.getStoredVersion("b"));

        // Only the row named "a" changes; "b" keeps 7.
        table.updateVersion("a", 4);
        assertEquals(4, table.getStoredVersion("a"));
        assertEquals(7, table.getStoredVersion("b"));

        table.remove("a");
        // -1 is what a name with no row reads as.
        assertEquals(-1, table.getStoredVersion("a"));
        assertEquals(7, table.getStoredVersion("b"));
    }

    @Test
    public void unreadableTableReadsAsNoVersion() {
        // ensureTable is never called here, so the read fails and must report -1 instead of
        // throwing.
        StorageVersionTable table = new StorageVersionTable("jdbc:derby:empty;create=true");
        assertEquals(-1, table.getStoredVersion("a"));
    }
}
