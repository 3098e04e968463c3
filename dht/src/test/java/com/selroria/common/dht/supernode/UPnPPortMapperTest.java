package com.selroria.common.dht.supernode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.UPnPPortMappingNotExistsException;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import upnpgateway.InternetGateway;

/**
 * Without messaging: the port mapper maps its preferred port on the stand-in gateway, else a
 * random one in its window, reports the gateway's external address, and its removal task unmaps.
 */
public class UPnPPortMapperTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private final InternetGateway gateway;

    public UPnPPortMapperTest() throws Exception {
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

    @Test
    public void mapsThePreferredPortElseOneInTheWindowAndRemovesItsMapping() throws Exception {
        InetAddress lan = InetAddress.getByName(UPnPGatewayManagerTest.lanAddress());
        // The preferred port is one that is free on this host.
        int preferred = UPnPGatewayManagerTest.freePort();

        // The window starts at 40000 and is 100 ports wide.
        UPnPPortMapper first = new UPnPPortMapper(lan, 24250, 40000, 100, preferred, "node-a", false);
        assertTrue(first.isAvailable());
        assertEquals(preferred, first.getPort());
        // The address it reports is the gateway's external address, not the LAN address.
        assertEquals(gateway.getExternalAddress(), first.getInetAddress().getHostAddress());

        // node-a holds the preferred port, so node-b gets one in [40000, 40100)
        UPnPPortMapper second = new UPnPPortMapper(lan, 24251, 40000, 100, preferred, "node-b", false);
        assertTrue(second.isAvailable());
        assertTrue("" + second.getPort(), second.getPort() >= 40000 && second.getPort() < 40100);

        // Closing the removal task deletes node-b's mapping.
        second.getRemovalTask().close();
        try {
            // Once the mapping is gone, the ownership check throws
            // UPnPPortMappingNotExistsException.
            UPnPGatewayManager.getInstance().checkPortMappingOwnership(second.getPort(), "TCP");
            fail("the removal task unmapped node-b's port");
        } catch (UPnPPortMappingNotExistsException expected) {
        }
    }
}
