package com.selroria.common.dht.store.map;

/**
 * Factory for volatile in-memory map directories.
 */
public class VolatileMapFactory implements ow.b.c {

    private static final String NAME = "SelroriaVolatileMap";
    protected static final int DEFAULT_TTL = 3000;
    protected static final String MAP_FILE_NAME = "map";
    protected static final String MAP_BACKUP_FILE_NAME = MAP_FILE_NAME + ".old";

    public VolatileMapFactory() {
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
        // No backup name and a time to live of -1, since nothing is kept on disk.
        return new HashDirectory(hashType, valueType, workingDirectory, name, null, -1);
    }

    public ow.b.d b(Class hashType, Class valueType, String workingDirectory, String name) {
        return new HashDupDirectory(hashType, valueType, workingDirectory, name, null, -1);
    }

    /**
     * Nothing is stored on disk, so there is nothing to delete.
     */
    public void m(String workingDirectory, String name) {
    }
}
