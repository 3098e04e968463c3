package com.selroria.common.oid;

/**
 * Oid message types.
 */
public class OIDMessageType
{
    public static final byte NACK = -1;

    public static final byte AUTH = 1;
    public static final byte AUTH_REPLY = 2;
    public static final byte CHALLENGE = 3;
    public static final byte CHALLENGE_RESPONSE = 4;

    private static final String[] TYPE_NAMES = new String[] {"AUTH", "AUTH_REPLY", "CHALLENGE", "CHALLENGE_RESPONSE" };

    /**
     * Returns message type name for the specified type.
     * 
     * @param type
     *            Message type.
     * 
     * @return String Message type name.
     */
    public static String getTypeName(byte type)
    {
        if (type == NACK)
        {
            return "NACK";
        }

        // Tags map to TYPE_NAMES at tag minus one, so 3 gives index 2, "CHALLENGE". Tags 0 or 5
        // fall outside and give "UNKNOWN-0" or "UNKNOWN-5".
        final byte n = (byte) (type - 1);
        if ((n < 0) || (n >= TYPE_NAMES.length) || (TYPE_NAMES[n] == null))
        {
            return "UNKNOWN-" + type;
        }

        return TYPE_NAMES[n];
    }

}
