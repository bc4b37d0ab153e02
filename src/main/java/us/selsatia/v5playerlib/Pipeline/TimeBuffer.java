/*
 * Buffers timestamped media frames per channel and releases them to per-type sinks on its own
 * playback clock. nextFrame queues each frame in the BufferItem for its channel and raises the
 * buffered and end times. run, on a worker thread, advances currentTime_ about every 10 ms and
 * hands each channel's first frame whose timestamp the clock has passed to the sink registered for
 * that frame's type. It also posts timer, seek and loading updates to the views. setTime seeks
 * within the buffered range, reset and setLiveMode empty the buffer, and all of these share the
 * buffer_ lock with run.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import us.selsatia.v5playerlib.MediaEventHandler;

public class TimeBuffer implements MediaSink, MediaReader {
    private final String TAG = this.getClass().getSimpleName();

    private TextView timerview_ = null;
    private SeekBar seekview_ = null;
    private ProgressBar loadview_ = null;

    private final String[] supportedTypes_ = {"*"};

    /**
     * Cleared by terminate to end the loop in run; volatile so the loop sees that write without
     * holding a lock.
     */
    private volatile boolean running_ = true;
    /**
     * Thread of the newest run call; an older loop finds a different thread here and exits.
     */
    private volatile Thread worker_ = null;

    /**
     * Pause flag: when not live, false stops the clock; in live mode the clock keeps running, but
     * released frames are discarded and no new channels are created.
     */
    private boolean play_ = true;
    private boolean live_ = false;

    /**
     * Keyed by channel number; every access to the buffer and the time fields in reset,
     * setLiveMode, setTime, nextFrame and run holds this lock.
     */
    private final SparseArray<BufferItem> buffer_ = new SparseArray<>();
    /**
     * One sink per media type string, matched against MediaData.type() on dispatch; frames of a
     * type with no entry are logged and discarded.
     */
    private final Map<String, MediaSink> receivers_ = new HashMap<>();

    private final MediaEventHandler eventreceiver_;

    /**
     * Times are in milliseconds, as the timer divides by 1000 for seconds; bufferedTime_ is the
     * newest frame timestamp, endTime_ also takes the stream end from streamDuration, and
     * chunkTime_ is the largest chunk length reported.
     */
    private long startTime_ = 0;
    private long currentTime_ = 0;
    private long endTime_ = 0;
    private long bufferedTime_ = 0;
    private long chunkTime_ = 0;

    /**
     * The posted Runnable reads this field when it runs, so it shows the newest text rather than
     * the text at posting time.
     */
    private String timerText_ = "";

    public TimeBuffer(MediaEventHandler eventReceiver) {
      eventreceiver_ = eventReceiver;
    }

    @Override
    public void reset() {
      synchronized (buffer_) {
        startTime_ = 0;
        currentTime_ = 0;
        endTime_ = 0;
        bufferedTime_ = 0;
        chunkTime_ = 0;
        buffer_.clear();
        // A pause ends with the stop: the next play() plays.
        play_ = true;
      }
    }

    /**
     * A mode switch drops every queued frame and zeroes all times except chunkTime_, because each
     * BufferItem is built for one mode and either keeps or discards played frames; the views are
     * shown only outside live mode.
     */
    public void setLiveMode(boolean live) {
      if (live_ != live) {
        synchronized (buffer_) {
          buffer_.clear();
          live_ = live;
          startTime_ = 0;
          currentTime_ = 0;
          endTime_ = 0;
          bufferedTime_ = 0;
        }
        if (seekview_ != null)
          seekview_.setVisibility(live_ ? View.GONE : View.VISIBLE);
        if (loadview_ != null)
          loadview_.setVisibility(live_ ? View.GONE : View.VISIBLE);
      }
    }

    public void setTimerView(TextView timerView) {
      timerview_ = timerView;
    }

    public void setLoadingView(ProgressBar loadView) {
      loadview_ = loadView;
    }

    public void setSeekView(SeekBar seekView) {
      seekview_ = seekView;
    }

    public void resume() {
      if (!play_) {
        play_ = true;
        if (eventreceiver_ != null)
          eventreceiver_.onPlayerResume();
      }
    }

    public void pause() {
      if (play_) {
        play_ = false;
        if (eventreceiver_ != null)
          eventreceiver_.onPlayerPause();
      }
    }

    public boolean isPlaying() {
      return play_;
    }

    /**
     * Clamps the request into the range from startTime_ to bufferedTime_, e.g. with start 0 and
     * buffered 30000 a request of 45000 becomes 30000; every channel is then moved to the new
     * time.
     */
    public void setTime(long time) {
      synchronized (buffer_) {
        if (time >= startTime_ && time <= bufferedTime_)
          currentTime_ = time;
        else if (time < startTime_)
          currentTime_ = startTime_;
        else if (time > bufferedTime_)
          currentTime_ = bufferedTime_;

        for (int idx = 0; idx < buffer_.size(); ++idx)
          buffer_.get(buffer_.keyAt(idx)).setTime(currentTime_);
      }
    }

    public long getTime() {
      return currentTime_;
    }

    public long getDuration() { return endTime_ - startTime_; }

    public long getBuffered() {
      return bufferedTime_ - startTime_;
    }

    @Override
    public void nextFrame(final MediaData data) {
      synchronized (buffer_) {
        BufferItem item = buffer_.get(data.channel());

        // A frame opens a new channel unless the player is paused in live mode, where frames for
        // unknown channels are dropped; existing channels still take frames.
        if ((play_ || !live_) && null == item) {
          item = new BufferItem(live_);
          buffer_.put(data.channel(), item);
        }

        if (item != null) {
          item.add(data);

          Log.v(TAG, "Got frame " + data.type() + " channel=" + data.channel() + " time=" + data.timestamp() + " list.size=" + item.size());

          // These times only grow here; reset and setLiveMode are the only places that lower them.
          if (endTime_ < data.timestamp()) endTime_ = data.timestamp();
          if (bufferedTime_ < data.timestamp()) bufferedTime_ = data.timestamp();
        }
      }
    }

    @Override
    public int available(String mimeType) {
      return  0;
    }

    @Override
    public boolean isReady(String mimeType) {
      return true;
    }

    @Override
    public void streamDuration(String mimeType, int channel, long endTime, long chunkTime) {
      // A non-negative end time marks a seekable stream and can only extend endTime_; a negative
      // one switches to live mode without clearing the buffer as setLiveMode does.
      if (chunkTime_ < chunkTime) chunkTime_ = chunkTime;

      if (endTime >= 0) {
        if (endTime_ < endTime) endTime_ = endTime;
        live_ = false;
      } else {
        live_ = true;
      }
    }

    @Override
    public String[] mimeTypes() { return supportedTypes_; }

    @Override
    public void setSink(String mediaType, MediaSink receiver) {
      receivers_.put(mediaType, receiver);
    }

    @Override
    public void terminate() {
      // Notifies onPlayerStop once per change of running_ from true to false; run sets it true
      // again.
      if (running_) {
        running_ = false;
        if (eventreceiver_ != null)
          eventreceiver_.onPlayerStop();
      }
    }

    @Override
    public void run() {
      running_ = true;
      // The loop of an earlier play() may not have seen running_ false yet; it ends here instead
      // of running the clock a second time.
      worker_ = Thread.currentThread();

      if (eventreceiver_ != null)
        eventreceiver_.onPlayerStart();

      while (running_ && worker_ == Thread.currentThread()) {
        synchronized (buffer_) {
          // While the clock has caught up with the newest buffered frame it stays put and the
          // views are not refreshed, but channels are still checked below.
          if (currentTime_ < bufferedTime_) {
            // Each tick adds about 10 ms per 10 ms sleep; with chunkTime_ 2000 and a lag of 8000
            // the first branch applies (8000 > 7000), so the clock gains 17 ms per tick and
            // catches up at about 1.7x.
            if ((!live_ && play_) || live_) {
              // advance faster the further playback lags behind the buffered end
              if (bufferedTime_ - currentTime_ > chunkTime_ + 5000)
                currentTime_ += 17;
              else if (bufferedTime_ - currentTime_ > chunkTime_ + 1000)
                currentTime_ += 12;
              else if (bufferedTime_ - currentTime_ > chunkTime_ + 500)
                currentTime_ += 11;
              else
                currentTime_ += 10;
            }

            // Formats hours:minutes:seconds, e.g. 3725000 ms gives t 3725, h 1, m 62 then 2, t 5,
            // so 01:02:05; hours do not wrap at 24.
            if (play_ && timerview_ != null) {
              long t = currentTime_ / 1000;
              long h = t / 3600;
              long m = t / 60;
              t %= 60;
              m %= 60;
              timerText_ = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, t);
              // Posts only when the text differs from what the view currently reports.
              if (!timerText_.equals(timerview_.getText()))
                timerview_.post(new Runnable() {
                  @Override
                  public void run() {
                    timerview_.setText(timerText_);
                  }
                });
            }

            // Bar values are in tenths of a second, e.g. endTime_ 600000 gives a max of 6000.
            if (seekview_ != null)
              seekview_.post(new Runnable() {
                @Override
                public void run() {
                  seekview_.setVisibility(live_ ? View.GONE : View.VISIBLE);
                  seekview_.setMax((int) (endTime_ / 100));
                  seekview_.setProgress((int) (currentTime_ / 100));
                }
              });

            if (loadview_ != null)
              loadview_.post(new Runnable() {
                @Override
                public void run() {
                  loadview_.setVisibility(live_ ? View.GONE : View.VISIBLE);
                  loadview_.setMax((int) (endTime_ / 100));
                  loadview_.setProgress((int) (bufferedTime_ / 100));
                }
              });

          }

          // At most one frame per channel is released each tick, and only once the clock is
          // strictly past its timestamp; frames released while paused in live mode are discarded.
          for (int i = 0; i < buffer_.size(); ++i) {
            MediaData data = buffer_.get(buffer_.keyAt(i)).checkTime(currentTime_);
            if (data != null) {
              MediaSink receiver = receivers_.get(data.type());
              if (receiver != null) {
                if (receiver.isReady(data.type())) {
                  if (!live_ || play_)
                    receiver.nextFrame(data);
                } else
                  Log.e(TAG, "Receiver is not ready");
              } else
                Log.w(TAG, "No sink for " + data.type());
            }
          }
        }

        try {
          // An interrupt ends the loop without clearing running_ or notifying the event handler.
          Thread.sleep(10);
        } catch (InterruptedException e) {
          break;
        }
      }
    }

    /**
     * Frame list for one channel: queue_ holds frames not yet released, in arrival order, and
     * processed_ holds released ones so a seek back can replay them; a live item never fills
     * processed_.
     */
    private class BufferItem {
      private final boolean live_;
      private final LinkedList<MediaData> queue_;
      private final LinkedList<MediaData> processed_;

      BufferItem(boolean live) {
        live_ = live;
        queue_ = new LinkedList<>();
        processed_ = new LinkedList<>();
      }

      public void add(final MediaData data) {
        queue_.add(data);
      }

      public int size() { return queue_.size() + processed_.size(); }

      public MediaData checkTime(long time) {
        if (!queue_.isEmpty()) {
          MediaData data = queue_.getFirst();
          if (time > data.timestamp()) {
            queue_.removeFirst();
            if (!live_) processed_.add(data);
            return data;
          }
        }

        return null;
      }

      /**
       * Frames before the new time move from queue_ to processed_, or are dropped when live;
       * processed frames after it are then pushed back onto the front of queue_, newest first,
       * which restores their order.
       */
      public void setTime(long time) {
        while (!queue_.isEmpty() && time > queue_.getFirst().timestamp())
          if (!live_) processed_.add(queue_.removeFirst());
          else queue_.removeFirst();

        while (!processed_.isEmpty() && time < processed_.getLast().timestamp())
          if (!live_) queue_.push(processed_.removeLast());
          else processed_.removeLast();
      }
    }
}
