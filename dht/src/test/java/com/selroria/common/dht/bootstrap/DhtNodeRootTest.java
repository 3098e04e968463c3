/*
 * Starts a root node in this JVM against a Derby home in a temporary folder and checks what start
 * sets up and what stop tears down. After start, the DHT values table exists, the local address
 * pair carries the hashed node id, the bind host and a signature AddressValidator accepts, the
 * port accepts TCP connections, and NioService has peer handlers and services. After stop, both
 * registries are empty and the port stops accepting. The second test issues a certificate whose
 * subject has further names after the common name and expects the node id to come from that common
 * name.
 */
package com.selroria.common.dht.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.TestCertificates;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioService;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;

import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import ow.id.IDAddressPair;

/** A root node starts (Derby, address, signed pair, listener) and stops with its close actions. */
public class DhtNodeRootTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void rootNodeStartsSignedAndListeningAndStopsWithItsCloseActions() throws Exception {
        System.setProperty("derby.system.home", tmp.getRoot().getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        DhtNode node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null));

        node.start(() -> false);

        assertTrue(node.isReady());
        try (Connection c = DriverManager.getConnection(Example.JDBC_URL);
                ResultSet table = c.getMetaData().getTables(null, "SELRORIABASE", "DHTVALUES", null)) {
            assertTrue("the DHT values table is in the installed database", table.next());
        }
        IDAddressPair pair = node.getLocalAddressPair();
        assertEquals(UnifiedID.hashOf("node-a"), pair.getID());
        assertEquals(ExampleConfig.BIND_HOST, pair.getHostAddress());
        AddressValidator.validate(pair);
        // Connecting and closing at once proves the listener accepts connections; a refused
        // connection here fails the test.
        new Socket(pair.getHostAddress(), pair.getPort()).close();
        assertFalse(NioService.getInstance().getHandlers(MessagePolicy.PEER).isEmpty());
        assertFalse(NioService.getInstance().getServices().isEmpty());

        node.stop();

        assertFalse(node.isReady());
        assertTrue(NioService.getInstance().getHandlers(MessagePolicy.PEER).isEmpty());
        assertTrue(NioService.getInstance().getServices().isEmpty());
        // a listener blocked in accept lets go of its port when its thread wakes up
        for (int i = 0;; i++) {
            try {
                new Socket(pair.getHostAddress(), pair.getPort()).close();
            } catch (ConnectException expected) {
                break;
            }
            assertTrue("the DHT still listens", i < 50);
            Thread.sleep(50);
        }
        // A second stop on a node that is already stopped is expected to return without throwing.
        node.stop();
    }

    @Test
    public void nodeIdIsTheCommonNameOfASubjectWithFurtherNames() throws Exception {
        System.setProperty("derby.system.home", tmp.getRoot().getPath());
        UnifiedID id = UnifiedID.hashOf("named");
        // Here the common name comes first and two more names follow, the reverse of the order
        // used in AddressValidatorTest.
        TestCertificates named = TestCertificates.ca("Selroria Test CA")
            .issue("CN=" + id.toIdString() + ",O=Selroria,C=DE", TestCertificates.DAY);
        byte[] certificate = named.encoded();
        DhtNode node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null) {
            public byte[] getNodeCertificate() {
                return certificate;
            }

            public byte[] getPrivateKey() {
                return named.privateKey();
            }
        });

        node.start(() -> false);
        try {
            assertEquals(id, node.getLocalAddressPair().getID());
        } finally {
            node.stop();
        }
    }
}
