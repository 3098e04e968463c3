package com.selroria.example;

import com.selroria.common.storage.manager.DefaultStorageManager;
import com.selroria.common.storage.manager.StorageFacade;

import java.nio.file.Files;

/**
 * The library's example: plays the library's caller. Usage: Example [derbyHome]
 */
public class Example {
    public static final String JDBC_URL = "jdbc:derby:DB;create=true";

    public static void main(String[] args) throws Exception {
        String derbyHome = args.length > 0 ? args[0] : Files.createTempDirectory("selroria-example").toString();
        storage(derbyHome);
    }

    /** The storage plug-in: a storage declared in plugin.xml, loaded through the facade. */
    static void storage(String derbyHome) throws Exception {
        EclipseHost.start();
        new DefaultStorageManager(derbyHome, JDBC_URL);
        NotesStorage notes = (NotesStorage) StorageFacade.getStorage("notes");
        System.out.println("storage: notes at version " + StorageFacade.getVersionStorage().getStoredVersion("notes"));
        notes.add("note-" + System.currentTimeMillis(), "hello from the example", "example");
        notes.store();
        notes.reload();
        for (Note note : notes.getNotes()) {
            System.out.println("storage: " + note);
        }
        StorageFacade.shutdownDatabase();
    }
}
