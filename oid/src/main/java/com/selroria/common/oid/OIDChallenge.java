package com.selroria.common.oid;

/**
 * Encapsulates a challenge-response.
 */
public final class OIDChallenge implements OIDPayload
{

    private String hash1;
    private String hash2part;

    /**
     * Constructs a default instance.
     */
    public OIDChallenge()
    {
        // Leaves hash1 and hash2part null until their setters run.
        super();
    }

    /**
     * Constructs a challenge that contains the specified hash1 and hash2part.
     * 
     * @param hash1
     * @param hash2part
     */
    public OIDChallenge(String hash1, String hash2part)
    {
        // Both values are stored as given, with no null or format check.
        super();
        this.hash1 = hash1;
        this.hash2part = hash2part;
    }

    /**
     * @return Returns the hash1.
     */
    public String getHash1()
    {
        return hash1;
    }

    /**
     * @param hash1
     *            The hash1 to set.
     */
    public void setHash1(String hash1)
    {
        this.hash1 = hash1;
    }

    /**
     * @return Returns the hash2part.
     */
    public String getHash2part()
    {
        return hash2part;
    }

    /**
     * @param hash2part
     *            The hash2part to set.
     */
    public void setHash2part(String hash2part)
    {
        this.hash2part = hash2part;
    }

}
