/*
 * Parses incoming video/h264 chunks into frames with a native parser reached through a long
 * handle, and forwards the frames to sinks chosen by mime type. nextFrame feeds a chunk to the
 * parser and moves each completed frame on that channel into the queue for the frame's type. It
 * then flushes every sink's queue while that sink isReady. setSink creates both the sink entry and
 * its queue, so a frame whose type has no sink is dropped with a warning. reset empties the queues
 * and resets the parser.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class H264Framer implements MediaSink, MediaSource {
    private final String TAG = getClass().getSimpleName();
    /**
     * Handle returned by createDemuxer, passed to every native call and released in finalize.
     */
    private long parserDescriptor_ = 0;

    private final String[] supportedTypes_ = {"video/h264"};
    private final Map<String, LinkedList<MediaData>> out_;
    private final Map<String, MediaSink> receivers_;

    public H264Framer() {
        super();
        parserDescriptor_ = createDemuxer();
        out_ = new HashMap<String, LinkedList<MediaData>>();
        receivers_ = new HashMap<String, MediaSink>();
    }
    @Override
    protected void finalize() throws Throwable {
        releaseDemuxer(parserDescriptor_);
        super.finalize();
    }

    @Override
    public String[] mimeTypes() {
        return supportedTypes_;
    }

    @Override
    public void nextFrame(MediaData data) {
        Log.v(TAG, "Received "+ data.length() + " " + data.channel() + "/" + data.type() + " bytes");
        int framesCount = parseFrame(parserDescriptor_, data.channel(), data.data(), data.length(), data.timestamp(), data.sequence());
        // The parser is drained only when parseFrame reports at least one frame. The flush below
        // runs on every call, so frames held back by a busy sink go out with a later chunk.
        if (framesCount > 0) {
            while (hasFrame(parserDescriptor_,data.channel())) {
                MediaData frame = popFrame(parserDescriptor_,data.channel());
                LinkedList<MediaData> out = out_.get(frame.type());
                if (out != null) {
                    out.add(frame);
                    Log.d(TAG,"Got frame type="+frame.type()+", sequence="+frame.sequence()+", size="+frame.length()+" frames count="+out.size());
                } else Log.w(TAG, "No sink for data "+frame.type());
            }
        }
        for (Map.Entry<String, MediaSink> entry : receivers_.entrySet()) {
            final LinkedList<MediaData> out = out_.get(entry.getKey());
            final MediaSink  sink = entry.getValue();
            if (sink != null && out != null) {
                while (sink.isReady(entry.getKey()) && !out.isEmpty()) {
                    sink.nextFrame(out.removeFirst());
                }
            }
        }
    }

    @Override
    public void streamDuration(String mimeType, int channel, long overall, long item) {
        final MediaSink  sink = receivers_.get(mimeType);
        if (sink != null) sink.streamDuration(mimeType, channel, overall, item);
    }

    @Override
    public boolean isReady(String mimeType) {
        // This stage always accepts input, so upstream readers push to it without waiting.
        return true;
    }

    @Override
    public void reset() {
        for (Map.Entry<String, MediaSink> entry : receivers_.entrySet()) {
            // Gives each registered sink an empty queue, which drops any pending frames.
            out_.put(entry.getKey(), new LinkedList<MediaData>());
        }
        reset(parserDescriptor_);
    }

    @Override
    public int available(String mimeType) {
        return out_.size();
    }

    @Override
    public void setSink(String mimeType, MediaSink sink) {
        receivers_.put(mimeType, sink);
        out_.put(mimeType, new LinkedList<MediaData>());
    }

    private native long createDemuxer();
    private native void releaseDemuxer(long descriptor);
    private native int parseFrame(long descriptor, int channel, byte[] data, int size, long timestamp, long sequence);
    private native void reset(long descriptor);
    private native boolean hasFrame(long descriptor, int channel);
    private native MediaData popFrame(long descriptor, int channel);
}
