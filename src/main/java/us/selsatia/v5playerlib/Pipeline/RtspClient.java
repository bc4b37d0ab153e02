/*
 * Runs a native RTSP client on whatever thread calls run(), polling it every 10 ms and handing
 * each received frame straight to the sink registered for its mime type. Once the session is
 * described, stream 0's tracks are announced to their sinks with a total of -1 and a chunk
 * duration of 0. After a start-up period the loop stops and reports a source failure when the
 * client says it is no longer playing. terminate() stops and joins the loop from another thread.
 * The native client is disconnected when the loop ends and released in finalize.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import us.selsatia.v5playerlib.MediaEventHandler;

public class RtspClient implements MediaReader {
    private final String TAG = getClass().getSimpleName();
    private final MediaEventHandler eventreceiver_;
    private Uri uri_;
    private final Map<String, LinkedList<MediaData>> out_;
    private final Map<String, MediaSink> receivers_;
    private long clientDescriptor_ = 0;
    private boolean work_;
    /**
     * The thread running run(); terminate() joins it.
     */
    private Thread worker_ = null;
    private boolean needduration_;

    public RtspClient(Uri uri, MediaEventHandler receiver) {
        eventreceiver_ = receiver;
        needduration_ = true;
        clientDescriptor_ = createClient();
        out_ = new HashMap<>();
        receivers_ = new HashMap<>();
        uri_ = uri;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseClient(clientDescriptor_);
        super.finalize();
    }

    @Override
    public int available(String mimeType) {
        LinkedList<MediaData> queue = out_.get(mimeType);
        return queue != null ? queue.size() : 0;
    }

    @Override
    public void setSink(String mimeType, MediaSink sink) {
        // Registering a sink also creates an empty queue, whose size is what available() reports.
        receivers_.put(mimeType, sink);
        out_.put(mimeType, new LinkedList<MediaData>());
    }

    @Override
    public void terminate() {
        work_ = false;
        // Skipping the join when called from the worker itself keeps a thread from waiting on its
        // own end.
        if(worker_ != null && worker_ != Thread.currentThread()) {
            try {
                worker_.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker_ = null;
        }
    }

    @Override
    public void run() {
        int pausecount = 0;
        worker_ = Thread.currentThread();
        work_ = true;
        connect(clientDescriptor_, uri_.toString(), true);
        while(work_) {
            processMessages();
            if(needduration_ && described(clientDescriptor_, 0)) {
                needduration_ = false;
                for(int i = 0; i < channelCount(clientDescriptor_, 0); i++) {
                    final String channelmime = channelMimeType(clientDescriptor_, 0, i);
                    MediaSink out = receivers_.get(channelmime);
                    if(out != null) {
                        Log.i(TAG, "Set live for track " + i + " " + channelmime);
                        out.streamDuration(channelmime, i, -1, 0);
                    }
                }
            }
            // At most one frame is taken per pass, so with the 10 ms sleep the loop delivers at
            // most about 100 frames a second.
            if(hasFrame(clientDescriptor_, 0)) {
                MediaData data = popFrame(clientDescriptor_, 0);
                final MediaSink s = receivers_.get(data.type());
                // A frame whose sink is absent or not ready is dropped rather than queued, and
                // logged as having no sink.
                if (s != null && s.isReady(data.type())) {
                    s.nextFrame(data);
                } else {
                    Log.e(TAG, "No sink for " + data.type());
                }
            }

            // after a startup grace period, stop once the client is no longer playing
            if(pausecount > 1000) {
                // 1000 passes of at least 10 ms each give at least 10 seconds before playing() is
                // first checked; after that it is checked on every pass.
                if(!playing(clientDescriptor_)) {
                    work_ = false;
                    if(eventreceiver_ != null) {
                        eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_FAILURE, "Rtsp source failed");
                    }
                }
            } else {
                pausecount++;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, but the disconnect below still runs.
                break;
            }
        }
        disconnect(clientDescriptor_);
        Log.i(TAG, "Finished");
    }

    private native long createClient();
    private native void releaseClient(long descriptor);
    private native void connect(long descriptor, String uri, boolean record);
    private native void disconnect(long descriptor);
    private native void processMessages();
    private native boolean hasFrame(long descriptor, int channel);
    private native MediaData popFrame(long descriptor, int channel);
    private native boolean playing(long descriptor);
    private native boolean described(long descriptor, int stream);
    private native int channelCount(long descriptor, int stream);
    private native String channelMimeType(long descriptor, int stream, int track);

}
