// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

import java.net.InetSocketAddress;

/**
 * Text form of DHT network addresses: "host:port".
 */
public final class a {

    /**
     * The shared instance, through which callers may reach the helpers as well.
     */
    public static final a a = new a();

    private a() {
    }

    /**
     * @return the "host:port" text of the address
     */
    public static String a(d_2 address) {
        return address.getHostAddress() + ":" + address.getPort();
    }

    /**
     * @param hostAndPort "host:port"
     * @return the network address, resolved if the host resolves
     */
    public static d_2 g(String hostAndPort) {
        InetSocketAddress parsed = bp(hostAndPort);
        return new ow.a.c.a(parsed.getHostString(), parsed.getPort());
    }

    /**
     * Splits "host:port" at its last colon without resolving the host.
     *
     * @throws IllegalArgumentException if there is no port
     */
    public static InetSocketAddress bp(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("No port in address: " + hostAndPort);
        }
        return InetSocketAddress.createUnresolved(hostAndPort.substring(0, colon),
                Integer.parseInt(hostAndPort.substring(colon + 1).trim()));
    }
}
