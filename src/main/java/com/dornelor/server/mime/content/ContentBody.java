/*
 * Adds to ContentDescriptor writing the body's bytes to a stream and reporting its file name.
 */
package com.dornelor.server.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor {

    void writeTo(OutputStream out) throws IOException;

    String getFilename();

}
