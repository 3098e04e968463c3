package com.selroria.common.nio.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logging helpers of the NIO layer.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Logs the message with the throwable's text at the given level; the
     * stack trace is added only when the logger is at debug.
     */
    public static void log(Logger logger, Level level, String message, Throwable t) {
        // Skips building the text when the level is off.
        if (!logger.isEnabledFor(level)) {
            return;
        }
        // The full stack trace is logged only at debug; otherwise one line keeps the log short.
        if (logger.isDebugEnabled()) {
            logger.log(level, message, t);
        } else {
            logger.log(level, message + ": " + toString(t));
        }
    }

    /**
     * @return the throwable's message, else its cause's message, else its
     *         class name
     */
    public static String toString(Throwable t) {
        String message;
        // Wrapping exceptions often have no message of their own, so the cause's is used. For
        // example, a null message whose cause says "Connection refused" gives "Connection
        // refused".
        if (t.getMessage() == null && t.getCause() != null) {
            message = t.getCause().getMessage();
        } else {
            message = t.getMessage();
        }
        if (message == null) {
            // A throwable with no message anywhere still yields text: its class name.
            message = t.getClass().getName();
        }
        return message;
    }
}
