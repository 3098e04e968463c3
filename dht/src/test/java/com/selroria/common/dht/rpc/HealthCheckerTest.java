/*
 * Needs a network namespace with an eth0 and the example bind host on it. Each test adds a /32
 * address with the ip command, binds a node to it while advertising the bind host as its external
 * address, and then deletes the address. With a disconnect callback, the callback stops the node;
 * without one, the node is expected to stop on its own and the checker thread to end. checking
 * scans every live thread's stack for a HealthChecker frame.
 */
package com.selroria.common.dht.rpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The health checker of a node bound to an address of its own (its LocalInterfaceChecker)
 * finds the address gone and tells the node, which disconnects its application, or stops when it
 * has none. The address is one the test adds to the namespace's eth0 and takes away.
 */
public class HealthCheckerTest {
    private static final String VANISHING = "10.77.0.9";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private DhtNode node;

    private static void ip(String change) throws Exception {
        // Output is discarded and the exit code is not checked, so the delete in @After also
        // passes after a test has already removed the address.
        new ProcessBuilder("ip", "addr", change, VANISHING + "/32", "dev", "eth0")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Whether a thread runs a health checker. */
    public static boolean checking() {
        // Works on a snapshot of every live thread's stack and matches the exact class name, so
        // frames of HealthChecker's nested classes do not count.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(HealthChecker.class.getName())));
    }

    @Before
    public void addTheAddress() throws Exception {
        // getByInetAddress returns null when no local interface has the bind host, so the test
        // stops here outside the prepared namespace.
        assertNotNull("runs inside the project's namespace only",
                NetworkInterface.getByInetAddress(InetAddress.getByName(ExampleConfig.BIND_HOST)));
        ip("add");
        System.setProperty("derby.system.home", tmp.getRoot().getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
    }

    @After
    public void removeTheAddress() throws Exception {
        ip("del");
        // node stays null when a test fails before creating it.
        if (node != null) {
            node.stop();
        }
    }

    private static ExampleConfig boundToTheVanishingAddress() {
        return new ExampleConfig("node-a", null) {
            public String getLocalAddress() {
                return VANISHING;
            }

            public String getExternalAddressHint() {
                return ExampleConfig.BIND_HOST;
            }
        };
    }

    @Test
    public void aVanishedBindAddressDisconnectsTheApplication() throws Exception {
        CountDownLatch disconnected = new CountDownLatch(1);
        // The callback reads the node field, which is assigned before start runs and so before any
        // check can call it.
        node = new DhtNode(() -> {
            node.stop();
            disconnected.countDown();
        }, Example.JDBC_URL, boundToTheVanishingAddress());
        node.start(() -> false);

        // Removing the address after start leaves the node bound to an address the host no longer
        // has.
        ip("del");

        // the first check comes 10 s after the start
        assertTrue(disconnected.await(20, TimeUnit.SECONDS));
        assertFalse(node.isReady());
    }

    @Test
    public void withoutAnApplicationTheNodeStopsItself() throws Exception {
        node = new DhtNode(null, Example.JDBC_URL, boundToTheVanishingAddress());
        node.start(() -> false);

        ip("del");

        // Polls every 100 ms, for up to about 20 s, until the node is no longer ready, then for up
        // to about 5 s until no checker thread remains.
        for (int i = 0; node.isReady(); i++) {
            assertTrue("still ready", i < 200);
            Thread.sleep(100);
        }
        for (int i = 0; checking(); i++) {
            assertTrue("the checker ends after its report", i < 50);
            Thread.sleep(100);
        }
    }
}
