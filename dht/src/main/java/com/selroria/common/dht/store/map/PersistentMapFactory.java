package com.selroria.common.dht.store.map;

import java.io.File;

/**
 * Factory for persistent map directories.
 */
public class PersistentMapFactory implements ow.b.c {

    private static final String NAME = "PersistentMap";
    /**
     * The time to live is 3000, in whatever unit the directories use.
     */
    private static final int DEFAULT_TTL = 3000;

    public PersistentMapFactory() {
        super();
    }

    /**
     * Return the name of this MapFactory.
     *
     * @return the name of this MapFactory
     */
    public String getName() {
        return NAME;
    }

    /**
     * Return a newly initialized HashDirectory.
     *
     * @return a newly initialized HashDirectory
     */
    public ow.b.a a(Class hashType, Class valueType, String workingDirectory, String name) {
        // The backup name is the map name with ".old" appended.
        return new HashDirectory(hashType, valueType, workingDirectory, name, backupName(name), DEFAULT_TTL);
    }

    public ow.b.d b(Class hashType, Class valueType, String workingDirectory, String name) {
        return new HashDupDirectory(hashType, valueType, workingDirectory, name, backupName(name), DEFAULT_TTL);
    }

    public void m(String workingDirectory, String name) {
        File file = new File(workingDirectory + name);
        // The backup file is the map name with ".old" appended; for name "map" that is "map.old".
        File bak = new File(workingDirectory + backupName(name));
        // Both deletes only try; a missing file is not an error and nothing is reported.
        file.delete();
        bak.delete();
    }

    private static String backupName(String name) {
        return name + ".old";
    }
}
