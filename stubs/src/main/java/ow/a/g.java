// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

/**
 * The 8-byte header that DHT messages carry: a marker, the routing style, the routing algorithm,
 * the application and its version. A node accepts only messages whose header matches its own.
 * It is not a cryptographic signature.
 */
public final class g {
    private static final int LENGTH = 8;

    private static final byte MARK_1 = 'O';

    private static final byte MARK_2 = 'W';

    /** A field of this value in an accepting header accepts any value. */
    private static final byte ANY = (byte) 0xFF;

    private g() {
    }

    /**
     * @return the header for this routing style, algorithm, application and version
     */
    public static byte[] a(byte styleId, byte algorithmId, short applicationId, short applicationVersion) {
        return new byte[] { MARK_1, MARK_2, styleId, algorithmId,
                (byte) (applicationId >> 8), (byte) applicationId,
                (byte) (applicationVersion >> 8), (byte) applicationVersion };
    }

    /**
     * @return the header that accepts the messages of every style, algorithm and application
     */
    public static byte[] yD() {
        return new byte[] { MARK_1, MARK_2, ANY, ANY, ANY, ANY, ANY, ANY };
    }

    /**
     * @return the length of a header in bytes
     */
    public static int yC() {
        return LENGTH;
    }

    /**
     * @return true if the header matches the accepting header: the same marker, and each other
     *         field equal or accepted as any
     */
    public static boolean l(byte[] signature, byte[] accepting) {
        if (signature == null || accepting == null || signature.length != LENGTH || accepting.length != LENGTH) {
            return false;
        }
        if (signature[0] != accepting[0] || signature[1] != accepting[1]) {
            return false;
        }
        // style and algorithm are one byte each, application and version two bytes each
        return matches(signature, accepting, 2, 1) && matches(signature, accepting, 3, 1)
                && matches(signature, accepting, 4, 2) && matches(signature, accepting, 6, 2);
    }

    private static boolean matches(byte[] signature, byte[] accepting, int from, int length) {
        boolean any = true;
        boolean equal = true;
        for (int n = from; n < from + length; n++) {
            any &= accepting[n] == ANY;
            equal &= accepting[n] == signature[n];
        }
        return any || equal;
    }
}
