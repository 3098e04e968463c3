package com.selroria.common.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The process-wide source of random numbers (session numbers, initiator ids).
 */
public final class RandomUtil {

    public static final Random RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /**
     * @return a random value over the whole short range
     */
    public static short nextShort() {
        // Draws a value from 0 to 65535, and the cast wraps the upper half to negative values:
        // 40000 becomes -25536.
        return (short) RANDOM.nextInt(1 << 16);
    }
}
