package com.selroria.example;

import com.selroria.common.storage.jdbc.version.VersionedMigration;

/** Version 2 of the notes storage: an author column, on the table that version 1 creates. */
public class NotesAuthorMigration extends VersionedMigration {
    protected void configure() {
        setStorageName("notes");
        setVersionNumber(2);
        setLabel("notes author");
    }

    protected boolean shouldMigrate() {
        // Checking for the column makes the step repeatable: a table that already has author is
        // left as it is. The method always returns true.
        if (!columnExists(NotesJdbc.SCHEMA, NotesJdbc.TABLE, "author")) {
            execute(NotesJdbc.statement("alter table selroriaBase.notes add column author VARCHAR(64)"));
        }
        return true;
    }
}
