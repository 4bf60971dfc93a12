package org.lorlerix.utils;

/**
 * The HTTP methods HttpApiQuery sends.
 */
public enum HttpApiQueryType {
    /**
     * Only GET and POST exist; any other method needs a new constant.
     */
    GET,
    POST
}
