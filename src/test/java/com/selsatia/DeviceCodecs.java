package com.selsatia;

import android.Manifest;
import android.graphics.PixelFormat;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives V5Player and Robolectric does not by itself: the INTERNET permission granted
 * at install, an H.264 decoder ("video/avc": Robolectric's pass-through codec, with buffers big
 * enough for a key frame) and the callbacks a SurfaceView gets once it is on screen. Call
 * install() before playing and shown(view) with the player's video (and metadata) SurfaceView.
 */
public final class DeviceCodecs {
    /** Access units the decoder has been given since install(). */
    public static volatile int frames;

    private DeviceCodecs() {
    }

    /**
     * Zeroes the frame count so it covers only the current test, then grants INTERNET and
     * registers the decoder. Call it before the player is created.
     */
    public static void install() {
        frames = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Input and output buffers are 1 << 18 = 262144 bytes each. Any access unit larger than
        // that would not fit.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> {
            // Only non-empty input buffers count, so an empty buffer adds nothing to frames.
            if (in.hasRemaining()) frames++;
            out.put(in);
        }));
    }

    public static void shown(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every registered callback hears surfaceCreated before the size change, in the order a
        // real surface reports them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The reported size is the view's current width and height, which are 0 until the view has
        // been laid out.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }
}
