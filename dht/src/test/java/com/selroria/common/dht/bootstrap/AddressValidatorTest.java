/*
 * Checks AddressValidator against address pairs built here, each with a loopback address and port,
 * a signature made by AddressSigner with a node key, and the DER certificate issued for that key.
 * Before any test runs, the class setup writes a freshly made CA certificate to a temporary file
 * and points the CertificateManager property at it, so the validator finds this CA through that
 * property. The accepting test also covers a subject whose common name is not its first name. The
 * rejecting test changes one thing at a time and matches a fragment of each exception message.
 */
package com.selroria.common.dht.bootstrap;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.common.certificate.CertificateManager;
import com.selroria.common.dht.DHTAddressValidateException;
import com.selroria.common.dht.TestCertificates;
import com.selroria.common.nodeid.UnifiedID;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ow.id.IDAddressPair;

/** A node's signed address is accepted; tampered, expired, untrusted or foreign ones are not. */
public class AddressValidatorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestCertificates ca;

    @BeforeClass
    public static void trustCa() throws Exception {
        ca = TestCertificates.ca("Selroria Test CA");
        File file = tmp.newFile("ca.der");
        Files.write(file.toPath(), ca.encoded());
        // The property is set in @BeforeClass, before any validate call, and as a system property
        // it stays set for the rest of the JVM.
        System.setProperty(CertificateManager.CA_CERTIFICATE_PROPERTY, file.getPath());
    }

    @Test
    public void signedAddressOfTheNodeIsAccepted() throws Exception {
        UnifiedID id = UnifiedID.hashOf("node");
        AddressValidator.validate(signed(ca.issue(id, TestCertificates.DAY), id, 24250));
        // names after the CN in the subject's printed form
        AddressValidator.validate(signed(ca.issue("C=DE,O=Selroria,CN=" + id.toIdString(), TestCertificates.DAY), id, 24250));
    }

    @Test
    public void tamperedExpiredUntrustedOrForeignAddressesAreRejected() throws Exception {
        UnifiedID id = UnifiedID.hashOf("node");
        TestCertificates node = ca.issue(id, TestCertificates.DAY);

        IDAddressPair moved = pair(id, 24251);
        moved.setCertificate(node.encoded());
        // The signature was made over port 24250 but the pair now says 24251, so the signature no
        // longer matches the data the pair holds.
        moved.setSignature(signed(node, id, 24250).getSignature());
        assertRejected(moved, "not signed by owner");

        // The validity passed here is negative instead of a day, and the validator is expected to
        // reject the certificate as expired.
        assertRejected(signed(ca.issue(id, -60000), id, 24250), "expired");
        assertRejected(signed(TestCertificates.ca("Other CA").issue(id, TestCertificates.DAY), id, 24250),
                       "cannot be verified");
        // The certificate and signature are valid for one id but are attached to a pair that
        // claims a different id.
        assertRejected(signed(node, UnifiedID.hashOf("other node"), 24250), "does not match node id");
    }

    private static void assertRejected(IDAddressPair address, String reason) {
        try {
            AddressValidator.validate(address);
            fail("accepted: " + address);
        } catch (DHTAddressValidateException e) {
            // The message doubles as the assertion text, so a failure shows the reason that was
            // actually given.
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    /** The pair signed with the node's key, as DhtNode signs its own address. */
    private static IDAddressPair signed(TestCertificates node, UnifiedID id, int port) throws Exception {
        IDAddressPair pair = pair(id, port);
        pair.setSignature(AddressSigner.signAddress(node.privateKey(), pair));
        pair.setCertificate(node.encoded());
        return pair;
    }

    private static IDAddressPair pair(UnifiedID id, int port) {
        return new IDAddressPair(id, new ow.a.c.a(InetAddress.getLoopbackAddress(), port));
    }
}
