package com.selroria.example;

import com.selroria.common.certificate.CertificateManager;
import com.selroria.common.dht.BootstrapSource;
import com.selroria.common.dht.NodeConfig;
import com.selroria.common.crypto.CipherException;
import com.selroria.common.crypto.Signer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

/**
 * One node of the example as the library's caller configures it: its certificate (CN = its id)
 * and PKCS#8 key shipped under certs/ (node-a, node-b, node-c, signed by the demo CA), bound to the
 * namespace's documentation-range address (a firewalled node: to its private one), root unless it
 * has a node to bootstrap from. Its key
 * also signs its listings (SHA256withRSA).
 */
public class ExampleConfig implements NodeConfig, Signer {
    /** The namespace's address that the library sees as public. */
    public static final String BIND_HOST = "198.51.100.7";

    /** The namespace's private address: a node bound to it is reached only through a supernode. */
    public static final String PRIVATE_HOST = "10.77.0.2";

    /**
     * Read once, in the constructor, from the certs/ resources.
     */
    private final byte[] certificate;

    private final byte[] privateKey;

    private final String bootstrapAddress;

    private final boolean firewalled;

    private final boolean lan;

    /**
     * @param nodeName node-a, node-b or node-c
     * @param bootstrapAddress "host:port" of the node to join; null for a root node
     */
    public ExampleConfig(String nodeName, String bootstrapAddress) {
        // Neither firewalled nor on the LAN.
        this(nodeName, bootstrapAddress, false, false);
    }

    /**
     * @param firewalled bound to the private address, so found and reached through a supernode
     * @param lan takes part in LAN discovery: answers it as a supernode, or looks for one there
     */
    public ExampleConfig(String nodeName, String bootstrapAddress, boolean firewalled, boolean lan) {
        // An unknown node name throws IllegalArgumentException here, in the constructor.
        this.certificate = resource(nodeName + ".crt");
        this.privateKey = resource(nodeName + ".pk8");
        this.bootstrapAddress = bootstrapAddress;
        this.firewalled = firewalled;
        this.lan = lan;
    }

    /**
     * Trusts the demo CA, as the host would: writes its certificate into the directory and names
     * the file in the system property that CertificateManager reads.
     */
    public static void trustDemoCa(Path directory) throws IOException {
        // Overwrites any ca.crt already in the directory; the property is set only after the file
        // is written.
        Path file = Files.write(directory.resolve("ca.crt"), resource("ca.crt"));
        System.setProperty(CertificateManager.CA_CERTIFICATE_PROPERTY, file.toString());
    }

    private static byte[] resource(String name) {
        // The path is relative to this class's package, so the files sit under
        // com/selroria/example/certs/.
        try (InputStream in = ExampleConfig.class.getResourceAsStream("certs/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("No such example certificate or key: " + name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The chunks are signed in list order and each must be a byte[]; any other element throws
     * ClassCastException.
     */
    public byte[] sign(List chunks) throws CipherException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The key is decoded again on each call.
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            for (Object chunk : chunks) {
                signature.update((byte[]) chunk);
            }
            return signature.sign();
        } catch (GeneralSecurityException e) {
            // Any provider or key failure comes back as a CipherException.
            throw new CipherException("Cannot sign", e);
        }
    }

    public byte[] getPrivateKey() {
        // Returns the field itself, not a copy.
        return privateKey;
    }

    public byte[] getNodeCertificate() {
        return certificate;
    }

    public boolean isRootNode() {
        // A node is a root node exactly when it has no bootstrap address.
        return bootstrapAddress == null;
    }

    /** No UPnP port mapping; the upnp-demo's node, run with the stand-in gateway, turns it on. */
    public boolean getBindHost() {
        return false;
    }

    public boolean isPublicNode() {
        // Public follows the lan flag alone.
        return lan;
    }

    public String getLocalAddress() {
        // A firewalled node binds the private address; every other node binds the one the library
        // sees as public.
        return firewalled ? PRIVATE_HOST : BIND_HOST;
    }

    public String getExternalAddressHint() {
        return null;
    }

    public BootstrapSource getBootstrapSource() {
        return null;
    }

    public String getBootstrapAddress() {
        return bootstrapAddress;
    }
}
