package com.selroria.common.nio;

/**
 * Checks the signature of received messages of one policy.
 */
public interface SignatureValidator {

    MessagePolicy getPolicy();

    /**
     * Every validator of the policy must return true. false drops the message without a reply.
     */
    boolean validateSignature(NioMessage message);
}
