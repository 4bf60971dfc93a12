package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * Hands out the library's loggers, through SLF4J.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        // Delegates to SLF4J, which names the logger after the class.
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
