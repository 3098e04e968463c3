// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a.c;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import ow.a.d_2;

/**
 * An IP address and port as a DHT network address.
 */
public class a implements d_2 {
    private static final long serialVersionUID = 1L;

    private final InetSocketAddress socketAddress;

    public a(InetAddress address, int port) {
        this(new InetSocketAddress(address, port));
    }

    /**
     * The host is resolved now; a name that does not resolve leaves the address unresolved.
     */
    public a(String host, int port) {
        this(new InetSocketAddress(host, port));
    }

    /**
     * @param hostAndPort "host:port"
     */
    public a(String hostAndPort) throws UnknownHostException {
        this(resolve(hostAndPort));
    }

    /**
     * The wildcard address at the given port.
     */
    public a(int port) {
        this(new InetSocketAddress(port));
    }

    private a(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    private static InetSocketAddress resolve(String hostAndPort) throws UnknownHostException {
        InetSocketAddress parsed = ow.a.a.bp(hostAndPort);
        return new InetSocketAddress(InetAddress.getByName(parsed.getHostString()), parsed.getPort());
    }

    public InetAddress getInetAddress() {
        return socketAddress.getAddress();
    }

    public String getHostAddress() {
        InetAddress address = socketAddress.getAddress();
        return address != null ? address.getHostAddress() : socketAddress.getHostString();
    }

    public int getPort() {
        return socketAddress.getPort();
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public InetSocketAddress lV() {
        return socketAddress;
    }

    public boolean equals(Object obj) {
        return obj instanceof a && socketAddress.equals(((a) obj).socketAddress);
    }

    public int hashCode() {
        return socketAddress.hashCode();
    }

    public String toString() {
        return ow.a.a.a(this);
    }
}
