package org.lorlerix.utils;

import org.slf4j.Logger;

/**
 * Reports a failed step as an error of the caller's logger.
 */
public class FailErrorLevelHandler {

    public void handlefailErrorLevel(String message, Logger logger, String type) {
        // Always logs at error level and never throws, so the caller carries on.
        logger.error("{} failed: {}", type, message);
    }
}
