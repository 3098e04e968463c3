package com.selroria.example;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.crypto.CryptoEngine;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nio.NioService;
import com.selroria.common.oid.OIDAuthReply;
import com.selroria.common.oid.OIDAuthRequest;
import com.selroria.common.oid.OIDAuthSecureData;
import com.selroria.common.oid.OIDMessage;
import com.selroria.common.oid.OIDMessageFactory;
import com.selroria.common.oid.OIDMessageType;
import com.selroria.xstream.XStreamConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * The example's relying party: asks the OID provider of a node over the network, in plain form
 * and encrypted for the node's key.
 */
public class ExampleOidClient {
    private static final String PROVIDER_URL = "http://openid.example/";

    private static final String RELYING_PARTY_URL = "http://rp.example/";

    /**
     * These three bytes lead both the request blob and the reply blob. The reply's bytes are
     * skipped without being checked.
     */
    private static final byte[] MAGIC = {'O', 'I', 'D'};

    /**
     * 30 seconds, in milliseconds.
     */
    private static final int TIMEOUT = 30 * 1000;

    private final IDHTPeerAddress provider;

    private final PublicKey providerKey;

    /**
     * @param provider the provider node's address
     * @param certificate the provider node's certificate
     */
    public ExampleOidClient(IDHTPeerAddress provider, byte[] certificate) {
        this.provider = provider;
        // The certificate is parsed here, so a bad certificate fails at construction rather than
        // on the first secure request.
        this.providerKey = CertificateService.getInstance().parse(certificate).getPublicKey();
    }

    /**
     * @param owner the node the request names as its target
     */
    public OIDMessage auth(IDHTPeerAddress owner, String claimedId) throws IOException {
        return send(OIDMessageFactory.createAuthMessage(owner, PROVIDER_URL, RELYING_PARTY_URL, claimedId));
    }

    public OIDMessage challenge(String hash1, String hash2part) throws IOException {
        return send(OIDMessageFactory.createChallengeMessage(provider, hash1, hash2part));
    }

    /**
     * Sends the request encrypted with a new key that only the provider's private key unlocks; the
     * reply's key comes back encrypted with that same key.
     *
     * @return the provider's reply, or its error if it did not answer in secure form
     */
    public Object secureAuth(String claimedId) throws IOException, GeneralSecurityException {
        CryptoEngine crypto = CryptoEngine.getInstance();
        // A fresh key for each call; the same key later unlocks the reply's key.
        byte[] key = crypto.generateKey().getEncoded();
        String xml = XStreamConnector.getInstance()
            .toXml(new OIDAuthRequest(PROVIDER_URL, RELYING_PARTY_URL, claimedId));
        // The layout is "OID", then a 4-byte big-endian length and the RSA-wrapped key, then a
        // length and the encrypted XML.
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        out.write(MAGIC);
        // With PKCS#1 v1.5 padding the wrapped data can be at most the modulus size minus 11
        // bytes, e.g. 245 bytes for a 2048-bit key.
        writeBlock(out, rsa(Cipher.ENCRYPT_MODE, key));
        writeBlock(out, crypto.encrypt(xml.getBytes(StandardCharsets.UTF_8), key));
        // This must equal the handler's keyIdOf for the same node id, or the provider finds no
        // private key for the request.
        String keyId = ExampleOidHandler.keyIdOf(provider.getID().toIdString());
        OIDMessage reply = send(new OIDMessage(provider, OIDMessageType.AUTH,
            new OIDAuthSecureData(keyId, blob.toByteArray())));
        // A payload in any other form, such as the provider's error, is returned as it is.
        if (!(reply.getPayload() instanceof OIDAuthSecureData)) {
            return reply.getPayload();
        }
        byte[] secured = ((OIDAuthSecureData) reply.getPayload()).getData();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(secured));
        in.readFully(new byte[MAGIC.length]);
        // The order matters: our key opens the reply key, and the reply key opens the XML.
        byte[] replyKey = crypto.decrypt(readBlock(in), key);
        byte[] replyXml = crypto.decrypt(readBlock(in), replyKey);
        return (OIDAuthReply) XStreamConnector.getInstance().fromXml(new String(replyXml, StandardCharsets.UTF_8));
    }

    private OIDMessage send(OIDMessage request) throws IOException {
        return (OIDMessage) NioService.getInstance().getSender()
            .sendAndReceive(provider.getSocketAddress(), request, TIMEOUT);
    }

    private byte[] rsa(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, providerKey);
        return cipher.doFinal(data);
    }

    private static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
