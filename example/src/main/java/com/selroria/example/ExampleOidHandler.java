package com.selroria.example;

import com.selroria.common.dht.IDHTLocalPeer;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.oid.OIDAuthReply;
import com.selroria.common.oid.OIDAuthRequest;
import com.selroria.common.oid.OIDRequestHandler;
import com.selroria.common.oid.OIDUtil;

import java.util.Collection;
import java.util.Collections;

/**
 * The example's OpenID provider on a node: it accepts the OpenID of the one user it knows, and
 * decrypts secure requests with the node's private key.
 */
public class ExampleOidHandler extends OIDRequestHandler {
    private final String user;

    private final String keyId;

    private final byte[] privateKey;

    /**
     * @param nodeId the node's id, whose hash names the node's key
     * @param privateKey the node's PKCS#8 private key
     */
    public ExampleOidHandler(IDHTLocalPeer localPeer, String user, String nodeId, byte[] privateKey) {
        super(localPeer);
        this.user = user;
        // Computed once here with the same keyIdOf the client uses, so the two sides name the key
        // alike.
        this.keyId = keyIdOf(nodeId);
        this.privateKey = privateKey;
    }

    /**
     * @return the key hash under which a node's key is asked for
     */
    public static String keyIdOf(String nodeId) {
        return UnifiedID.hashOf(nodeId).toIdString();
    }

    protected OIDAuthReply handleAuthRequest(OIDAuthRequest request) {
        // Accepted only when the claimed id equals the OpenID generated for the one known user.
        // The reply echoes the claimed id either way.
        boolean accepted = OIDUtil.generateOpenId(user).equals(request.getClaimedId());
        return new OIDAuthReply(request.getRelyingPartyUrl(), accepted,
            Collections.singletonMap("openid.identity", request.getClaimedId()));
    }

    protected Collection findPrivateKeys(String keyId) {
        // Only this node's own key id finds the key; any other id gets an empty list.
        return this.keyId.equals(keyId) ? Collections.singletonList(privateKey) : Collections.emptyList();
    }
}
