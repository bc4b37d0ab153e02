/*
 * Runs a video player screen. onCreate builds the V5Player, makes this activity its event receiver
 * and loads the fade animations. onStart finds the layout views and hands the timer, seek bar,
 * video surface and overlay surface to the player. startPlaying picks a stream type from the URL's
 * ending. Player callbacks then show or hide the play/pause icon and the progress spinner, and
 * onVideoSize letterboxes both surfaces inside the container. The view fields stay null until
 * onStart has run.
 */
package com.selsatia;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatia.base.BaseActivity;
import com.dornelor.requests.HttpUrlConnectionUtil;

import java.net.HttpURLConnection;

import us.selsatia.v5playerlib.MediaEventHandler;
import us.selsatia.v5playerlib.V5Player;

public class V5PlayerActivity extends BaseActivity implements MediaEventHandler {

    protected  ProgressBar mPlayingPb;
    private ImageView mPlayPauseIv;
    private Animation mFadeInAnim;
    private Animation mFadeOutAnim;
    private Handler mHandler;

    private RelativeLayout mSeekRl;
    private SeekBar mPlayTimeSb;
    public V5Player player_ = null;

    private HttpURLConnection httpURLConnection;

    /**
     * Starting size, used only until onVideoSize overwrites both fields with the reported size.
     */
    private int videoWidth_ = 1920;
    private int videoHeight_ = 1080;


    /**
     * Shared by both fade animations, so whichever one finishes clears the animation from the
     * play/pause icon.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            mPlayPauseIv.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is created before any view is looked up; its surfaces and controls are
        // attached later, in onStart.
        player_ = new V5Player(this);
        player_.setEventReceiver(this);

        mHandler = new Handler();
        // 加载动画
        mFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        mFadeInAnim.setAnimationListener(mAnimationListener);
        // Fill-after keeps the animation's final alpha on the view once it ends, rather than
        // snapping back.
        mFadeInAnim.setFillAfter(true);
        mFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        mFadeOutAnim.setAnimationListener(mAnimationListener);
        mFadeOutAnim.setFillAfter(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        player_.setTimerView((TextView) findViewById(R.id.time_tv));
        player_.setSeekView((SeekBar) findViewById(R.id.play_time_sb));

        mPlayingPb = (ProgressBar) findViewById(R.id.playing_pb);
        mSeekRl = (RelativeLayout) findViewById(R.id.seek_rl);
        mPlayTimeSb = (SeekBar) findViewById(R.id.play_time_sb);
        mPlayPauseIv = (ImageView) findViewById(R.id.play_pause_iv);

        SurfaceView videoView = (SurfaceView) findViewById(R.id.videoView);
        player_.setVideoSurface(videoView);
        SurfaceView metadataView = (SurfaceView) findViewById(R.id.metadataView);
        player_.setMetadataSurface(metadataView);
        // The overlay surface is made transparent and placed above the video surface, so the video
        // shows through wherever nothing is drawn on it.
        metadataView.setBackgroundColor(Color.TRANSPARENT);
        metadataView.setZOrderMediaOverlay(true);
        metadataView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        showSeekControl(true);
        // Tapping the video toggles between pause and resume through pause().
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        mPlayTimeSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes not made by the user, such as progress set from code, are ignored, so
                // updating the bar does not trigger a new seek.
                if (fromUser) {
                    // Each progress step is multiplied by 100 before setTime; progress 25 gives
                    // 2500.
                    player_.setTime(progress * 100L);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Applies the current orientation once at start, as onConfigurationChanged does for later
        // changes.
        handleOrientationChange(getResources().getConfiguration());
    }

    /**
     * The null check covers calls made before onStart has found the view; in that case a warning
     * is logged and nothing changes.
     */
    public void showSeekControl(boolean visible) {
        if (null != mSeekRl) {
            mSeekRl.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            Log.w(V5PlayerActivity.class.getName(), "showSeekControl mSeekRl=" + mSeekRl);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChange(newConfig);
    }

    private void handleOrientationChange(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * The ending check is case-sensitive: "a.m3u8" plays as application/x-mpegURL, "a.mp4" as
     * video/mp4, and "a.MP4" or any other URL goes to the parsed Uri with "rtsp". The connection
     * is obtained for every URL, although the last branch uses only the Uri.
     */
    protected void startPlaying(String inputURL) {
        httpURLConnection = HttpUrlConnectionUtil.getInstance(inputURL);
        Uri userInputURL =  Uri.parse(inputURL);

        // M3U8 File
        if (inputURL.endsWith(".m3u8")) {
            player_.play(httpURLConnection, "application/x-mpegURL");
        } else if(inputURL.endsWith(".mp4")) {
            player_.play(httpURLConnection, "video/mp4");
        } else {
            player_.play(userInputURL, "rtsp");
        }
    }

    @Override
    public void onVideoSize(int width, int height) {
        videoWidth_ = width;
        videoHeight_ = height;
        View containerRl = findViewById(R.id.container_rl);


        // Reads the container's current size. If it has not been laid out yet, both are 0,
        // containerRatio becomes NaN, both comparisons fail, and the surfaces are sized 0×0.
        int maxWidth = containerRl.getWidth();
        int maxHeight = containerRl.getHeight();

        setVideoViewDimensions(videoWidth_, videoHeight_, maxWidth, maxHeight);
    }

    private void setVideoViewDimensions(int videoWidth, int videoHeight, int maxWidth, int maxHeight) {
        SurfaceView videoView = (SurfaceView) findViewById(R.id.videoView);
        SurfaceView metadataView = (SurfaceView) findViewById(R.id.metadataView);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)videoView.getLayoutParams();
        // Worked case for a wider video: 1920×1080 (ratio 1.778) in a 1000×1000 container (ratio
        // 1). The cast applies before the halving, so marginHeight = (int)(1000 − 562.5) / 2 = 437
        // / 2 = 218, and the height becomes 1000 − 436 = 564.
        double ratio = (double) videoWidth / videoHeight;
        double containerRatio = (double) maxWidth / maxHeight;

            if (ratio > containerRatio) {
                int marginHeight = (int) (maxHeight - maxWidth / ratio) / 2;
                layoutParams.width = maxWidth;
                layoutParams.height = maxHeight - 2 * marginHeight;
                layoutParams.setMargins(0, marginHeight, 0, marginHeight);
            } else if (ratio < containerRatio) {
                // Worked case for a taller video: 1080×1920 (ratio 0.5625) in a 1920×1080
                // container gives marginWidth = (int)(1920 − 607.5) / 2 = 656, and the width
                // becomes 1920 − 1312 = 608.
                int marginWidth = (int) (maxWidth - maxHeight * ratio) / 2;
                layoutParams.width = maxWidth - 2 * marginWidth;
                layoutParams.height = maxHeight;
                layoutParams.setMargins(marginWidth, 0, marginWidth, 0);
            } else {
                layoutParams.width = maxWidth;
                layoutParams.height = maxHeight;
                layoutParams.setMargins(0, 0, 0, 0);
            }
        // The same params object is given to both surfaces, so the overlay always matches the
        // video's box exactly. The cast requires the parent layout to use margin-capable params.
        videoView.setLayoutParams(layoutParams);
        metadataView.setLayoutParams(layoutParams);
    }

    // override methods
    @Override
    public void onPlayerStart() {
        // Playback has begun, so neither the play icon nor the loading spinner should show.
        mPlayPauseIv.setVisibility(View.INVISIBLE);
        mPlayingPb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPlayerStop() {

    }

    @Override
    public void onPlayerError(EventType type, String message) {

    }

    @Override
    public void onPlayerPause() {
        // The icon is shown, but the spinner is left as it is.
        mPlayPauseIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayerResume() {
        // Only the spinner is hidden here; the play/pause icon is left as it is.
        mPlayingPb.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles playback: if playing, it pauses and shows the icon; otherwise it resumes and hides
     * the icon with GONE, so the icon no longer takes layout space. It does nothing while player_
     * is null.
     */
    protected void pause() {
        if (null != player_) {
            if (player_.isPlaying()) {
                player_.pause();
                mPlayPauseIv.setVisibility(View.VISIBLE);
            } else {
                player_.resume();
                mPlayPauseIv.setVisibility(View.GONE);
            }
        }
    }

}
