package com.selroria.common.nio.logging;

import com.selroria.common.nio.util.LogUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base class of network components that log under their own class name.
 */
public abstract class NetLogger {
    /**
     * getClass() is the runtime subclass, so each component logs under its own name.
     */
    private final Logger logger = Logger.getLogger(getClass());

    protected Logger getLogger() {
        return this.logger;
    }

    public void logDebug(String message) {
        this.logger.debug(message);
    }

    public void logInfo(String message) {
        this.logger.info(message);
    }

    public void logWarn(String message) {
        this.logger.warn(message);
    }

    public void logWarn(String message, Throwable t) {
        this.log(Level.WARN, message, t);
    }

    public void logError(String message) {
        this.logger.error(message);
    }

    public void logError(String message, Throwable t) {
        this.log(Level.ERROR, message, t);
    }

    /**
     * Logs an unexpected exception with its stack trace.
     */
    public void logException(String message, Throwable t) {
        this.logger.error(message, t);
    }

    /**
     * Logs a failed attempt that the caller recovers from.
     */
    public void logFailure(String message, Throwable t) {
        // Same level and path as logWarn with a throwable.
        this.log(Level.WARN, message, t);
    }

    /**
     * Every method taking a throwable, except logException, goes through LogUtil.
     */
    public void log(Level level, String message, Throwable t) {
        LogUtil.log(this.logger, level, message, t);
    }

    public void log(String message, Throwable t) {
        // Debug level, used for expected ends such as a connection closing.
        this.log(Level.DEBUG, message, t);
    }
}
