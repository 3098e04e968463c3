/*
 * Base for migrations that record a storage's schema version in a StorageVersionTable. The caller
 * calls initialize, which sets the table and connection URL and then runs the subclass's
 * configure, and then calls migrate. migrate compares the stored version with getVersion and, when
 * shouldMigrate agrees, saves or raises the recorded version. Migrations sort by ascending order
 * through compareTo.
 */
package com.selroria.common.storage.jdbc.version;

import com.selroria.common.storage.Migration;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class VersionedMigration extends JdbcStorage implements Migration {
    private static final Logger logger = Logger.getLogger(VersionedMigration.class);

    protected StorageVersionTable versionTable;

    protected int order;
    protected int priority;

    protected int version;
    protected String label;
    protected String storageName;

    @Override
    public String getLabel() {
        return label;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Sets the value that getVersion returns and that migrate compares with the stored version.
     */
    protected void setVersionNumber(int versionNumber) {
        version = versionNumber;
    }

    protected void setVersion(int version) {
    }

    public void setStorage(StorageVersionTable versionTable) {
        this.versionTable = versionTable;

    }

    protected void setLabel(String label) {
        this.label = label;
    }

    /**
     * Subtraction gives ascending order: for example, order 1 compared with order 5 gives -4, so 1
     * sorts first.
     */
    public int compareOrder(Migration o) {
        return this.order - o.getOrder();
    }

    abstract protected void configure();

    abstract protected boolean shouldMigrate();

    public void initialize(StorageVersionTable versionTable, String connectionUrl) {
        this.versionTable = versionTable;
        this.setConnectionUrl(connectionUrl);
        // Runs last, so subclasses already have the table and URL when they set their version,
        // label and storage name.
        configure();
    }

    public void migrate() {
        try {
            if (false) {
                // the version table rethrows SQLException without declaring it
                throw (SQLException) null;
            }
            int storedVersion = versionTable.getStoredVersion(getStorageName());

            // -1 comes both from a missing row and from a failed read in getStoredVersion; in
            // either case the current version is saved, which falls back to an update if the
            // insert fails.
            if (storedVersion == -1) {
                logger.info("No storage version found for " + getStorageName()
                        + ", schema will be created later.");

                if (shouldMigrate()) {
                    versionTable.saveVersion(getStorageName(), getVersion());
                }
            } else {
                // A stored version equal to or higher than getVersion leaves the table unchanged;
                // for example, stored 2 with version 3 updates the row to 3 if shouldMigrate
                // returns true.
                if (storedVersion < getVersion()) {
                    if (shouldMigrate()) {
                        versionTable.updateVersion(getStorageName(), getVersion());
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error migating " + getStorageName() + " to version " + getVersion(), e);
        }
    }

    protected String getStorageName() {
        return storageName;
    }

    protected void setStorageName(String aStorageName) {
        this.storageName = aStorageName;
    }

    /**
     * Casts to Migration, so comparing with any other type throws ClassCastException.
     */
    public int compareTo(Object o) {
        return this.compareOrder((Migration) o);
    }
}
