/*
 * Lists the two multipart modes as plain enum constants.
 */
package com.dornelor.server.mime;

public enum HttpMultipartMode {

    STRICT,

    BROWSER_COMPATIBLE
}
