/*
 * Takes "video/quicktime" chunks and splits them with a native parser into per-track frames. Each
 * frame is queued under its mime type, and queued frames are pushed to the matching sink while
 * that sink reports ready. Sinks must be registered with setSink before data arrives, since frames
 * whose type has no queue are dropped. Totals set through streamDuration are kept and, once the
 * parser has described stream 0, sent one time to the sink of each track, until reset() asks for
 * them again.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Mp2tDemuxer implements MediaSink, MediaSource {
    private final String TAG = getClass().getSimpleName();
    private final String[] supportedTypes_ = new String[] {"video/quicktime"};
    /**
     * Per-mime queues holding frames a sink was not yet ready for; only setSink and reset() create
     * them.
     */
    private final Map<String, LinkedList<MediaData>> out_;
    private final Map<String, MediaSink> receivers_;
    private long parserDescriptor_  = 0;
    private long totalDuration_ = 0;
    /**
     * Stays 0 until streamDuration has been called.
     */
    private long chunkDuration_;
    /**
     * True until durations have gone out to the track sinks; reset() sets it again.
     */
    private boolean needduration_ = true;

    public Mp2tDemuxer() {
        parserDescriptor_ = createDemuxer();
        out_ = new HashMap<>();
        receivers_ = new HashMap<>();
    }

    @Override
    protected void finalize() throws Throwable {
        releaseDemuxer(parserDescriptor_);
        super.finalize();
    }

    @Override
    public void nextFrame(MediaData data) {
        Log.v(TAG, "Received " + data.length() + " " + data.type() + " bytes");
        if(parseFrame(parserDescriptor_, data.channel(), data.data(), data.length(), data.timestamp(), data.sequence()) > 0) {
            while(hasFrame(parserDescriptor_, data.channel())) {
                MediaData single = popFrame(parserDescriptor_, data.channel());
                LinkedList<MediaData> out = out_.get(single.type());
                if(out != null) {
                    out.add(single);
                    Log.d(TAG, "Got frame channel=" + single.type() + ", sequence=" + single.sequence() + ", size=" + single.length() + " frames count=" + out.size());
                } else {
                    Log.w(TAG, "No sink for data " + single.type() + " channel=" + single.channel());
                }
            }
        }
        // Checked after every chunk, so durations go out on the first call where stream 0 is
        // described, using whatever totals streamDuration has stored by then.
        if(needduration_ && described(parserDescriptor_, 0)) {
            needduration_ = false;
            for(int i = 0; i < channelCount(parserDescriptor_, 0); i++) {
                final String channelmime = channelMimeType(parserDescriptor_, 0, i);
                MediaSink out = receivers_.get(channelmime);
                if(out != null) {
                    Log.i(TAG, "Set duration for track " + i + " " + channelmime);
                    out.streamDuration(channelmime, i, totalDuration_, chunkDuration_);
                }
            }
        }
        // Queues drain only here, so frames left while a sink is not ready wait for the next
        // incoming chunk; available() reports how many are waiting.
        for(Map.Entry<String, MediaSink> entry : receivers_.entrySet()) {
            final LinkedList<MediaData> sinkdata = out_.get(entry.getKey());
            final MediaSink out = entry.getValue();
            if(out != null && sinkdata != null) {
                // Frames leave in arrival order and stop as soon as the sink reports not ready.
                while(out.isReady(entry.getKey()) && !sinkdata.isEmpty()) {
                    out.nextFrame(sinkdata.removeFirst());
                }
            }
        }
    }

    @Override
    public boolean isReady(String mimeType) { return true;  }

    @Override
    public void streamDuration(String mimeType, int channel, long totalDuration, long chunkDuration) {
        // Stored for the per-track announcement in nextFrame, and also forwarded now to a sink
        // registered under exactly this mime type.
        totalDuration_ = totalDuration;
        chunkDuration_ = chunkDuration;
        final MediaSink outsink = receivers_.get(mimeType);
        if(outsink != null) {
            outsink.streamDuration(mimeType, channel, totalDuration_, chunkDuration_);
        }
    }

    @Override
    public void reset() {
        reset(parserDescriptor_);
        for(Map.Entry<String, MediaSink> entry: receivers_.entrySet()) {
            // Drops queued frames by giving every registered sink a fresh empty queue.
            out_.put(entry.getKey(), new LinkedList<MediaData>());
        }
        needduration_ = true;
    }

    @Override
    public String[] mimeTypes() {
        return supportedTypes_;
    }

    @Override
    public int available(String mimeType) {
        LinkedList<MediaData> queue = out_.get(mimeType);
        return queue != null ? queue.size() : 0;
    }

    @Override
    public void setSink(String mimeType, MediaSink sink) {
        receivers_.put(mimeType, sink);
        out_.put(mimeType, new LinkedList<MediaData>());
    }

    private native long createDemuxer();
    private native void releaseDemuxer(long descriptor);
    private native void reset(long descriptor);
    private native int parseFrame(long descriptor, int channel, byte[] frame, int length, long timestamp, long sequence);
    private native boolean hasFrame(long descriptor, int channel);
    private native MediaData popFrame(long descriptor, int channel);
    private native boolean described(long descriptor, int stream);
    private native int channelCount(long descriptor, int stream);
    private native String channelMimeType(long descriptor, int stream, int track);

    private native long duration(long descriptor, int stream, int track);
}
