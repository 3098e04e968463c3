/*
 * Runs a root node in a separate process and joins a node in this JVM to it under different
 * bootstrap setups. The class setup starts node-a, gives the local Derby a folder of its own,
 * trusts the demo CA, and reserves an address where nothing listens. The tests cover joining
 * through a BootstrapSource when the configured address is dead, skipping an entry that points at
 * the node's own host, ending in DHTBootException when no entry answers, and aborting with
 * DHTConnectionAbortException when the cancellation token turns true during the join.
 */
package com.selroria.common.dht.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.BootstrapSource;
import com.selroria.common.dht.CancellationToken;
import com.selroria.common.dht.DHTBootException;
import com.selroria.common.dht.DHTConnectionAbortException;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;
import com.selroria.example.NodeProcess;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Node-b (here) joins root node-a (the example's node in its own JVM) from its bootstrap
 * list; the error paths of joining.
 */
public class DhtNodeJoinTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static NodeProcess nodeA;

    /** An address of this namespace where nobody listens. */
    private static String nobody;

    @BeforeClass
    public static void startRootNode() throws Exception {
        nodeA = NodeProcess.start(tmp.newFolder("a").getPath(), "node-a", null);
        System.setProperty("derby.system.home", tmp.newFolder("b").getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        // Port 0 lets the operating system pick a free port, and the socket is closed right away
        // so that nothing listens on the recorded address.
        try (ServerSocket free = new ServerSocket(0)) {
            nobody = ExampleConfig.BIND_HOST + ":" + free.getLocalPort();
        }
    }

    @AfterClass
    public static void stopRootNode() throws Exception {
        nodeA.close();
    }

    @Test
    public void joinsFromTheBootstrapSourceWhenTheConfigAddressDoesNotAnswer() throws Exception {
        List<String> reported = new ArrayList<String>();
        BootstrapSource source = new BootstrapSource() {
            public Collection getBootstrapNodes() {
                return Collections.singletonList(nodeA.getAddress());
            }

            public void setReportedAddress(String address) {
                reported.add(address);
            }
        };
        // The configured address is nobody, so the join can only succeed through the source's
        // list, which names node-a.
        DhtNode nodeB = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-b", nobody) {
            public BootstrapSource getBootstrapSource() {
                return source;
            }
        });

        // The token always answers false, so this start is never cancelled.
        nodeB.start(() -> false);

        assertTrue(nodeB.isReady());
        List<UnifiedID> peersOfB = new ArrayList<UnifiedID>();
        for (IDHTPeerAddress peer : nodeB.getPeers()) {
            peersOfB.add(peer.getID());
        }
        assertEquals(Collections.singletonList(UnifiedID.hashOf("node-a")), peersOfB);
        // Node-a names node-b as its only peer, which shows the join is seen from both sides.
        assertEquals("node: peers " + UnifiedID.hashOf("node-b").toIdString(), nodeA.command("peers"));
        String ownAddress = ExampleConfig.BIND_HOST + ":" + nodeB.getLocalAddressPair().getPort();
        assertEquals("told its address at start", Collections.singletonList(ownAddress), reported);
        nodeB.stop();
        // Stopping adds a second report to the same source, after the address reported at start.
        assertEquals("then null by the DHT stopper", Arrays.asList(ownAddress, null), reported);
    }

    @Test
    public void anEntryNamingItsOwnHostIsSkipped() {
        // node-b listens on the private address and is seen at the public one, where node-a answers
        DhtNode nodeB = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-b", nodeA.getAddress()) {
            // The node binds to a private address but is told its external host is BIND_HOST,
            // where node-a listens, so its only bootstrap entry points at its own external host,
            // is skipped, and leaves nothing to join.
            public String getLocalAddress() {
                return "10.77.0.2";
            }

            public String getExternalAddressHint() {
                return ExampleConfig.BIND_HOST;
            }
        });
        try {
            nodeB.start(() -> false);
            fail("joined through its own host");
        } catch (DHTBootException expected) {
            assertFalse(nodeB.isReady());
            assertFalse("starting after the failed start", nodeB.isStarting());
        }
    }

    @Test(expected = DHTBootException.class)
    public void aListWhereNobodyAnswersEndsInDHTBootException() {
        // With a list holding only an address that never answers, start is expected to throw; the
        // 60 s rule timeout bounds the wait.
        new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-b", nobody)).start(() -> false);
    }

    @Test
    public void cancellingWhileJoiningEndsInDHTConnectionAbortException() {
        // A one-element array gives the lambda and the anonymous source a flag both can change,
        // because captured locals must be effectively final.
        boolean[] cancelled = new boolean[1];
        CancellationToken token = () -> cancelled[0];
        DhtNode nodeB = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-b", null) {
            // A non-root node with a null configured address can only join through the bootstrap
            // source.
            public boolean isRootNode() {
                return false;
            }

            public BootstrapSource getBootstrapSource() {
                return new BootstrapSource() {
                    public Collection getBootstrapNodes() {
                        // the caller cancels while the node reads its bootstrap list
                        cancelled[0] = true;
                        // The list still names a live node, so the abort comes from the token and
                        // not from an unreachable peer.
                        return Collections.singletonList(nodeA.getAddress());
                    }

                    public void setReportedAddress(String address) {
                    }
                };
            }
        });
        try {
            nodeB.start(token);
            fail("joined after the cancel");
        } catch (DHTConnectionAbortException expected) {
            assertFalse(nodeB.isReady());
        }
    }
}
