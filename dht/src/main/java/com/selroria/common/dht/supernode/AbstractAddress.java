/*
 * Holds the state shared by every address strategy: the configured host string, the resolved
 * InetAddress, a base port with its port range and preferred port, and a name set to the runtime
 * class's simple name. The constructors chain to the no-argument one, so the name is always set
 * first; subclasses fill in address and hostAddress when they check availability.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.addressing.ExternalStrategy;
import com.selroria.common.nio.logging.NetLogger;

import java.net.InetAddress;

/**
 * Base class of the addresses that may serve as external address. Subclasses
 * decide how the address is obtained and whether it can be used.
 */
public abstract class AbstractAddress extends NetLogger implements ExternalStrategy {
    static final int DEFAULT_PORT = 10000;
    protected int port;
    protected String hostAddress;
    /**
     * Stays null until a subclass resolves or detects an address, and getInetAddress returns
     * whatever is held at that moment.
     */
    protected InetAddress address = null;
    protected int preferredPort;
    protected int portRange;
    protected String name;

    public AbstractAddress() {
        this.setName(getClass().getSimpleName());
    }

    public AbstractAddress(int port, int portRange, int preferredPort) {
        this();
        this.port = port;
        this.portRange = portRange;
        this.preferredPort = preferredPort;
    }

    public AbstractAddress(String hostAddress, int port, int portRange, int preferredPort) {
        this(port, portRange, preferredPort);
        this.hostAddress = hostAddress;
    }

    public InetAddress getInetAddress() {
        return this.address;
    }

    public String getName() {
        return this.name;
    }

    private void setName(String name) {
        this.name = name;
    }
}
