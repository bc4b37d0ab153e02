/*
 * Splits incoming "application/meta" chunks into complete metadata frames with a native parser and
 * keeps a smoothed delay per channel, read from each frame's JSON. Every frame is then passed to
 * all registered sinks with its timestamp moved earlier by that delay plus 300. The native parser
 * lives behind parserDescriptor_, which the constructor creates and finalize frees. nextFrame
 * feeds the parser and drains it in one pass, and the per-channel averages in delay_ carry over
 * between frames until reset() clears them.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataFramer implements MediaSink, MediaSource {
    private final String TAG = getClass().getSimpleName();
    private final String[] supportedTypes_ = new String[] {"application/meta"};
    private final Map<String, MediaSink> receivers_;
    /**
     * Handle of the native parser; every native call takes it.
     */
    private long parserDescriptor_;
    /**
     * Smoothed delay per channel, read and rewritten for each frame; a channel with no entry
     * starts from 0.
     */
    private final SparseArray<Double> delay_;

    public MetadataFramer() {
        parserDescriptor_ = createDemuxer();
        receivers_ = new HashMap<>();
        delay_ = new SparseArray<>();
    }

    @Override
    protected void finalize() throws Throwable {
        releaseDemuxer(parserDescriptor_);
        super.finalize();
    }

    @Override
    public void nextFrame(MediaData data) {
        // A positive result means the parser accepted the bytes; only then are finished frames
        // popped, all of them, before returning.
        if(parseFrame(parserDescriptor_, data.channel(), data.data(), data.length(), data.timestamp(), data.sequence()) > 0) {
            while(hasFrame(parserDescriptor_, data.channel())) {
                MediaData frame = popFrame(parserDescriptor_, data.channel());
                final Double delay = delay_.get(frame.channel());
                double averageDelay = delay == null? 0 : delay;
                try {
                    final JSONObject jsonRoot = new JSONObject(new String(frame.data(), 0, frame.length()));
                    for (final Iterator<String> iter = jsonRoot.keys(); iter.hasNext();) {
                        final JSONObject message = jsonRoot.getJSONObject(iter.next());
                        if(message.has("timestamp")) {
                            final JSONObject timestamp = message.getJSONObject("timestamp");
                            // Each new delay counts for 1/30 of the average: from 0, a reported 60
                            // gives 2, and a second 60 gives (2*29+60)/30 ≈ 3.93. When several
                            // top-level entries carry a delay, each updates the average in turn.
                            if(timestamp != null && timestamp.has("delay")) {
                                // smoothed running average of the reported delay
                                averageDelay = (averageDelay*29 + timestamp.getDouble("delay")) / 30;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // This still runs when the JSON fails, so the frame goes out with the last
                    // stored average. An average of 45.7 gives 300 + 45 = 345, so a timestamp of
                    // 10000 is sent as 9655.
                    final int delaySum = 300 + (int) averageDelay;
                    delay_.put(frame.channel(), averageDelay);
                    for (final Map.Entry<String, MediaSink> entry : receivers_.entrySet()) {
                        MediaSink out = entry.getValue();
                        if (out != null && out.isReady(entry.getKey())) {
                            // Each ready sink gets a new MediaData built from the frame's fields;
                            // a sink that is not ready misses this frame, since nothing is queued
                            // for later.
                            out.nextFrame(new MediaData(frame.type(), frame.data(), frame.length(), frame.channel(), frame.sequence(), frame.timestamp() - delaySum));
                        }
                    }
                }
            }
        }
    }

    @Override
    public int available(String mimeType) {
        // No output queue is kept, so there is nothing pending to report.
        return 0;
    }

    @Override
    public boolean isReady(String mimeType) {
        return true;
    }

    @Override
    public void streamDuration(String mimeType, int channel, long totalDuration, long chunkDuration) {
        // Forwarded only to a sink registered under exactly this mime type.
        final MediaSink outsink = receivers_.get(mimeType);
        if(outsink != null) {
            outsink.streamDuration(mimeType, channel, totalDuration, chunkDuration);
        }
    }

    @Override
    public void reset() {
        // Clears the native parser's state and the delay averages, so smoothing restarts from 0 on
        // every channel.
        reset(parserDescriptor_);
        delay_.clear();
    }

    @Override
    public String[] mimeTypes() {
        return supportedTypes_;
    }

    @Override
    public void setSink(String mimeType, MediaSink sink) {
        receivers_.put(mimeType, sink);
    }

    private native long createDemuxer();
    private native void releaseDemuxer(long descriptor);
    private native void reset(long descriptor);
    private native int parseFrame(long descriptor, int channel, byte[] frame, int length, long timestamp, long sequence);
    private native boolean hasFrame(long descriptor, int channel);
    private native MediaData popFrame(long descriptor, int channel);
}
