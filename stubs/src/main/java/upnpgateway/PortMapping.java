// Stand-in for a UPnP Internet gateway device (a home router's IGD), a device that can't be had
// here: one port mapping of the stand-in gateway, forwarding like the router's NAT.
package upnpgateway;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * One TCP port mapping: the AddPortMapping arguments it was made with, and, when enabled, a
 * listener on the gateway's external address and port that forwards each connection to the
 * internal client's port.
 */
class PortMapping {

    final Map<String, String> arguments;
    private ServerSocket listener;

    PortMapping(Map<String, String> arguments, String externalAddress) throws IOException {
        this.arguments = arguments;
        String enabled = arguments.get("NewEnabled");
        if (enabled.equals("1") || enabled.equals("true")) {
            listener = new ServerSocket();
            listener.setReuseAddress(true);
            // Ignores NewProtocol and NewLeaseDuration: always TCP, never expiring, unlike a real
            // gateway, which honours UDP and drops a mapping when its nonzero lease ends.
            listener.bind(new InetSocketAddress(externalAddress, Integer.parseInt(arguments.get("NewExternalPort"))));
            daemon(this::accept);
        }
    }

    /** Stops forwarding new connections; open ones run until either side ends them. */
    void close() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void accept() {
        while (true) {
            Socket outside;
            try {
                outside = listener.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> forward(outside));
        }
    }

    private void forward(Socket outside) {
        try (outside; Socket inside = new Socket(arguments.get("NewInternalClient"),
                Integer.parseInt(arguments.get("NewInternalPort")))) {
            Thread back = daemon(() -> copy(inside, outside));
            copy(outside, inside);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the internal client refused, or the connection ended: the outside socket is closed
        }
    }

    /** Copies one direction until its end, which is passed on; a failure ends both directions. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "upnpgateway forward");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
