package com.selroria.common.dht.supernode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioService;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;
import com.selroria.example.NodeProcess;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * LAN supernode search: node-a (here), a public supernode candidate, answers LAN discovery;
 * node-b, firewalled (the example's node in a JVM of its own), whose bootstrap list names nobody,
 * finds node-a on the namespace's multicast group and is relayed by it.
 */
public class SupernodeMulticastTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void firewalledNodeFindsItsSupernodeOnTheLan() throws Exception {
        System.setProperty("derby.system.home", tmp.newFolder("a").getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        // node-a is a root node (no bootstrap address), not firewalled, and takes part in LAN
        // discovery.
        DhtNode nodeA = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null, false, true));
        nodeA.start(() -> false);
        // Written as host:port so it can be compared with node-b's ready line.
        String addressA = nodeA.getLocalAddressPair().getHostAddress() + ":" + nodeA.getLocalAddressPair().getPort();
        String nobody;
        // Port 0 takes a free port and the socket closes at once, so nobody listens at this
        // address and node-b can only find node-a on the LAN.
        try (ServerSocket free = new ServerSocket(0)) {
            nobody = ExampleConfig.BIND_HOST + ":" + free.getLocalPort();
        }

        try (NodeProcess nodeB = NodeProcess.start(tmp.newFolder("b").getPath(), "node-b", nobody, "firewalled", "lan")) {
            // node-b reports node-a's address as its own, so node-a relays it.
            assertEquals("node: node-b ready at " + addressA, nodeB.getReadyLine());
        }
        // node-a stops only after node-b's process has closed.
        nodeA.stop();
        // the relay server's remover ran
        assertTrue(NioService.getInstance().getServices().isEmpty());
        // Neither inbound nor outbound handlers may be left behind.
        assertTrue(NioService.getInstance().getHandlers(MessagePolicy.INBOUND).isEmpty());
        assertTrue(NioService.getInstance().getHandlers(MessagePolicy.OUTBOUND).isEmpty());
    }
}
