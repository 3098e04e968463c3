package com.selroria.common.oid;

/**
 * An OpenId Authentication error.
 */
public final class OIDAuthError implements OIDPayload
{

    private String errorMsg;

    /**
     * Constructs a default instance.
     */
    public OIDAuthError()
    {
        super();
    }

    /**
     * Constructs an instance with the specified error message.
     * 
     * @param errorMsg
     */
    public OIDAuthError(String errorMsg)
    {
        super();
        this.errorMsg = errorMsg;
    }

    /**
     * @return Returns the errorMsg.
     */
    public String getErrorMessage()
    {
        return this.errorMsg;
    }

    /**
     * @param errorMsg
     *            The errorMsg to set.
     */
    public void setErrorMessage(String errorMsg)
    {
        // Null is stored as given, and getErrorMessage then returns null.
        this.errorMsg = errorMsg;
    }

}
