/*
 * Creates the notes table as version 1 of the "notes" storage, with id and text columns only.
 */
package com.selroria.example;

import com.selroria.common.storage.jdbc.version.VersionedMigration;

/** Version 1 of the notes storage: the table itself. */
public class NotesTableMigration extends VersionedMigration {
    protected void configure() {
        setStorageName("notes");
        setVersionNumber(1);
        setLabel("notes table");
    }

    protected boolean shouldMigrate() {
        // An existing table is kept whatever its columns are.
        if (!tableExists(NotesJdbc.SCHEMA, NotesJdbc.TABLE)) {
            execute(NotesJdbc.statement("create table selroriaBase.notes (id VARCHAR(64), text VARCHAR(1024))"));
        }
        // The result is true even when nothing was created, so version 1 is recorded either way.
        return true;
    }
}
