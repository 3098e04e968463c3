/*
 * Starts the host and one DefaultStorageManager for the class, then loads the "notes" storage
 * through StorageFacade. The first load is made to fail and the second to succeed. The tests check
 * that the storage's migrations have run, that the rows already present are read in, and that
 * later requests return the same instance. Unknown names and a second manager are expected to
 * throw StorageException.
 */
package com.selroria.common.storage.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.jdbc.version.StorageVersionTable;
import com.selroria.example.EclipseHost;
import com.selroria.example.Note;
import com.selroria.example.NotesStorage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Storages declared in plug-ins' plugin.xml load lazily through StorageFacade.getStorage. */
public class StorageRegistryTest {
    /**
     * The same URL is used for direct JDBC access, so the test sees the manager's database.
     */
    private static final String URL = "jdbc:derby:DB;create=true";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHostAndManager() throws Exception {
        // The host is started before the manager is built.
        EclipseHost.start();
        // This is the only manager for the class; aSecondManagerIsRefused relies on it still being
        // in place.
        new DefaultStorageManager(tmp.getRoot().getPath(), URL);
    }

    @Test
    public void declaredStorageLoadsOnFirstRequestAfterItsMigratorsInOrder() throws Exception {
        // Version -1 shows that no "notes" migration has run before the first request.
        StorageVersionTable versions = StorageFacade.getVersionStorage();
        assertEquals("nothing loaded before the first request", -1, versions.getStoredVersion("notes"));

        // a row that is there before loading, in a table without the text column: reload fails
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            // The table is made before loading, so version 1 finds it and keeps it without a text
            // column.
            s.execute("create table selroriaBase.notes (id VARCHAR(64))");
            s.execute("insert into selroriaBase.notes values ('n1')");
        }
        try {
            // Loading runs the migrations and then reads id, text and author; with no text column
            // the read fails and getStorage throws.
            StorageFacade.getStorage("notes");
            fail("reload read a table without its text column");
        } catch (Exception expected) {
            // the next request loads the storage again
        }
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute("alter table selroriaBase.notes add column text VARCHAR(1024)");
            // Once the column exists and the row has a known text, the next load can read it.
            s.execute("update selroriaBase.notes set text = 'before loading'");
        }

        // The failed load left nothing cached, so this request loads the storage again and now
        // succeeds.
        NotesStorage notes = (NotesStorage) StorageFacade.getStorage("notes");

        // plugin.xml names the author migrator (order 2) first: it can only succeed after order 1
        assertEquals(2, versions.getStoredVersion("notes"));
        List<String> texts = new ArrayList<String>();
        for (Note note : notes.getNotes()) {
            texts.add(note.getText());
        }
        // Only the row made before loading, with its updated text, is in memory.
        assertEquals(List.of("before loading"), texts);
        // A later request returns the loaded instance instead of loading again.
        assertSame(notes, StorageFacade.getStorage("notes"));
    }

    @Test
    public void unknownNameIsAStorageException() {
        try {
            StorageFacade.getStorage("no-such-storage");
            fail();
        } catch (StorageException expected) {
            // The refusal carries a message, so the caller can see why it failed.
            assertFalse(expected.getMessage().isEmpty());
        }
    }

    @Test(expected = StorageException.class)
    public void aSecondManagerIsRefused() {
        // The manager from startHostAndManager is still live, so building another, even with the
        // same arguments, throws.
        new DefaultStorageManager(tmp.getRoot().getPath(), URL);
    }
}
