// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.b;

/**
 * A directory provider, looked up by name through {@link b}: opens and drops directories.
 */
public interface c {

    String getName();

    /**
     * @return the single-value directory of that name
     */
    a a(Class keyType, Class valueType, String workingDirectory, String name);

    /**
     * @return the multi-value directory of that name
     */
    d b(Class keyType, Class valueType, String workingDirectory, String name);

    /**
     * Drops the directory of that name.
     */
    void m(String workingDirectory, String name);
}
