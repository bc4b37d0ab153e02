/*
 * Reads an HLS stream by polling its playlist and downloading each listed segment over HTTP,
 * feeding the bytes to the MediaSink registered for the reader's mime type. run builds an M3u8
 * base from the lines of the list at the connection's URL and takes stream 0. It then keeps
 * refreshing that stream's list and downloads segments with sequence numbers it has not fetched
 * yet, sending a duration to the sink before the first segment. A live list is re-read every half
 * target duration and an ended list stops after its last segment. Five failed refreshes in a row
 * report a corrupted source, and every request copies the Cookie header of the initial connection.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import us.selsatia.v5playerlib.Internal.M3u8;
import us.selsatia.v5playerlib.MediaEventHandler;

public class HlsReader implements MediaReader {

    private final String TAG = getClass().getSimpleName();
    /**
     * volatile because terminate writes it from another thread while run and the download loop
     * read it.
     */
    private volatile boolean work_;
    private final Map<String, MediaSink> receivers_;
    private Thread worker_ = null;
    private final MediaEventHandler eventreceiver_;
    /**
     * Cleared after the first segment even when no sink is registered, so a duration is offered at
     * most once per reader instance.
     */
    private boolean needduration_;
    private final LinkedList<MediaData> data_;
    private final String mimeType_;
    private HttpURLConnection httpConn;
    private final int CURRENT_STREAM = 0;
    private final int READ_BLOCK_SIZE = 10000;

    /**
     * If the URL is malformed or the connection cannot be created, httpConn stays null; only the
     * malformed case is reported.
     */
    public HlsReader(Uri uri, String mimeType, MediaEventHandler eventreceiver) {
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
        needduration_ = true;
        work_ = true;
        receivers_ = new HashMap<String, MediaSink>();
        mimeType_  = mimeType;
        data_ = new LinkedList<MediaData>();
    }
    /**
     * The given connection is never connected here. Only its URL and its Cookie request property
     * are used.
     */
    public HlsReader(HttpURLConnection httpConn, String mimeType, MediaEventHandler eventreceiver) {
        eventreceiver_ = eventreceiver;
        this.httpConn = httpConn;
        needduration_ = true;
        work_ = true;
        receivers_ = new HashMap<String, MediaSink>();
        mimeType_  = mimeType;
        data_ = new LinkedList<MediaData>();
    }

    @Override
    public void run() {
        int errcnt = 0;
        worker_ = Thread.currentThread();
        work_ = true;

        // The top-level list is fetched once; only the chosen stream's own list is refreshed in
        // the loop.
        M3u8.Base m3u8 = M3u8.instance().base(httpConn.getURL(), readListContent(httpConn.getURL()));
        M3u8.Stream s = m3u8.getStream(CURRENT_STREAM);

        if (s != null) {
            Log.w(TAG, "Stream is ended: " + s.isEnded());
            Log.w(TAG, "Stream is empty: " + s.isEmpty());

            // Starting at -1 makes the first refresh begin at the list's first sequence. After
            // that the value is only raised, so segments that slid out of a live window are
            // skipped rather than fetched again.
            int sequence = -1;
            while (work_) {
                if (s.refreshContent(readListContent(s.getSource()))) {
                    errcnt = 0;
                    if (sequence < s.getFirstSequence())
                        sequence = s.getFirstSequence();
                    // Segments from sequence up to, but not including, getLastSequence() are fetched.
                    while (work_ && sequence < s.getLastSequence()) {
                        M3u8.Item item = s.getItem(sequence++);
                        if (needduration_) {
                            MediaSink receiver = receivers_.get(mimeType_);
                            if (receiver != null) {
                                Log.w(TAG, "Overall duration: " + s.getDuration());
                                // For an ended list, overall and item are both the total duration
                                // in milliseconds. For a live list, overall is -1 and item is the
                                // first fetched segment's duration, so 6.0 s becomes 6000.
                                receiver.streamDuration(mimeType_, 0,
                                        s.isEnded() ? (long) (s.getDuration() * 1000.0) : -1,
                                        (long) ((s.isEnded() ? s.getDuration() : item.getDuration()) * 1000.0));
                            }
                            needduration_ = false;
                        }
                        // Returns only when the segment has been fully handed to the sink or work_
                        // is cleared, so segments arrive in order.
                        downloadContent(item.getSource());
                    }
                    if (!work_ || s.isEnded())
                        break;
                    try {
                        // Waits half the target duration before re-reading a live list; a 6 s
                        // target gives 3000 ms.
                        Thread.sleep((long) (s.targetDuration() * 500.0)); //wait to manifest refresh
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                else {
                    // Counts failed refreshes in a row, since a success resets it to zero; the
                    // fifth failure reports the error and ends the run.
                    errcnt ++;
                    Log.w(TAG, "HLS corrupted (" + s.getSource().toString() + ")");
                    if (errcnt >= 5) {
                        if (eventreceiver_ != null)
                            eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_FAILURE, "Corrupted HLS");
                        break;
                    }
                    try {
                        Thread.sleep(1000); //wait to repeat
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
        }
        Log.i(TAG, "Finshed");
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
    public void terminate() {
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

    public void downloadContent(URL url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                conn.setRequestMethod("GET");
                // Copies the Cookie header from the initial connection so that segment requests
                // carry the same cookies.
                conn.setRequestProperty("Cookie", httpConn.getRequestProperty("Cookie"));
                conn.connect();
                Log.i(TAG, "Connect to " + url.toString());

                int respCode = conn.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                    // always check HTTP response code from server
                    String contentType = conn.getContentType();
                    Log.i(TAG, "content type "+ contentType);

                    // opens input stream from the HTTP connection
                    InputStream is = conn.getInputStream();

                    MediaSink receiver = receivers_.get(mimeType_);

                    // After end of stream, reads stop and the loop only drains the queue, sleeping
                    // 10 ms while the sink is busy. It exits once the queue is empty.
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
                        // A successful read skips the wait and reads again right away.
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
                    // A segment response other than 200 is only logged, and run moves on to the
                    // next segment.
                    Log.e(TAG, "Media file Http response " + respCode);
                }
                conn.disconnect();
            } else {
                Log.e(TAG, "Can not open " + url.toString());
            }
        } catch (IOException ex){
            // The failure is reported, but run still goes on to the next segment.
            ex.printStackTrace();
            if (eventreceiver_ != null)
                eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_FAILURE, "Can not read data from url");
        }
    }

    /**
     * Fetches a playlist and returns its lines, joining lines continued with a backslash first. On
     * any failure it reports the error and returns an empty array, which M3u8 then receives.
     */
    public String[] readListContent(URL url){
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cookie", httpConn.getRequestProperty("Cookie"));
                conn.connect();
                Log.i(TAG, "Connect to " + url.toString());

                int respCode = conn.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                    // always check HTTP response code from server
                    String contentType = conn.getContentType();
                    Log.i(TAG, "content type "+ contentType);
                    Log.i(TAG, "content length "+ conn.getContentLength());

                    // opens input stream from the HTTP connection
                    InputStream is = conn.getInputStream();
                    // Reads exactly Content-Length bytes when the server gives that header;
                    // without it, at most READ_BLOCK_SIZE bytes are read.
                    int sz = conn.getContentLength();
                    if (sz < 0)
                        sz = READ_BLOCK_SIZE;
                    // The buffer is capped at READ_BLOCK_SIZE, so a 25000-byte list is read in
                    // pieces of at most 10000 bytes.
                    int chunk = Math.min(sz, READ_BLOCK_SIZE);
                    ByteArrayOutputStream content = new ByteArrayOutputStream(chunk);
                    byte[] buffer = new byte[chunk];
                    int received = 0;
                    while (work_ && received < sz) {
                        int read = is.read(buffer, 0, Math.min(buffer.length, sz - received));
                        if (read <= 0)
                            break;
                        content.write(buffer, 0, read);
                        received += read;
                        Log.i(TAG, "bytes read " + received);
                    }
                    is.close();

                    String text = new String(content.toByteArray(), "UTF-8");
                    // Joins continued lines by removing a backslash, any whitespace and a line
                    // break, so A,\ followed by a newline and B becomes A,B.
                    text = text.replaceAll("\\\\\\s*(?:\\r\\n|\\r|\\n)","");
                    // Splitting on CRLF, CR or LF leaves no stray carriage returns at the line
                    // ends.
                    return text.split("(?:\\r\\n|\\r|\\n)");
                } else {
                    Log.e(TAG, "Http response "+ respCode);
                    if (eventreceiver_ != null)
                        eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_NOT_FOUND, "Bad Http response");
                }
                conn.disconnect();
            } else {
                Log.e(TAG, "Can not open " + conn.getURL().toString());
            }
        } catch (IOException ex){
            ex.printStackTrace();
            if (eventreceiver_ != null)
                eventreceiver_.onPlayerError(MediaEventHandler.EventType.SOURCE_FAILURE, "Can not read data from url");
        }
        return new String[0];
    }
}
