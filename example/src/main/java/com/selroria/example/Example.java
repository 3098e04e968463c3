/*
 * Dispatches on the first argument. The word node hands the remaining arguments to
 * ExampleNode.main, the three demo words each run their demo, and anything else runs the storage
 * example after dropping an optional leading storage word. The storage path takes the Derby home
 * from the next argument or from a new temp directory. It then starts the registry host, adds a
 * note, stores it, reloads it, prints the notes and shuts the database down.
 */
package com.selroria.example;

import com.selroria.common.storage.manager.DefaultStorageManager;
import com.selroria.common.storage.manager.StorageFacade;

import java.nio.file.Files;
import java.util.Arrays;

/**
 * The library's example: plays the library's caller. Usage: Example [storage] [derbyHome], or
 * Example node ... (see {@link ExampleNode}), or Example nodes-demo, or Example relay-demo, or
 * Example upnp-demo.
 */
public class Example {
    public static final String JDBC_URL = "jdbc:derby:DB;create=true";

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("node")) {
            // Drops the word node so that ExampleNode sees only its own arguments.
            ExampleNode.main(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        if (args.length > 0 && args[0].equals("nodes-demo")) {
            ExampleNode.demo();
            return;
        }
        if (args.length > 0 && args[0].equals("relay-demo")) {
            ExampleNode.relayDemo();
            return;
        }
        if (args.length > 0 && args[0].equals("upnp-demo")) {
            ExampleNode.upnpDemo();
            return;
        }
        if (args.length > 0 && args[0].equals("storage")) {
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        // With no argument, a fresh temp directory is used, so each such run starts with an empty
        // database.
        String derbyHome = args.length > 0 ? args[0] : Files.createTempDirectory("selroria-example").toString();
        storage(derbyHome);
    }

    /** The storage plug-in: a storage declared in plugin.xml, loaded through the facade. */
    static void storage(String derbyHome) throws Exception {
        // Runs before the storage manager is created, so the default registry holding the
        // plugin.xml declarations is already installed.
        EclipseHost.start();
        new DefaultStorageManager(derbyHome, JDBC_URL);
        NotesStorage notes = (NotesStorage) StorageFacade.getStorage("notes");
        System.out.println("storage: notes at version " + StorageFacade.getVersionStorage().getStoredVersion("notes"));
        // The key includes the current time, so repeated runs on the same Derby home add new
        // notes.
        notes.add("note-" + System.currentTimeMillis(), "hello from the example", "example");
        notes.store();
        // The notes printed next are those present after reload, following the store.
        notes.reload();
        for (Note note : notes.getNotes()) {
            System.out.println("storage: " + note);
        }
        // Shuts the database down once the notes have been printed.
        StorageFacade.shutdownDatabase();
    }
}
