/*
 * Picks a free port on the resolved address by opening a ServerSocket on it and closing it at
 * once. getPort tries the preferred port first, then up to ten random even offsets above the base
 * port within the range, and caches the first free port found. The checker it hands out verifies
 * that the address is still on a local interface.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;

import org.apache.log4j.Level;

/**
 * an abstract address that looks for an unused port on its address by briefly
 * opening a server socket on it.
 */
public abstract class PortAllocatingAddress extends AbstractAddress {
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Hides AbstractAddress.port: getPort caches its result here, while super.port keeps the base
     * port given to the constructor; a value above zero makes later calls return at once.
     */
    protected int port = 0;

    public PortAllocatingAddress(int port, int portRange, int preferredPort) {
        super(port, portRange, preferredPort);
    }

    public PortAllocatingAddress(String hostAddress, int port, int portRange, int preferredPort) {
        super(hostAddress, port, portRange, preferredPort);
    }

    public boolean isReachable() {
        return false;
    }

    public int getPort() {
        // Without a resolved address no socket can be tried, so 0 is returned and nothing is
        // cached.
        if (address == null) return 0;
        if (port > 0) return port;

        if (!isPortFree(preferredPort)) {
            getLogger().info("Port " + preferredPort + " is already in use for " + address.getHostAddress() + ". Try random ports.");
            for (int i = 0; i < 10; i++) {
                float rand = random.nextFloat();
                // Example: base 10000, range 100 and rand 0.37 give offset 37, rounded down to 36
                // by the shifts, so port 10036 is tried; with range 1 the offset is always 0.
                int offset = (int) (rand * portRange);
                offset >>= 1;
                offset <<= 1;   // only even port tried
                int gamblePort = super.port + offset;
                if (isPortFree(gamblePort)) {
                    this.port = gamblePort;
                    break;
                } else {
                    getLogger().info("Port " + gamblePort + " is already in use for " + address.getHostAddress() + ". Re-try.");
                }
            }
        } else {
            port = preferredPort;
        }
        // If all ten tries fail, port stays 0, so the next getPort call searches again.
        if (port > 0) {
            getLogger().info("Found unused port " + port + " for " + address.getHostAddress() + ".");
        }

        return port;
    }

    private boolean isPortFree(final int port) {
        boolean allFree = true;

        ServerSocket server = null;
        try {
            // Backlog 1 on the chosen address; any IOException, such as the port being in use,
            // counts as not free.
            server = new ServerSocket(port, 1, address);
        } catch (IOException e) {
            log(Level.DEBUG, "Unable to open server port " + port, e);
            allFree = false;
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }


        return allFree;
    }

    public Cleanup getRemovalTask() {
        return null;
    }

    public AddressChecker getAddressChecker() {
        return new LocalInterfaceChecker(address, getLogger());
    }
}
