package com.selroria.common.oid;

/**
 * Simple bean that encapsulates secured data.
 */
public class OIDAuthSecureData implements OIDPayload
{

    /**
     * Message digest of the key identifier (key hash).
     */
    private String hashId;

    /**
     * Encrypted data.
     */
    private byte[] data;

    /**
     * Constructs a default instance.
     */
    public OIDAuthSecureData()
    {
        super();
    }

    /**
     * Constructs an instance containing the specified data and hash id.
     * 
     * @param hashId
     * @param data
     */
    public OIDAuthSecureData(String hashId, byte[] data)
    {
        // The array is kept by reference, not copied, so the caller's later writes change the
        // stored encrypted data.
        super();
        this.hashId = hashId;
        this.data = data;
    }

    /**
     * @return Returns the hashId.
     */
    public String getHashId()
    {
        return this.hashId;
    }

    /**
     * @param hashId
     *            The hashId to set.
     */
    public void setHashId(String hashId)
    {
        this.hashId = hashId;
    }

    /**
     * @return Returns the data.
     */
    public byte[] getData()
    {
        // Returns the stored array itself, so writing into it changes this object's data.
        return this.data;
    }

    /**
     * @param data
     *            The data to set.
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }

}
