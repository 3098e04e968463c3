// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.id;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Objects;

import ow.a.d_2;

/**
 * A node's ID with the network address it is reached at, and the certificate and signature that
 * vouch for the pair. Two pairs are equal when ID and address are.
 */
public class IDAddressPair implements IDHTPeerAddress, Serializable {
    private static final long serialVersionUID = 1L;

    private final UnifiedID id;

    private final d_2 address;

    private byte[] certificate;

    private byte[] signature;

    public IDAddressPair(UnifiedID id, d_2 address) {
        this.id = id;
        this.address = address;
    }

    public UnifiedID getID() {
        return id;
    }

    public d_2 getNetworkAddress() {
        return address;
    }

    public InetSocketAddress getSocketAddress() {
        return address.getSocketAddress();
    }

    public String getHostAddress() {
        return address.getHostAddress();
    }

    public int getPort() {
        return address.getPort();
    }

    /**
     * @return the ID's text, the node's identity
     */
    public String sz() {
        return id == null ? null : id.toIdString();
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IDAddressPair)) {
            return false;
        }
        IDAddressPair other = (IDAddressPair) obj;
        return Objects.equals(id, other.id) && Objects.equals(address, other.address);
    }

    public int hashCode() {
        return Objects.hash(id, address);
    }

    public String toString() {
        return id + "@" + address;
    }
}
