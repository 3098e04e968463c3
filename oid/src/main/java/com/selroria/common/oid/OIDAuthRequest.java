/*
 * Value object carried as the payload of an authentication request. It holds the provider URL, the
 * relying party URL, the claimed id, an optional actual id and a raw parameter map. The shorter
 * constructors all delegate to the five-argument one, passing null for whatever they omit. Every
 * setter replaces a field by reference without validation.
 */
package com.selroria.common.oid;

import java.util.Map;

/**
 * Oid Authentication request.
 */
public final class OIDAuthRequest implements OIDPayload
{

    private String relyingPartyUrl;
    private String claimedId;
    private String actualId;
    private String openIdProviderURL;
    /**
     * Raw Map with no declared key or value types; it may be null.
     */
    private Map parameters;

    public OIDAuthRequest()
    {
        super();
    }

    /**
     * Leaves both actualId and parameters null.
     */
    public OIDAuthRequest(String openIdProviderURL, String relyingPartyUrl, String claimedId)
    {
        this(openIdProviderURL, relyingPartyUrl, claimedId, null, null);
    }

    public OIDAuthRequest(String openIdProviderURL, String relyingPartyUrl, String claimedId, String actualId)
    {
        this(openIdProviderURL, relyingPartyUrl, claimedId, actualId, null);
    }

    /**
     * This overload differs from the four-String one only by the Map type, and it leaves actualId
     * null.
     */
    public OIDAuthRequest(String openIdProviderURL, String relyingPartyUrl, String claimedId, Map parameters)
    {
        this(openIdProviderURL, relyingPartyUrl, claimedId, null, parameters);
    }

    /**
     * Stores the caller's map reference itself, so later changes the caller makes to it are
     * visible through getParameters.
     */
    public OIDAuthRequest(String openIdProviderURL, String relyingPartyUrl, String claimedId, String actualId,
            Map parameters)
    {
        super();
        this.relyingPartyUrl = relyingPartyUrl;
        this.claimedId = claimedId;
        this.openIdProviderURL = openIdProviderURL;
        this.actualId = actualId;
        this.parameters = parameters;
    }

    public String getRelyingPartyUrl()
    {
        return relyingPartyUrl;
    }

    public void setRelyingPartyUrl(String relyingPartyUrl)
    {
        this.relyingPartyUrl = relyingPartyUrl;
    }

    public String getClaimedId()
    {
        return claimedId;
    }

    public void setClaimedId(String claimedId)
    {
        this.claimedId = claimedId;
    }

    public String getActualId()
    {
        return actualId;
    }

    public void setActualId(String actualId)
    {
        this.actualId = actualId;
    }

    public String getOpenIdProviderURL()
    {
        return openIdProviderURL;
    }

    public void setOpenIdProviderURL(String openIdProviderURL)
    {
        this.openIdProviderURL = openIdProviderURL;
    }

    public Map getParameters()
    {
        return parameters;
    }

    public void setParameters(Map parameters)
    {
        this.parameters = parameters;
    }

}
