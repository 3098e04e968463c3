// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The network address a DHT node is reached at.
 */
public interface d_2 extends Serializable {

    InetAddress getInetAddress();

    String getHostAddress();

    int getPort();

    InetSocketAddress getSocketAddress();
}
