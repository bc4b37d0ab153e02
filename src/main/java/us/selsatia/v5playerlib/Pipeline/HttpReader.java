/*
 * Streams one HTTP resource to the MediaSink registered for the reader's mime type. run is
 * executed on a worker thread and connects the stored HttpURLConnection with GET. On a 200
 * response it reads the body in blocks into a FIFO queue, which it drains to the sink while the
 * sink isReady; after the end of the body it keeps draining until the queue is empty. Responses
 * other than 200 and I/O errors are reported to the MediaEventHandler. terminate clears the work
 * flag and joins the worker.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import us.selsatia.v5playerlib.MediaEventHandler;

public class HttpReader implements MediaReader {

    private final String TAG = getClass().getSimpleName();
    private boolean work_;
    private final Map<String, MediaSink> receivers_;
    private Thread worker_ = null;
    private final MediaEventHandler eventreceiver_;
    private final LinkedList<MediaData> data_;
    private final String mimeType_;
    private HttpURLConnection httpConn;
    private final int READ_BLOCK_SIZE = 10000;

    /**
     * On a malformed URL the error is reported and httpConn stays null, so run only logs and
     * exits.
     */
    public HttpReader(Uri uri, String mimeType, MediaEventHandler eventreceiver) {
        eventreceiver_ = eventreceiver;
        try {
            URL url = new URL(uri.toString());
            httpConn = (HttpURLConnection) url.openConnection();
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
            if (eventreceiver_ != null)
                eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_NOT_FOUND, "Wrong url");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        work_ = true;
        receivers_ = new HashMap<String, MediaSink>();
        mimeType_  = mimeType;
        data_ = new LinkedList<MediaData>();
    }

    /**
     * This constructor does not connect; run sets the method and connects.
     */
    public HttpReader(HttpURLConnection httpConn, String mimeType, MediaEventHandler eventreceiver) {
        eventreceiver_ = eventreceiver;
        this.httpConn = httpConn;
        work_ = true;
        receivers_ = new HashMap<String, MediaSink>();
        mimeType_  = mimeType;
        data_ = new LinkedList<MediaData>();
    }


    /**
     * Counts queued blocks, not bytes, and ignores the mime type.
     */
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
        if (httpConn != null) {
            try {
                httpConn.setRequestMethod("GET");
                httpConn.connect();
                Log.i(TAG, "Connect");

                int respCode = httpConn.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                     // always check HTTP response code from server
                    String contentType = httpConn.getContentType();
                    Log.i(TAG, "content type "+ contentType);

                    // opens input stream from the HTTP connection
                    InputStream is = httpConn.getInputStream();

                    // The sink is looked up once, when the body opens; with no sink the read loop
                    // never runs.
                    MediaSink receiver = receivers_.get(mimeType_);

                    // Once read returns -1, reads stop and the loop only drains queued blocks,
                    // sleeping 10 ms while the sink is busy.
                    boolean eof = false;
                    while (work_ && receiver != null) {
                        int read = 0;
                        if (!eof) {
                            byte[] buffer = new byte[READ_BLOCK_SIZE];
                            read = is.read(buffer);
                            Log.v(TAG, read + " was read");
                            if (read > 0)
                                data_.add(new MediaData(mimeType_, buffer, read, 0, 0, 0));
                            else if (read < 0)
                                eof = true;
                        }
                        while (work_ && receiver.isReady(mimeType_) && data_.size() > 0) {
                            receiver.nextFrame(data_.removeFirst());
                        }
                        // After data arrives the loop reads again at once; the exit check and the
                        // sleep below apply only at the end of the body.
                        if (read > 0)
                            continue;
                        if (data_.size() == 0)
                            break;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                    if (receiver == null) {
                        Log.w(TAG, "No sink for data " + mimeType_);
                    }
                    is.close();
                } else {
                    Log.e(TAG, "Http response "+ respCode);
                    if (eventreceiver_ != null)
                        eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_NOT_FOUND, "Bad Http response");
                }
            } catch (IOException ex){
                ex.printStackTrace();
                if (eventreceiver_ != null)
                    eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_FAILURE, "Can not read data from url");
            } finally {
                // Also releases the body's stream when reading it failed.
                httpConn.disconnect();
            }
        } else {
            Log.e(TAG, "Can not open connection");
        }
        Log.i(TAG, "Finshed");
    }

    @Override
    public void terminate() {
        // Clearing the flag ends run's loop at its next check, and the join waits for run to
        // return; the join is skipped on the worker thread itself.
        work_ = false;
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
