/*
 * Runs an InternetGateway that is started before and stopped after each test, and drives the
 * UPnPGatewayManager singleton against it. The test maps a free port under one description, then
 * reconfigures the manager with another description and tries to map the same port again. It
 * expects an ownership exception and the first mapping to remain. The two static helpers pick the
 * LAN address and a free local port, and UPnPPortMapperTest uses them as well.
 */
package com.selroria.common.dht.supernode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.UPnPPortMappingOwnershipException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import upnpgateway.InternetGateway;

/** The gateway manager, on the stand-in gateway, does not replace a mapping of another description. */
public class UPnPGatewayManagerTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Built in the constructor, and JUnit creates a new test instance for each test, so each test
     * gets its own gateway.
     */
    private final InternetGateway gateway;

    public UPnPGatewayManagerTest() throws Exception {
        gateway = new InternetGateway();
    }

    @Before
    public void startGateway() throws Exception {
        gateway.start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** The node's LAN address: the first site-local IPv4 address on the interfaces. */
    static String lanAddress() throws Exception {
        // Interfaces and their addresses are scanned in enumeration order and the first site-local
        // IPv4 address wins, so on a host with several such addresses the result depends on that
        // order.
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // A host without a site-local IPv4 address cannot run these tests.
        throw new IllegalStateException("no site-local address");
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS choose the port. The socket closes on return, so the port is free at
        // that moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void refusesToReplaceAMappingWithAnotherDescription() throws Exception {
        UPnPGatewayManager manager = UPnPGatewayManager.getInstance();
        int port = freePort();
        // The manager is a singleton, so config sets the description for every later call until
        // the next config.
        manager.config(lanAddress(), "node-b");
        // The mapping must be created under node-b's description before the conflict can be
        // tested.
        assertTrue(manager.addPortMapping(24250, port, "TCP", true));

        manager.config(lanAddress(), "node-a");
        try {
            // Same port and protocol under another description: the call must throw instead of
            // replacing the mapping.
            manager.addPortMapping(24251, port, "TCP", true);
            fail("node-b's mapping is not node-a's to replace");
        } catch (UPnPPortMappingOwnershipException expected) {
        }
        // With node-a configured, the check is expected to be false because the mapping still
        // carries node-b's description.
        assertFalse("node-b's mapping stays", manager.checkPortMappingOwnership(port, "TCP"));
    }
}
