// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

import com.selroria.common.dht.owplus.RpcClient;

/**
 * A messaging transport provider, looked up by name through {@link ow.a.d.a}.
 */
public interface j {

    String getName();

    /**
     * Sets the host or IP address the transport binds to.
     */
    void au(String host);

    /**
     * @return the transport's default configuration
     */
    b_2 fJ();

    /**
     * @return a started receiver listening on the port
     */
    RpcClient a(b_2 config, int port);

    /**
     * @return the address messages are collected at, or null
     */
    d_2 fK();

    /**
     * Sets the address messages are collected at.
     *
     * @return the previous one
     */
    d_2 c(d_2 address);

    /**
     * @return this host's address at the port
     */
    d_2 V(int port);

    /**
     * @param hostAndPort "host:port"
     */
    d_2 av(String hostAndPort);

    d_2 g(String host, int port);
}
