/*
 * Receives MediaData frames, which upstream stages push only while isReady returns true.
 */
package us.selsatia.v5playerlib.Pipeline;

public interface MediaSink {
    String[] mimeTypes();
    void nextFrame(MediaData data);
    void streamDuration(String mimeType, int channel, long overall, long item);
    boolean isReady(String mimeType);
    void reset();
}
