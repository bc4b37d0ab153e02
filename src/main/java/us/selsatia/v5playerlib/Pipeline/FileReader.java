/*
 * Streams the bytes of a content Uri to the one MediaSink registered under the reader's mime type.
 * run is executed on a worker thread: it opens the stream through the Context's ContentResolver,
 * queues each block it reads as MediaData, and hands queued blocks over in order while the sink
 * isReady. setSink must be called before run, and terminate stops the worker and joins it. Open
 * and read errors go to the MediaEventHandler when one is given.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import us.selsatia.v5playerlib.MediaEventHandler;

public class FileReader implements MediaReader {

    private final String TAG = getClass().getSimpleName();
    private boolean work_;
    private final Map<String, MediaSink> receivers_;
    private Thread worker_ = null;
    private final MediaEventHandler eventreceiver_;
    private final LinkedList<MediaData> data_;
    private final String mimeType_;
    private final Context context_;
    private final Uri uri_;
    /**
     * Each block gets a fresh array of this size, and MediaData's length holds the number of bytes
     * actually read.
     */
    private final int READ_BLOCK_SIZE = 100000;

    public FileReader(Context context, Uri uri, String mimeType, MediaEventHandler eventreceiver) {
        eventreceiver_ = eventreceiver;
        work_ = true;
        receivers_ = new HashMap<String, MediaSink>();
        mimeType_  = mimeType;
        data_ = new LinkedList<MediaData>();
        context_ = context;
        uri_ = uri;
    }

    @Override
    public int available(String mimeType) {
        return data_.size();
    }

    @Override
    public void setSink(String mimeType, MediaSink sink) {
        receivers_.put(mimeType, sink);
    }

    @Override
    public void run() {
        worker_ = Thread.currentThread();
        work_ = true;
        try (InputStream is = context_.getContentResolver().openInputStream(uri_)) {
            // The sink is looked up once, so a sink set later is not seen; with no sink the loop
            // is skipped and only a warning is logged.
            MediaSink receiver = receivers_.get(mimeType_);
            while (work_ && receiver != null) {
                // Reading only when bytes are available without blocking lets the loop keep
                // draining the queue.
                int sz = is.available();
                if (sz > 0) {
                    byte[] buffer = new byte[READ_BLOCK_SIZE];
                    int read = is.read(buffer);
                    Log.v(TAG, read + " was read");
                    data_.add(new MediaData(mimeType_, buffer, read, 0, 0, 0));
                }
                while (work_ && receiver.isReady(mimeType_) && data_.size() > 0) {
                    receiver.nextFrame(data_.removeFirst());
                }
                // When nothing is readable and nothing is queued, the run ends; otherwise the loop
                // polls every 10 ms.
                if (sz==0) {
                    if (data_.size() == 0)
                        break;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
            if (receiver == null) {
                Log.w(TAG, "No sink for data " + mimeType_);
            }
            Log.i(TAG, "Finshed");
        }
        catch(FileNotFoundException ex) {
            ex.printStackTrace();
            if (eventreceiver_ != null)
                eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_NOT_FOUND, "File not found");
        }
        catch(IOException ex){
            ex.printStackTrace();
            if (eventreceiver_ != null)
                eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_FAILURE, "Can not read data from file");
        }
    }

    @Override
    public void terminate() {
        work_ = false;
        // The join is skipped on the worker thread itself, where it would wait forever.
        if (worker_ != null && worker_ != Thread.currentThread()) {
            try {
                worker_.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            worker_ = null;
        }
    }
}
