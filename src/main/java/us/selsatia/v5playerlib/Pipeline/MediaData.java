/*
 * Holds one chunk or frame passed between pipeline stages: a mime type, a channel, a byte array
 * whose first length bytes are valid, a sequence number, a timestamp and a key-frame flag.
 */
package us.selsatia.v5playerlib.Pipeline;

public class MediaData {
    private final String type_;
    private final int channel_;
    private final byte[] data_;
    private final int length_;
    private final long sequence_;
    private final long timestamp_;
    private boolean keyFrame_;

    public MediaData(String type, byte[] data, int length, int channel, long sequence, long timestamp, boolean keyFrame) {
        type_ = type;
        channel_ = channel;
        data_ = data;
        sequence_ = sequence;
        length_ = length;
        timestamp_ = timestamp;
        keyFrame_ = keyFrame;
    }
    /**
     * Same as the full constructor with keyFrame false; the readers use it for raw blocks.
     */
    public MediaData(String type, byte[] data, int length, int channel, long sequence, long timestamp) {
        type_ = type;
        channel_ = channel;
        data_ = data;
        sequence_ = sequence;
        length_ = length;
        timestamp_ = timestamp;
        keyFrame_ = false;
    }

    byte[] data() { return data_;}
    int length() { return length_;}
    long sequence() { return sequence_;}
    long timestamp() { return timestamp_;}
    String type() {return type_;}
    int channel() {return channel_;}
    boolean keyFrame() {return keyFrame_;}
}
