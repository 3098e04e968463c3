package com.selroria.common.oid;

import com.selroria.common.dht.IDHTPeerAddress;

import java.util.Map;

/**
 * OIDMessage factory
 */
public final class OIDMessageFactory
{

    //----------------------------------------------------------------------
    // Begin :: Utility methods.
    //----------------------------------------------------------------------

    /**
     * Creates an error message.
     * 
     * @param openidOwnerAddress
     *            .
     * @param errorMsg
     *            Error message.
     * 
     * @return OIDMessage.
     */
    public static OIDMessage createErrorMessage(IDHTPeerAddress openidOwnerAddress, String errorMsg)
    {
        // Wraps the text in an OIDAuthError payload.
        return createErrorMessage(openidOwnerAddress, new OIDAuthError(errorMsg));
    }

    /**
     * Creates an error message.
     * 
     * @param openidOwnerAddress
     *            .
     * @param payload
     *            Error message.
     * 
     * @return OIDMessage.
     */
    public static OIDMessage createErrorMessage(IDHTPeerAddress openidOwnerAddress, OIDAuthError payload)
    {
        // Errors share the AUTH_REPLY tag with normal replies, so receivers can tell them apart
        // only by payload class.
        return new OIDMessage(openidOwnerAddress, OIDMessageType.AUTH_REPLY, payload);
    }

    /**
     * Creates an authentication request message.
     * 
     * @param openidOwnerAddress
     * @param openIdProviderURL
     * @param relyingPartyUrl
     * @param claimedId
     * 
     * @return OIDMessage Authentication message.
     */
    public static OIDMessage createAuthMessage(IDHTPeerAddress openidOwnerAddress, String openIdProviderURL,
            String relyingPartyUrl, String claimedId)
    {
        // Passes null for actualId.
        return createAuthMessage(openidOwnerAddress, openIdProviderURL, relyingPartyUrl, claimedId, null);
    }

    /**
     * Creates an authentication request message.
     * 
     * @param openidOwnerAddress
     * @param openIdProviderURL
     * @param relyingPartyUrl
     * @param claimedId
     * @param actualId
     * 
     * @return OIDMessage Authentication message.
     */
    public static OIDMessage createAuthMessage(IDHTPeerAddress openidOwnerAddress, String openIdProviderURL,
            String relyingPartyUrl, String claimedId, String actualId)
    {
        // Passes null for parameters.
        return createAuthMessage(openidOwnerAddress, openIdProviderURL, relyingPartyUrl, claimedId, actualId, null);
    }

    /**
     * Creates an authentication request message.
     * 
     * @param openidOwnerAddress
     * @param openIdProviderURL
     * @param relyingPartyUrl
     * @param claimedId
     * @param actualId
     * @param parameters
     * 
     * @return OIDMessage Authentication message.
     */
    public static OIDMessage createAuthMessage(IDHTPeerAddress openidOwnerAddress, String openIdProviderURL,
            String relyingPartyUrl, String claimedId, String actualId, Map parameters)
    {
        OIDAuthRequest payload = new OIDAuthRequest(openIdProviderURL, relyingPartyUrl, claimedId, actualId, parameters);

        return createAuthMessage(openidOwnerAddress, payload);
    }

    /**
     * @param openidOwnerAddress
     * @param message
     * 
     * @return OIDMessage Authentication message.
     */
    public static OIDMessage createAuthMessage(IDHTPeerAddress openidOwnerAddress, OIDAuthRequest message)
    {
        // AUTH is the only tag that OIDRequestHandler treats as an authentication request.
        return new OIDMessage(openidOwnerAddress, OIDMessageType.AUTH, message);
    }

    /**
     * Creates an authentication reply message.
     * 
     * @param openidOwnerAddress
     *            .
     * @param oidAuthReply
     *            Authentication reply.
     * 
     * @return OIDMessage Authentication reply message.
     */
    public static OIDMessage createAuthReplyMessage(IDHTPeerAddress openidOwnerAddress, OIDAuthReply oidAuthReply)
    {
        return new OIDMessage(openidOwnerAddress, OIDMessageType.AUTH_REPLY, oidAuthReply);
    }

    public static OIDMessage createSecureDataMessage(IDHTPeerAddress openidOwnerAddress, OIDAuthSecureData secdat)
    {
        // Encrypted replies also use AUTH_REPLY. The payload carries the key id and the packed,
        // encrypted key and data.
        return new OIDMessage(openidOwnerAddress, OIDMessageType.AUTH_REPLY, secdat);
    }

    /**
     * @param openidOwnerAddress
     *            .
     * @param hash1
     * @param hash2part
     * 
     * @return OIDMessage Challenge message.
     */
    public static OIDMessage createChallengeMessage(IDHTPeerAddress openidOwnerAddress, String hash1,
            String hash2part)
    {
        OIDChallenge challenge = new OIDChallenge(hash1, hash2part);

        return createChallengeMessage(openidOwnerAddress, challenge);
    }

    /**
     * @param openidOwnerAddress
     *            .
     * @param challenge
     * 
     * @return OIDMessage Challenge message.
     */
    public static OIDMessage createChallengeMessage(IDHTPeerAddress openidOwnerAddress, OIDChallenge challenge)
    {
        // OIDRequestHandler answers CHALLENGE messages with a CHALLENGE_RESPONSE built from
        // handleChallenge.
        return new OIDMessage(openidOwnerAddress, OIDMessageType.CHALLENGE, challenge);
    }

    /**
     * @param openidOwnerAddress
     *            .
     * @param hash1
     * @param hash2part
     * 
     * @return OIDMessage Challenge response message.
     */
    public static OIDMessage createChallengeResponseMessage(IDHTPeerAddress openidOwnerAddress, String hash1,
            String hash2part)
    {
        OIDChallenge challenge = new OIDChallenge(hash1, hash2part);

        return createChallengeResponseMessage(openidOwnerAddress, challenge);
    }

    /**
     * Creates a challenge response message.
     * 
     * @param openidOwnerAddress
     *            .
     * @param challenge
     *            Challenge.
     * 
     * @return OIDMessage Challenge response message.
     */
    public static OIDMessage createChallengeResponseMessage(IDHTPeerAddress openidOwnerAddress, OIDChallenge challenge)
    {
        // Carries the OIDChallenge returned by handleChallenge.
        return new OIDMessage(openidOwnerAddress, OIDMessageType.CHALLENGE_RESPONSE, challenge);
    }

}
