package com.selroria.common.dht;

/**
 * Configuration of a DHT node, supplied by the caller.
 */
public interface NodeConfig {

    /**
     * A PKCS#8 encoded RSA key, as AddressSigner expects. It signs the node's external address at
     * startup.
     */
    byte[] getPrivateKey();

    byte[] getNodeCertificate();

    boolean isRootNode();

    /**
     * Whether the node may open its port on a UPnP gateway.
     */
    boolean getBindHost();

    boolean isPublicNode();

    String getLocalAddress();

    String getExternalAddressHint();

    BootstrapSource getBootstrapSource();

    /**
     * The first node ("host:port") to bootstrap from; may be null.
     */
    String getBootstrapAddress();
}
