package com.selroria.common.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selroria.example.NodeProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * node-b's phone base finds node-a's address through the listing node-a published, one JVM
 * per node; a message for another base is refused, and an id nobody listed is unknown.
 */
public class PhoneExchangeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 180 * 1000)
    public void baseFindsListedNodeAndRefusesOthers() throws Exception {
        // node-b starts first so node-a can join through b's address. Try-with-resources stops
        // both node processes when the test ends.
        try (NodeProcess b = NodeProcess.start(tmp.newFolder().getPath(), "node-b", null);
                NodeProcess a = NodeProcess.start(tmp.newFolder().getPath(), "node-a", b.getAddress())) {
            // Announcing first puts node-a's listing in the DHT, so the lookups below have
            // something to find.
            assertTrue(a.command("announce").startsWith("phone: announced "));

            // As the expected replies show, the second argument is the base named in the message
            // and the third is the identity sought.
            String found = a.command("phone node-b node-b node-a");
            assertTrue(found, found.startsWith("phone: BASE_SEEKING node-a at base node-b -> BASE_FOUND ")
                && found.endsWith(":/" + a.getAddress()));
            assertEquals("phone: BASE_SEEKING node-a at base node-c -> NACK Unknown base address.",
                a.command("phone node-b node-c node-a"));
            // node-c was never started, so no listing exists for it.
            String unknown = a.command("phone node-b node-b node-c");
            assertTrue(unknown, unknown.contains(" -> NACK com.selroria.common.dht.UnknownIdentityException: "));
        }
    }
}
