/*
 * A fresh InternetGateway is started for each test and stopped after it. The port mapper's log is
 * copied into a queue, so the test can block on a given message instead of sleeping a fixed time.
 * The node's start, address, mapping and relay role are checked first, then the loss and
 * re-mapping, then the stop.
 */
package com.selroria.common.dht.addressing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.dht.UPnPPortMappingNotExistsException;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.dht.rpc.HealthCheckerTest;
import com.selroria.common.dht.supernode.UPnPGatewayManager;
import com.selroria.common.dht.supernode.UPnPPortMapper;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.relay.server.RelayServer;
import com.selroria.example.Example;
import com.selroria.example.ExampleConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import ow.id.IDAddressPair;
import upnpgateway.InternetGateway;

/**
 * By UPnP: a node of the example bound to the namespace's private address maps its port
 * on the stand-in gateway and is advertised at the gateway's external address; its health checker
 * re-maps the mapping when it is lost and pings the node through it (SelfPingResponder answers);
 * stopping the node stops the checker and removes the mapping.
 */
public class ExternalAddressByUPnPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private final InternetGateway gateway;

    /** What the port mapper logs from INFO up. */
    private final BlockingQueue<String> log = new LinkedBlockingQueue<String>();

    /**
     * JUnit builds a new instance for each test, so each test gets its own started gateway and its
     * own appender on the mapper's logger.
     */
    public ExternalAddressByUPnPTest() throws Exception {
        gateway = new InternetGateway();
        gateway.start();
        Logger mapperLog = Logger.getLogger(UPnPPortMapper.class);
        // Setting INFO on this logger lets the mapper's INFO messages, such as the self-ping
        // report awaited below, reach the appender whatever the root level is.
        mapperLog.setLevel(Level.INFO);
        mapperLog.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                log.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void aPrivateNodeIsAdvertisedAtItsMappingWhichTheHealthCheckerKeepsAndTheStopRemoves() throws Exception {
        // Points Derby's database files at the temporary folder before the node opens its JDBC
        // URL.
        System.setProperty("derby.system.home", tmp.getRoot().getPath());
        ExampleConfig.trustDemoCa(tmp.getRoot().toPath());
        DhtNode node = new DhtNode(null, Example.JDBC_URL, new ExampleConfig("node-a", null) {
            public String getLocalAddress() {
                return "10.77.0.2";
            }

            public boolean getBindHost() {
                return true;
            }
        });
        // The token passed here never reports cancellation.
        node.start(() -> false);

        IDAddressPair pair = node.getLocalAddressPair();
        assertEquals(gateway.getExternalAddress(), pair.getHostAddress());
        UPnPGatewayManager manager = UPnPGatewayManager.getInstance();
        // Ownership of the advertised port for TCP shows that the node created the mapping itself.
        assertTrue(manager.checkPortMappingOwnership(pair.getPort(), "TCP"));
        assertTrue("a mapped node is not firewalled: it relays for others",
                NioService.getInstance().getServices().stream().anyMatch(s -> s instanceof RelayServer));

        // lost before the first check, 10 s after the start
        assertTrue(manager.removeOwnMapping(pair.getPort(), "TCP"));
        String line;
        // Each poll waits up to 20 s for the next log line, and lines are skipped until the
        // self-ping report. A 20 s silence leaves line null and fails the assertion below.
        do {
            line = log.poll(20, TimeUnit.SECONDS);
        } while (line != null && !line.startsWith("Self ping succeeded"));
        assertTrue("the node answered its self-ping", line != null);
        assertTrue("re-mapped", manager.checkPortMappingOwnership(pair.getPort(), "TCP"));
        assertTrue(node.isReady());

        node.stop();

        // Polls every 100 ms and fails after 20 polls, about 2 s, if the health checker is still
        // running.
        for (int i = 0; HealthCheckerTest.checking(); i++) {
            assertTrue("the stop ends the health checker", i < 20);
            Thread.sleep(100);
        }
        // Checking a mapping that no longer exists throws, so reaching fail means the stop left
        // the mapping in place.
        try {
            manager.checkPortMappingOwnership(pair.getPort(), "TCP");
            fail("the stop removed the mapping");
        } catch (UPnPPortMappingNotExistsException expected) {
        }
    }
}
