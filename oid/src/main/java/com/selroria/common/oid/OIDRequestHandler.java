/*
 * Server-side processor for OID messages that checks each message is addressed to the local peer
 * and answers it with a new message. process hands OIDMessages to dispatchMessage, which rejects a
 * missing or foreign target and then calls processMessage to branch on the tag. AUTH messages
 * carry either a plain OIDAuthRequest or an OIDAuthSecureData whose contents are decrypted with
 * private keys supplied by the subclass, while CHALLENGE messages are answered through
 * handleChallenge. Subclasses supply handleAuthRequest and findPrivateKeys, and every reply or
 * error is sent from the local peer's address.
 */
package com.selroria.common.oid;

import static com.selroria.common.oid.OIDMessageFactory.createAuthReplyMessage;
import static com.selroria.common.oid.OIDMessageFactory.createChallengeResponseMessage;
import static com.selroria.common.oid.OIDMessageFactory.createErrorMessage;
import static com.selroria.common.oid.OIDMessageFactory.createSecureDataMessage;

import com.selroria.common.crypto.CryptoEngine;
import com.selroria.common.dht.IDHTLocalPeer;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.util.LogUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Request handler for OIDMessage requests.
 */

public abstract class OIDRequestHandler implements MessageProcessor
{
    /**
     * Marker passed to OIDCodec.unpack and OIDCodec.pack to split and join the encrypted key and
     * the encrypted data of secure payloads.
     */
    private static final byte[] MAGIC = new byte[] {'O', 'I', 'D' };

    private static final Logger logger = Logger.getLogger(OIDRequestHandler.class);

    /**
     * Supplies the local address, used both as the sender of every reply and for the target ID
     * check.
     */
    private final IDHTLocalPeer localPeer;

    /**
     * Constructs an Oid request handler for the specified localpeer.
     * 
     * @param localPeer
     */
    public OIDRequestHandler(IDHTLocalPeer localPeer)
    {
        super();
        this.localPeer = localPeer;
    }

    /**
     * {@inheritDoc}
     */
    public MessagePolicy getType()
    {
        return OIDMessage.MESSAGE_TYPE;
    }

    //----------------------------------------------------------------------
    //  Begin :: Overridable methods.
    //----------------------------------------------------------------------

    /**
     * @param oidRequest
     * @return OIDAuthReply Authentication reply message.
     */
    protected abstract OIDAuthReply handleAuthRequest(OIDAuthRequest oidRequest);

    /**
     * Returns the private keys for the specified key hash id.
     * 
     * @param keyId
     * 
     * @return private keys.
     */
    protected abstract Collection findPrivateKeys(String keyId);

    /**
     * Handles an OID challenge.
     * 
     * @param challenge
     * 
     * @return OIDChallenge Challenge respone.
     */
    protected OIDChallenge handleChallenge(OIDChallenge challenge)
    {
        // The default answer echoes hash1 with an empty hash2part; subclasses may override it to
        // compute a different response.
        return createChallengeResponse(challenge);
    }

    //----------------------------------------------------------------------
    //  End   :: Overridable methods.
    //----------------------------------------------------------------------

    /**
     * Creates a challenge response for the specified challenge.
     * 
     * @param challenge
     * 
     * @return OIDChallenge Challenge respone.
     */
    protected static OIDChallenge createChallengeResponse(OIDChallenge challenge)
    {
        // hash2part is always the empty string here, whatever the challenge carried.
        return new OIDChallenge(challenge.getHash1(), "");
    }

    /**
     * {@inheritDoc}
     */
    public NioMessage process(NioMessage message)
    {
        if (message == null)
        {
            // A null message produces no reply at all rather than an error message.
            return null;
        }

        if (message instanceof OIDMessage)
        {
            return dispatchMessage((OIDMessage) message);
        }
        else
        {
            logger.error("FIXME: Received message of an unsupported class: " + message);
        }

        // Any other NioMessage class is logged and then rejected with IllegalArgumentException
        // rather than answered.
        throw new IllegalArgumentException("Unknown class: " + message.getClass().getName());
    }

    /**
     * Dispatches the specified message to appropriate handlers.
     * 
     * @param message
     */
    private OIDMessage dispatchMessage(OIDMessage message)
    {
        try
        {
            IDHTPeerAddress targetPeer;
            targetPeer = message.getOpenidOwnerAddress();

            // If the message has no destination then return an Error message
            if ((targetPeer == null) || (targetPeer.getID() == null))
            {
                // A missing address or ID cannot be compared with the local ID, so it is answered
                // before the equality check.
                return createErrorMessage((IDHTPeerAddress) this.localPeer.getLocalAddress(),
                    "Invalid target node " + targetPeer);
            }

            // If local peer ID does not match target peer ID then return an
            // Error message
            if (!targetPeer.getID().equals(this.localPeer.getLocalAddress().getID()))
            {
                // Only the ID is compared, not the network address, so a message naming this
                // node's ID at another address is still processed.
                return createErrorMessage((IDHTPeerAddress) this.localPeer.getLocalAddress(),
                    "Target node ID " + targetPeer.getID().toIdString() + " is unknown at "
                    + this.localPeer.getLocalAddress());
            }

            return processMessage(message);
        }
        catch (Exception ex)
        {
            // Exceptions from the checks or from processMessage fall through to the generic
            // Internal Error reply below.
            logger.error("Error processing OID message: " + message, ex);
        }

        return createErrorMessage((IDHTPeerAddress) this.localPeer.getLocalAddress(), "Internal Error");
    }

    private OIDMessage processMessage(OIDMessage message)
    {
        if (message.getTag() == OIDMessageType.AUTH)
        {
            try
            {
                // Set only when the payload, after any decryption, is an OIDAuthRequest; it gates
                // the call to handleAuthRequest.
                boolean isAuthRequest = false;

                OIDPayload oidPayload = message.getPayload();
                CryptoEngine crypto = CryptoEngine.getInstance();
                // Set from the secure data's hash id; a non-null value later selects the encrypted
                // reply path instead of the plain one.
                String keyid = null;
                byte[] privateKey = null;
                // Holds the symmetric key recovered from the request, which is later reused to
                // encrypt the reply key.
                byte[] requestKey = null;
                if (oidPayload != null)
                {
                    if (oidPayload instanceof OIDAuthSecureData)
                    {
                        OIDAuthSecureData secData = (OIDAuthSecureData) oidPayload;
                        keyid = secData.getHashId();

                        // The hash id selects the candidate keys; each element is cast to a byte
                        // array below.
                        final Collection allKeys = findPrivateKeys(secData.getHashId());

                        if (allKeys == null || allKeys.isEmpty())
                        {
                            // With no keys the payload stays OIDAuthSecureData, so the request
                            // ends in the invalid contents error below.
                            logger.info("No private key exists for " + secData.getHashId());
                        }
                        else
                        {
                            try
                            {

                                // parts[0] is the encrypted key and parts[1] the encrypted data.
                                // An IOException in this block is logged at WARN and leaves the
                                // payload undecrypted.
                                byte[][] parts = OIDCodec.unpack(MAGIC, secData.getData());
                                byte[] keyData = parts[0];
                                byte[] encData = parts[1];
                                Exception lastError = null;
                                OIDPayload decrypted = null;

                                for (Iterator i = allKeys.iterator(); i.hasNext();)
                                {
                                    final byte[] privKey = (byte[]) i.next();
                                    // Null or empty key entries are skipped without recording an
                                    // error.
                                    if (privKey == null || privKey.length <= 0)
                                    {
                                        continue;
                                    }

                                    try
                                    {
                                        // Each private key first decrypts the wrapped symmetric
                                        // key, which then decrypts the payload bytes before they
                                        // are decoded. The first key that yields a non-null
                                        // payload wins.
                                        byte[] secretKey = crypto.decryptKey(privKey,
                                            keyData);
                                        decrypted = OIDCodec.fromBytes(crypto
                                            .decrypt(encData, secretKey));

                                        if (decrypted != null)
                                        {
                                            privateKey = privKey;
                                            requestKey = secretKey;
                                            break;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // try next key
                                        lastError = e;
                                    }
                                }

                                // When every key fails, only the last exception is kept for debug
                                // logging, and the request then falls through to the invalid
                                // contents reply.
                                if (decrypted == null)
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        if (lastError == null)
                                        {
                                            logger.debug("Unable to decrypt");
                                        }
                                        else
                                        {
                                            logger.debug("Unable to decrypt", lastError);
                                        }
                                    }
                                }
                                else
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug("Decrypt succeeded");
                                    }
                                    // Replacing the payload lets the OIDAuthRequest check below
                                    // treat decrypted and plain requests alike.
                                    oidPayload = decrypted;
                                }
                            }
                            catch (IOException ex)
                            {
                                LogUtil.log(logger, Level.WARN, "IOError",
                                    ex);
                            }
                        }
                    }
                    // A decrypted payload of any other type, or one that could not be decrypted,
                    // is not accepted as a request.
                    if (oidPayload instanceof OIDAuthRequest)
                    {
                        isAuthRequest = true;
                    }
                }
                if (!isAuthRequest)
                {
                    logger.info("Received invalid OID request: " + oidPayload);

                    return createErrorMessage((IDHTPeerAddress) localPeer.getLocalAddress(), "invalid contents.");
                }

                logger.info("Process OID request: " + oidPayload);

                // The subclass decides acceptance; its reply is sent as is for plain requests or
                // encrypted for secure ones.
                OIDAuthReply authReply = this.handleAuthRequest((OIDAuthRequest) oidPayload);

                if (keyid == null)
                {
                    return createAuthReplyMessage((IDHTPeerAddress) localPeer.getLocalAddress(), authReply);
                }
                else
                {
                    // Reaching here with keyid set means decryption succeeded; otherwise the
                    // payload would not be an OIDAuthRequest and the method would already have
                    // returned.
                    assert (privateKey != null);

                    byte[] authReplyBytes = OIDCodec.toBytes(authReply);

                    // The reply key goes back encrypted with the request's key, which only the
                    // requester and this node know.
                    byte[] replyKey = crypto.generateKey().getEncoded();
                    // A fresh key encrypts the reply, and that key travels encrypted under
                    // requestKey. Both are packed with MAGIC in the order the request used: key
                    // first, data second.
                    byte[] encryptedReplyKey = crypto.encrypt(replyKey, requestKey);
                    byte[] encData = crypto.encrypt(authReplyBytes, replyKey);

                    // Secure replies carry the request's hash id and, through the factory, the
                    // AUTH_REPLY tag.
                    return createSecureDataMessage((IDHTPeerAddress) localPeer.getLocalAddress(),
                        new OIDAuthSecureData(keyid, OIDCodec.pack(MAGIC, encryptedReplyKey, encData)));
                }

            }
            catch (Exception ex)
            {
                logger.warn("Error authorising", ex);

                // Any failure in the AUTH branch, including from handleAuthRequest or encryption,
                // becomes an internal error reply instead of reaching dispatchMessage.
                return createErrorMessage((IDHTPeerAddress) localPeer.getLocalAddress(), "internal error.");
            }
        }
        else if (message.getTag() == OIDMessageType.CHALLENGE)
        {
            OIDPayload oidPayload = message.getPayload();
            // A CHALLENGE whose payload is not an OIDChallenge is answered with an error rather
            // than passed to handleChallenge.
            if ((oidPayload == null) || !(oidPayload instanceof OIDChallenge))
            {
                logger.info("Received invalid OID challenge.");

                return createErrorMessage((IDHTPeerAddress) localPeer.getLocalAddress(), "invalid contents.");
            }

            logger.info("Process OID challenge: " + oidPayload);

            // Exceptions from handleChallenge are not caught here; they reach the Internal Error
            // reply in dispatchMessage.
            return createChallengeResponseMessage((IDHTPeerAddress) localPeer.getLocalAddress(),
                this.handleChallenge((OIDChallenge) oidPayload));
        }

        logger.info("Received message of an unknown type: " + message);

        // Any tag other than AUTH or CHALLENGE, including CHALLENGE_RESPONSE and AUTH_REPLY, gets
        // an error naming the numeric tag.
        return createErrorMessage((IDHTPeerAddress) localPeer.getLocalAddress(),
            "Unknown message type: " + message.getTag());
    }

    /**
     * {@inheritDoc}
     */
    public NioMessage handleError(Exception ex, NioMessage message)
    {
        logger.error("Error processing OID message: " + message, ex);

        // Errors reported by the message layer get the same Internal Error reply as exceptions
        // caught in dispatchMessage.
        return createErrorMessage((IDHTPeerAddress) localPeer.getLocalAddress(), "Internal Error");
    }

}
