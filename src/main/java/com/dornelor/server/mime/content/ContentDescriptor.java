package com.dornelor.server.mime.content;

/**
 * Describes a body part's content.
 */
public interface ContentDescriptor {

}
