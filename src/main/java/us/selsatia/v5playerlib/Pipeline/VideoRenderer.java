/*
 * Renders two video types onto a SurfaceHolder: H.264 frames go through an asynchronous MediaCodec
 * decoder that draws to the surface, and MJPEG frames are decoded to bitmaps and drawn on the
 * surface canvas. nextFrame queues H.264 frames in outH264_, and the decoder callback copies them
 * into input buffers. freeH264_ holds input buffers that arrived while that queue was empty. The
 * decoder is created on the first H.264 frame after a surface is set and is released on every
 * surface event, so the next frame builds it again for the current surface.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import us.selsatia.v5playerlib.MediaEventHandler;

public class VideoRenderer implements MediaSink, SurfaceHolder.Callback {
  private final String TAG = this.getClass().getSimpleName();

  private SurfaceHolder surface_ = null;

  private final String[] supportedTypes_ = {"video/h264", "video/mjpeg"};

  private final MediaEventHandler eventreceiver_;

  /**
   * Format used to configure the next decoder; the callback replaces it with the decoder's output
   * format.
   */
  private MediaFormat formatH264_;

  private MediaCodec decoderH264_;

  /**
   * Size given to a new decoder; when an event handler is set, each output format updates it, so a
   * decoder rebuilt after a surface event starts at the last decoded size.
   */
  private int videoWidth_ = 1920;
  private int videoHeight_ = 1080;

  /**
   * -1 so that a first frame numbered 0 counts as in order.
   */
  private long lastSequence_ = -1;
  /**
   * While true, H.264 frames are dropped until a key frame arrives.
   */
  private boolean skiptillkey_ = true;

  private final LinkedList<MediaData> outH264_ = new LinkedList<>();
  // Input buffers the decoder offered while no frame was waiting; nextFrame fills them.
  private final LinkedList<Integer> freeH264_ = new LinkedList<>();
  private MediaCodec.Callback callbackH264_;

  public VideoRenderer(MediaEventHandler eventReceiver) {
    eventreceiver_ = eventReceiver;
    formatH264_ = null;
    decoderH264_ = null;
  }

  private void createCodecH264() {
    try {
      decoderH264_ = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      formatH264_ = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth_, videoHeight_);
      // The asynchronous callback needs API 21; below that none is set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        decoderH264_.setCallback(callbackH264_ = new MediaCodec.Callback() {
          @Override
          @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
          public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Shares the lock with nextFrame, so a queued frame and a free buffer index are
            // matched under one lock.
            synchronized (outH264_) {
              if (!outH264_.isEmpty()) {
                ByteBuffer buffer = decoderH264_.getInputBuffer(index);
                if (buffer != null) {
                  MediaData item = outH264_.removeFirst();
                  buffer.put(item.data(), 0, item.length());
                  decoderH264_.queueInputBuffer(index, 0, item.length(), 0, 0);
                }
              } else
                // An empty buffer queued back at once would cycle through the decoder without end.
                freeH264_.add(index);
            }
          }

          @Override
          @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
          public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // This overload renders the buffer to the configured surface, with timestamp 0, and
            // hands it back to the decoder.
            decoderH264_.releaseOutputBuffer(index, 0L);
          }

          @Override
          public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.i(TAG, "format changed: " + format);
            formatH264_ = format;
            if (eventreceiver_ != null) {
              // Crop keys are inclusive edges, e.g. crop-left 0 and crop-right 1919 give a width
              // of 1920; without them the coded size is used.
              videoWidth_ = format.getInteger(MediaFormat.KEY_WIDTH);
              if (format.containsKey("crop-left") && format.containsKey("crop-right"))
                videoWidth_ = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
              videoHeight_ = format.getInteger(MediaFormat.KEY_HEIGHT);
              if (format.containsKey("crop-top") && format.containsKey("crop-bottom"))
                videoHeight_ = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
              eventreceiver_.onVideoSize(videoWidth_, videoHeight_);
            }
          }

          @Override
          public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            e.printStackTrace();
          }
        });
      }
    } catch (IOException | IllegalArgumentException e) {
      // No decoder for H.264 here: decoderH264_ stays null and nextFrame drops the frames.
      e.printStackTrace();
    }
  }

  private void releaseCodec() {
    // Free input indices belong to the released decoder and are cleared, while frames in outH264_
    // are kept; the sequence state is reset so the next decoder starts at a key frame.
    if (decoderH264_ != null) {
      decoderH264_.stop();
      decoderH264_.release();
      decoderH264_ = null;
    }
    freeH264_.clear();
    lastSequence_ = -1;
    skiptillkey_ = true;
  }

  @Override
  public void reset() {
    // Drops waiting frames but keeps the decoder and its free input buffers.
    synchronized (outH264_) {
      outH264_.clear();
    }
    lastSequence_ = -1;
    skiptillkey_ = true;
  }

  @Override
  public void nextFrame(MediaData data) {
    Canvas canvas  = null;

    if (data.type().equals("video/h264")) {
      // A decoder is built only once a surface exists; until then, and if creation fails, H.264
      // frames are dropped.
      if (decoderH264_ == null && surface_ != null) {
        createCodecH264();
        try {
          if (decoderH264_ != null) {
            decoderH264_.configure(formatH264_, surface_.getSurface(), null, 0);
            decoderH264_.start();
          }
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
      }
      if (decoderH264_ != null) {
        synchronized (outH264_) {
          // Sequence numbers must rise by exactly one, e.g. after frame 3 a frame 5 makes the
          // counter 4, so the gap is logged, lastSequence_ jumps to 5 and frames are skipped until
          // the next key frame.
          if (++lastSequence_ != data.sequence()) {
            Log.w(TAG, "Sequence violated");
            skiptillkey_ = true;
            lastSequence_ = data.sequence();
          }

          if (!skiptillkey_ || data.keyFrame()) {
            skiptillkey_ = false;
            outH264_.add(data);
            // A buffer offered while the queue was empty is filled now by calling the callback
            // directly, which takes the same reentrant lock again.
            if (!freeH264_.isEmpty())
              callbackH264_.onInputBufferAvailable(decoderH264_, freeH264_.removeFirst());
            Log.v(TAG, "Got H.264 frame " + data.type() + " channel=" + data.channel() + " time=" + data.timestamp());
          } else
            Log.i(TAG, "Frame skiped");
        }
      }
    }
    else if (data.type().equals("video/mjpeg")) {
      if (surface_ != null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Each frame decodes into a new ARGB_8888 bitmap.
        Bitmap bmp = BitmapFactory.decodeByteArray(data.data(), 0, data.length(), options);
        // A frame that does not decode is dropped.
        if (bmp == null)
          return;
        Rect rect = surface_.getSurfaceFrame();
        // Stretched to the surface frame in both directions, so the stream's aspect ratio is not
        // kept.
        bmp = Bitmap.createScaledBitmap(bmp, rect.width(), rect.height(), true);
        try {
          canvas = surface_.lockCanvas();
          if (canvas != null) {
            canvas.drawBitmap(bmp, 0, 0, null);
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Only a canvas that was actually locked is posted back.
          if (canvas != null) {
            surface_.unlockCanvasAndPost(canvas);
          }
        }
      }
    }
  }

  @Override
  public void streamDuration(String mimeType, int channel, long endTime, long chunkTime) {
  }

  @Override
  public String[] mimeTypes() { return supportedTypes_; }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The old decoder was configured for the previous surface, so it is dropped and the next H.264
    // frame builds one for this holder.
    releaseCodec();
    surface_ = holder;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    releaseCodec();
    surface_ = holder;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    releaseCodec();
    surface_ = null;
  }

  @Override
  public boolean isReady(String mimeType) {
    return true;
  }
}
