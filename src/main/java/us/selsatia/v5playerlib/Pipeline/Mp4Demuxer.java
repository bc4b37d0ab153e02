/*
 * Takes "video/mp4" chunks and splits them with a native parser into per-track frames, which are
 * queued by mime type and handed to each sink while it reports ready. Durations come from the
 * parser itself: once stream 0 is described, each track's sink receives that track's duration.
 * setSink must come before data for a type, or that type's frames are dropped. Each setSink call
 * makes the durations go out again at the next chunk.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Mp4Demuxer implements MediaSink, MediaSource {
    private final String TAG = getClass().getSimpleName();
    private final String[] supportedTypes_ = new String[] {"video/mp4"};
    private final Map<String, LinkedList<MediaData>> out_;
    private final Map<String, MediaSink> receivers_;
    private long parserDescriptor_  = 0;
    /**
     * True until durations have been sent; setSink sets it again, reset() does not.
     */
    private boolean needduration_ = true;

    public Mp4Demuxer() {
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
                    Log.w(TAG, "No sink for data " + single.type());
                }
            }
        }
        // Polled after each chunk, so durations go out on the first call where stream 0 reports
        // described, even if that chunk produced no frames.
        if(needduration_ && described(parserDescriptor_, 0)) {
            needduration_ = false;
            for(int i = 0; i < channelCount(parserDescriptor_, 0); i++) {
                final String channelmime = channelMimeType(parserDescriptor_, 0, i);
                MediaSink out = receivers_.get(channelmime);
                if(out != null) {
                    // The track's duration is passed as both the total and the chunk duration.
                    final long totalDuration = duration(parserDescriptor_, 0, i);
                    Log.i(TAG, "Set live for track " + i + " " + channelmime);
                    out.streamDuration(channelmime, i, totalDuration, totalDuration);
                }
            }
        }
        // Only new input triggers draining, so frames a sink refused stay queued until the next
        // chunk; available() reports their count.
        for(Map.Entry<String, MediaSink> entry : receivers_.entrySet()) {
            final LinkedList<MediaData> sinkdata = out_.get(entry.getKey());
            final MediaSink out = entry.getValue();
            if(out != null && sinkdata != null) {
                while(out.isReady(entry.getKey()) && !sinkdata.isEmpty()) {
                    out.nextFrame(sinkdata.removeFirst());
                }
            }
        }
    }

    @Override
    public boolean isReady(String mimeType) {
        return true;
    }

    @Override
    public void reset() {
        // Empties the queues of all registered sinks; needduration_ is left as is, so durations
        // are not resent after a reset unless setSink is called.
        reset(parserDescriptor_);
        for(Map.Entry<String, MediaSink> entry: receivers_.entrySet()) {
            out_.put(entry.getKey(), new LinkedList<MediaData>());
        }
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
        needduration_ = true;
    }

    /**
     * Durations from upstream are ignored; this demuxer reads its own from the parser.
     */
    @Override
    public void streamDuration(String mimeType, int channel, long totalDuration, long chunkDuration) {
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
