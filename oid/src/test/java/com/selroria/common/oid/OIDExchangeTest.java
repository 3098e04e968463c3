package com.selroria.common.oid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selroria.example.NodeProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * node-b's OID provider answers node-a's AUTH request in plain and in secure form and its
 * CHALLENGE, one JVM per node; a request for another node gets an OIDAuthError.
 */
public class OIDExchangeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three minutes leaves room to start two separate JVMs.
     */
    @Test(timeout = 180 * 1000)
    public void providerAnswersAuthSecureAuthAndChallenge() throws Exception {
        // node-b starts without a peer and node-a is given its address; try-with-resources closes
        // node-a before node-b.
        try (NodeProcess b = NodeProcess.start(tmp.newFolder().getPath(), "node-b", null);
                NodeProcess a = NodeProcess.start(tmp.newFolder().getPath(), "node-a", b.getAddress())) {
            assertEquals("oid: AUTH http://openid.example/id/alice for node-b -> OIDAuthReply accepted=true",
                a.command("oid auth node-b"));
            assertEquals("oid: secure AUTH http://openid.example/id/alice -> decrypted OIDAuthReply accepted=true",
                a.command("oid secure node-b"));
            assertEquals("oid: CHALLENGE hash-1 -> OIDChallenge hash-1/\"\"", a.command("oid challenge node-b"));

            // A third node as target must be refused; only the reply up to "Target node ID " is
            // checked.
            String refused = a.command("oid auth node-b node-c");
            assertTrue(refused, refused.startsWith("oid: AUTH http://openid.example/id/alice for node-c -> "
                + "OIDAuthError: Target node ID "));
        }
    }
}
