/*
 * Drives VersionedMigration through a test step against a shared Derby version table. Every step
 * uses the storage name "s3", so each migrate call sees the version left by the one before it, and
 * the statements in the test only hold in this order. The test checks that a step raises the
 * stored version only when its number is higher and shouldMigrate returns true, and that steps no
 * higher than the stored version are never asked.
 */
package com.selroria.common.storage.jdbc.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selroria.common.storage.manager.StorageFacade;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** migrate records or raises the stored version only when shouldMigrate agrees. */
public class VersionedMigrationTest {
    /**
     * With create=true, the first connection makes the database.
     */
    private static final String URL = "jdbc:derby:migrations;create=true";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every step and by the assertions, so each step writes to the same table the test
     * reads.
     */
    private static StorageVersionTable table;

    @BeforeClass
    public static void startDerby() throws Exception {
        StorageFacade.loadDriver(tmp.getRoot().getPath());
        table = new StorageVersionTable(URL);
        table.ensureTable();
    }

    static class Step extends VersionedMigration {
        private final int stepVersion;
        private final boolean agree;
        /**
         * Set by shouldMigrate, so a test can tell whether a step was asked at all.
         */
        boolean asked;

        Step(int version, boolean agree) {
            this.stepVersion = version;
            this.agree = agree;
            // Each step is initialised with the shared table and URL in its constructor, before
            // migrate is called.
            initialize(table, URL);
        }

        protected void configure() {
            setStorageName("s3");
            setVersionNumber(stepVersion);
        }

        protected boolean shouldMigrate() {
            asked = true;
            return agree;
        }
    }

    @Test
    public void storedVersionFollowsOnlyAgreeingNewerSteps() {
        // With nothing stored for "s3", a step whose shouldMigrate returns false leaves it
        // unrecorded.
        new Step(1, false).migrate();
        assertEquals("a refused first step records nothing", -1, table.getStoredVersion("s3"));

        new Step(1, true).migrate();
        assertEquals(1, table.getStoredVersion("s3"));

        // Versions may be skipped: 3 follows 1 directly.
        new Step(3, true).migrate();
        assertEquals(3, table.getStoredVersion("s3"));

        new Step(4, false).migrate();
        assertEquals("a refused step leaves the version", 3, table.getStoredVersion("s3"));

        // The stored 3 is higher than 2, so migrate returns without calling shouldMigrate.
        Step older = new Step(2, true);
        older.migrate();
        assertFalse("an older step is not even asked", older.asked);
        assertEquals(3, table.getStoredVersion("s3"));

        // A step equal to the stored version is skipped as well.
        Step same = new Step(3, true);
        same.migrate();
        assertFalse(same.asked);
    }
}
