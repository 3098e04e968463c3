package com.selroria.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * @return every byte left in the stream; null for a null stream
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // Reads up to the end of the stream and leaves it open.
        return in == null ? null : in.readAllBytes();
    }
}
