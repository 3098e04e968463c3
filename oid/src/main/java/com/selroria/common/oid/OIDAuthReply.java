/*
 * Value object carried as the payload of an authentication reply. It holds an acceptance flag, a
 * relying party URL and a raw parameter map, all stored by reference with no checks.
 */
package com.selroria.common.oid;

import java.util.Map;

/**
 * An OpenID Authentication reply.
 */
public final class OIDAuthReply implements OIDPayload
{

    private boolean isAccepted;
    private String relyingPartyUrl;
    private Map parameters;

    public OIDAuthReply()
    {
        super();
    }

    public OIDAuthReply(boolean isAccepted)
    {
        super();
        this.isAccepted = isAccepted;
    }

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public OIDAuthReply(String relyingPartyUrl, Boolean isAccepted, Map parameters)
    {
        super();
        this.relyingPartyUrl = relyingPartyUrl;
        this.isAccepted = isAccepted;
        this.parameters = parameters;
    }

    public boolean isAccepted()
    {
        return isAccepted;
    }

    public void setAccepted(boolean isAccepted)
    {
        this.isAccepted = isAccepted;
    }

    public Map getParameters()
    {
        return parameters;
    }

    public void setParameters(Map parameters)
    {
        this.parameters = parameters;
    }

    /**
     * The class is final, so this protected accessor can be used only by code in this package.
     */
    protected String getRelyingPartyUrl()
    {
        return relyingPartyUrl;
    }

    protected void setRelyingPartyUrl(String relyingPartyUrl)
    {
        this.relyingPartyUrl = relyingPartyUrl;
    }

}
