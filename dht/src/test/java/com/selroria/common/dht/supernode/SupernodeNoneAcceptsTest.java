package com.selroria.common.dht.supernode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.DHTBootException;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;
import com.selroria.example.NodeProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * No supernode accepting: node-a and node-b (the example's nodes, in JVMs of their own) both
 * relay for as many nodes as they can and each refuses naming the other; node-c, firewalled
 * (here), asks each once and fails to start.
 */
public class SupernodeNoneAcceptsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void noSupernodeAcceptingEndsInDHTBootException() throws Exception {
        try (NodeProcess nodeA = NodeProcess.start(tmp.newFolder("a").getPath(), "node-a", null);
                NodeProcess nodeB = NodeProcess.start(tmp.newFolder("b").getPath(), "node-b", nodeA.getAddress())) {
            // Both supernodes are filled until they refuse, so neither accepts node-c.
            SupernodeSearchTest.fill(nodeA);
            SupernodeSearchTest.fill(nodeB);
            System.setProperty("derby.system.home", tmp.newFolder("c").getPath());
            ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
            // Firewalled and not on the LAN: node-c can find a supernode only through its
            // bootstrap list.
            DhtNode nodeC = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-c", nodeA.getAddress(), true, false));
            try {
                // Starting is expected to throw DHTBootException.
                nodeC.start(() -> false);
                fail("started without a supernode");
            } catch (DHTBootException expected) {
                // The message must contain "Strategies exhausted".
                assertTrue(expected.getMessage(), expected.getMessage().contains("Strategies exhausted"));
                // A failed start leaves the node not ready.
                assertFalse(nodeC.isReady());
            }
        }
    }
}
