// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing;

/**
 * A routing-algorithm provider, looked up by name through {@link j}.
 */
public interface g {

    String getName();

    /**
     * @return the default configuration of the algorithm
     */
    c oF();
}
