package com.selroria.common.dht.rpc;

import com.selroria.common.dht.owplus.DHTMessage;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.SignatureValidator;

/**
 * Validate signature of incoming {@link DHTMessage}s. Any other message is
 * rejected.
 */
class MessageValidator implements SignatureValidator {
    final PeerConnection owner;

    /**
     * @param owner
     */
    MessageValidator(PeerConnection owner) {
        this.owner = owner;
    }

    /**
     * @see com.selroria.common.nio.SignatureValidator#getPolicy()
     */
    public MessagePolicy getPolicy() {
        return DHTMessage.POLICY;
    }

    /**
     * @see com.selroria.common.nio.SignatureValidator#validateSignature(com.selroria.common.nio.NioMessage)
     */
    public boolean validateSignature(NioMessage message) {
        if (null == message) {
            return false;
        }
        if (!(message instanceof DHTMessage)) {
            return false;
        }
        try {
            // Only DHTMessages reach this check; the signature is verified against the
            // connection's signature.
            return ow.a.g.l(((DHTMessage) message).getSignature(),
                    this.owner.signature);
        } catch (ClassCastException e) {
            if (PeerConnection.logger.isDebugEnabled()) {
                PeerConnection.logger.debug(
                        "Message failed validation" + message, e);
            }
            return false;
        }
    }
}
