/*
 * A stage that reports its queued items and accepts a downstream sink per mime type.
 */
package us.selsatia.v5playerlib.Pipeline;

interface MediaSource {
    int available(String mimeType);
    void setSink(String mimeType, MediaSink sink);
}
