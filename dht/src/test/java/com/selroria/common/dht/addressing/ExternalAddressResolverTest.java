/*
 * Each test starts one root node of the example under different address settings. It then checks
 * the pair the node advertises, whether that address accepts connections, and whether a relay
 * server is registered with the NIO service. The CA and Derby setup run before each test, and a
 * node, if one was created, is stopped after it.
 */
package com.selroria.common.dht.addressing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.DHTBootException;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.relay.server.RelayServer;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import ow.id.IDAddressPair;

/**
 * Without UPnP: the address a root node of the example advertises, as its resolver finds it
 * (a configured bind address and a free port, an auto-detected one, a configured external address,
 * the interface address when public), the node's supernode role that the flags give it, and the
 * end when no strategy gives an address.
 */
public class ExternalAddressResolverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private DhtNode node;

    @Before
    public void trustTheDemoCa() throws Exception {
        System.setProperty("derby.system.home", tmp.getRoot().getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
    }

    @After
    public void stopNode() {
        if (node != null) {
            node.stop();
        }
    }

    /**
     * True when any registered NIO service is a relay server, which the tests read as the node
     * relaying for others.
     */
    private static boolean relaysForOthers() {
        return NioService.getInstance().getServices().stream().anyMatch(s -> s instanceof RelayServer);
    }

    @Test
    public void aTakenPreferredPortGivesTheBindAddressAFreeOneAndThePublicInterfaceIsAdvertised() throws Exception {
        // Holds port 24250 on the bind host only while the node starts, so the node must pick
        // another port; try-with-resources frees it afterwards.
        try (ServerSocket taken = new ServerSocket(24250, 1, InetAddress.getByName(ExampleConfig.BIND_HOST))) {
            node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null));
            node.start(() -> false);
        }

        IDAddressPair pair = node.getLocalAddressPair();
        assertEquals(ExampleConfig.BIND_HOST, pair.getHostAddress());
        assertNotEquals(24250, pair.getPort());
        // For example, with 24250 taken, 24252 passes, while an odd port or one at or above 24750
        // fails.
        assertTrue("an even port in [24250, 24750): " + pair.getPort(),
                pair.getPort() > 24250 && pair.getPort() < 24750 && pair.getPort() % 2 == 0);
        // Connecting and closing proves that something listens at the advertised host and port.
        new Socket(pair.getHostAddress(), pair.getPort()).close();
        assertTrue("a public node is not firewalled: it relays for others", relaysForOthers());
    }

    @Test
    public void withoutABindAddressTheDetectedOneListensBehindTheConfiguredExternalAddress() throws Exception {
        // A null local address leaves the bind address to detection, while the hint supplies the
        // address to advertise.
        node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null) {
            public String getLocalAddress() {
                return null;
            }

            public String getExternalAddressHint() {
                return ExampleConfig.BIND_HOST;
            }
        });
        node.start(() -> false);

        IDAddressPair pair = node.getLocalAddressPair();
        assertEquals(ExampleConfig.BIND_HOST, pair.getHostAddress());
        // the address of the namespace's route: its private one
        new Socket("10.77.0.2", pair.getPort()).close();
        assertTrue(relaysForOthers());
    }

    @Test
    public void aPrivateAddressWithNoGatewayToMapItEndsInDHTBootException() {
        node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null) {
            public String getLocalAddress() {
                return "10.77.0.2";
            }

            public boolean getBindHost() {
                return true;
            }
        });
        // start must throw. The ready check and the relay check then show that the failed start
        // left neither a ready node nor a relay server behind.
        try {
            node.start(() -> false);
            fail("advertised a private address");
        } catch (DHTBootException expected) {
            assertFalse(node.isReady());
            assertFalse("its close actions ran", relaysForOthers());
        }
    }
}
