package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.DhtConfig;
import com.selroria.common.dht.RoutingTableStore;

/**
 * Settings values.
 */
public class DhtSettings implements DhtConfig {
    /**
     * Port of the node.
     */
    private int port = 24250;

    /**
     * Routing table.
     */
    private RoutingTableStore routingTable;

    /**
     * Name of the node.
     */
    private String nodeName;

    /**
     * Name of the encryption certificate.
     */
    private String certificateName;

    /**
     * Password for the encryption private key.
     */
    private String keyPassword;

    /**
     * Public encryption key.
     */
    private byte[] publicKey;

    /**
     * Private encryption key.
     */
    private byte[] privateKey;

    /**
     * Whether this host may act as a supernode.
     */
    private boolean supernode = false;

    /**
     * Whether UPnP port mappings are used.
     */
    private boolean useUpnp = true;

    /**
     * Whether multicasting is used for the discovery of other DHT nodes in the local LAN.
     */
    private boolean useMulticast = true;

    /**
     * Defaults to 24250 when setPort is never called.
     */
    public int getPort() {
        return port;
    }

    public boolean isSupernode() {
        return supernode;
    }

    public String getNodeName() {
        return nodeName;
    }

    public RoutingTableStore getRoutingTable() {
        return routingTable;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    /**
     * Array returned as stored, so callers share the same key bytes.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Same array as stored, so changing it changes the settings.
     */
    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseUpnp() {
        return useUpnp;
    }

    public boolean isUseMulticast() {
        return useMulticast;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setRoutingTable(RoutingTableStore routingTable) {
        this.routingTable = routingTable;
    }

    public void setCertificateName(String name) {
        this.certificateName = name;
    }

    public void setKeyPassword(String password) {
        this.keyPassword = password;
    }

    /**
     * Keeps the caller's array reference as is.
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * Supernode role defaults to off.
     */
    public void setSupernode(boolean supernode) {
        this.supernode = supernode;
    }

    /**
     * UPnP and multicast discovery default to on and must be turned off explicitly.
     */
    public void setUseUpnp(boolean useUpnp) {
        this.useUpnp = useUpnp;
    }

    public void setUseMulticast(boolean useMulticast) {
        this.useMulticast = useMulticast;
    }
}
