/*
 * Shows a live camera stream for one content unit. When the fragment resumes on tab 1, it asks a
 * server request for an RTSP or HLS URL, chosen by a stored preference, and hands the returned URL
 * to the player. The player reports back through the event callbacks, and errors trigger a limited
 * replay of the last URL. Layout changes re-fit the video and metadata surfaces to the container's
 * aspect ratio. Taps on the video toggle the pause and brightness controls, and vertical drags
 * broadcast a new brightness value.
 */
package com.selsatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.selsatia.constant.Constant;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.requests.GetHLSLiveStreamURLRequest;
import com.dornelor.requests.GetRTSPLiveStreamURLRequest;
import com.dornelor.requests.HttpUrlConnectionUtil;
import com.dornelor.server.BaseRequest;

import java.net.HttpURLConnection;

import us.selsatia.v5playerlib.MediaEventHandler;
import us.selsatia.v5playerlib.V5Player;

/**
 * Receives player callbacks (start, error, video size) because onCreate registers this instance
 * with setEventReceiver.
 */
public class LivePlayerFragment extends BaseTabFragment implements MediaEventHandler {
    /**
     * Static reference replaced by each newInstance call, so it points at the most recently
     * created fragment.
     */
    static LivePlayerFragment fragment;
    /**
     * Request codes passed to requestPermissions from onPlayerError, one per missing permission.
     */
    private final int READ_STORAGE_PERMISSION_REQUEST = 1;
    private final int INTERNET_PERMISSION_REQUEST = 2;
    int mHeight, mWidth;
    private V5Player player_ = null;
    private final Handler delayHandler_ = new Handler();
    private ImageView pauseToggle_ = null;
    private View fullscreenToggle_ = null;
    private View holder_ = null;
    private View progresslayout_ = null;
    /**
     * Fallback size used by setVideoDimensionsRun_ until onVideoSize stores the real one; later
     * layout changes reuse the last stored size.
     */
    private int videoWidth_ = 1900;
    private int videoHeight_ = 1080;
    private RelativeLayout videoContainer;
    private SurfaceView videoView;
    private SurfaceView metadataView;
    /**
     * Built from the play URL in startPlaying and handed to the player for ".m3u8" and ".mp4"
     * URLs.
     */
    private HttpURLConnection httpURLConnection;
    /**
     * Last URL received from the server; onPlayerError replays it, and while it is empty no replay
     * is attempted.
     */
    private String mSetPlayUrl = "";
    private Display display;
    /**
     * Counts error replays; replays stop once it reaches 2.
     */
    private int mCount = 0;
    private GestureDetectorCompat mDetector;
    private ProgressBar videoRenderProgressBar;
    private final String CLASS_NAME = getClass().getSimpleName();
    private String mUnitId = null;
    private TextView mEmptyTv, mTimerTv;
    private View mParent;
    private RelativeLayout mContainerRl;
    /**
     * Re-runs onVideoSize with the stored video size so both surfaces are re-fitted to the
     * container's current bounds.
     */
    private final Runnable setVideoDimensionsRun_ = new Runnable() {
        public void run() {
            onVideoSize(videoWidth_, videoHeight_);
        }
    };
    /**
     * Fades the progress layout from opaque to transparent over 1000 ms, then sets it GONE so it
     * no longer occupies space.
     */
    private final Runnable setHideProgressbarRun_ = new Runnable() {
        @Override
        public void run() {
            Animation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(1000);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    progresslayout_.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            progresslayout_.startAnimation(fadeOut);
        }
    };

    /**
     * mContentUnitModel must be set here, because getLiveUrlFromServer reads its status, id and
     * label.
     */
    public static LivePlayerFragment newInstance(ContentUnitModel mContentUnitModel) {
        fragment = new LivePlayerFragment();
        fragment.mContentUnitModel = mContentUnitModel;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player exists before any view, so onViewCreated can attach the timer, seek bar,
        // loader and surfaces to it.
        player_ = new V5Player(getActivity());
        player_.setEventReceiver(this);
        // Kept for onScroll, which queries the display's real size.
        display = getActivity().getWindowManager().getDefaultDisplay();
        mDetector = new GestureDetectorCompat(getContext(), new MyGestureListener());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mParent = view;
        // holder_ and mContainerRl both refer to the same container view.
        holder_ = view.findViewById(R.id.container_rl);
        mContainerRl = view.findViewById(R.id.container_rl);
        mEmptyTv = view.findViewById(R.id.empty_tv);
        mTimerTv = view.findViewById(R.id.timerView);
        pauseToggle_ = view.findViewById(R.id.pauseView);
        fullscreenToggle_ = view.findViewById(R.id.fullScreen);
        progresslayout_ = view.findViewById(R.id.progressLayout);

        // The pause button starts hidden and appears only after a pause or a single tap.
        pauseToggle_.setVisibility(View.GONE);
        player_.setTimerView(mTimerTv);
        player_.setSeekView((SeekBar) view.findViewById(R.id.seekBar));
        player_.setLoadingView((ProgressBar) view.findViewById(R.id.progressBar));
        videoContainer = (RelativeLayout) view.findViewById(R.id.video_player_container);
        videoView = (SurfaceView) view.findViewById(R.id.videoView);
        player_.setVideoSurface(videoView);
        metadataView = (SurfaceView) view.findViewById(R.id.metadataView);
        player_.setMetadataSurface(metadataView);
        // The metadata surface sits above the video as a media overlay with a transparent pixel
        // format, so the video stays visible beneath it.
        metadataView.setBackgroundColor(Color.TRANSPARENT);
        metadataView.setZOrderMediaOverlay(true);
        metadataView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        videoRenderProgressBar = (ProgressBar) view.findViewById(R.id.video_render_loader_pb);
        pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
        // Every touch on the video is consumed and fed to the gesture detector, so it receives the
        // full down-move-up sequence that taps and scrolls need.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });
        fullscreenToggle_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fullscreen();
            }
        });
        holder_.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Equal bounds mean the size did not change, so nothing is rescheduled.
                if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom)
                    return;

                // Postpone uses that may depend on dimensions
                delayHandler_.removeCallbacks(setVideoDimensionsRun_);
                // Removing and reposting debounces bursts of layout changes into a single resize,
                // 10 ms after the last one.
                delayHandler_.postDelayed(setVideoDimensionsRun_, 10);
            }
        });

        SeekBar seekBar = mParent.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek, and the position is the progress times 100: progress
                    // 25 calls setTime(2500).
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


        pauseToggle_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon shows the state after the tap: play while paused, pause while playing.
                if (player_.isPlaying()) {
                    pauseToggle_.setImageResource(R.drawable.ic_mid_play);
                    player_.pause();
                } else {
                    pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
                    player_.resume();
                }
            }
        });
    }

    public void playIfPaused() {
        // Fetches only when tab index 1 is the active tab.
        if (PlayerFragmentActivity.activeTab == 1) {
            if (player_ != null || !player_.isPlaying()) {
                getLiveUrlFromServer();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSize(mWidth, mHeight);
    }

    private void setSize(int mWidth, int mHeight) {
    }

    /**
     * Starts a fetch of the live URL for the current unit; the request listener then starts
     * playback or shows the unable-to-stream text.
     */
    public void getLiveUrlFromServer() {
        // The loader stays visible until startPlaying or a failure branch hides it.
        videoRenderProgressBar.setVisibility(View.VISIBLE);
        if (mTimerTv != null) {
            mTimerTv.setText("00:00:00");
        }
        // Any status other than online shows the unable-to-stream message and makes no request.
        if (mContentUnitModel.getmStatus() != Constant.ONLINE_UNIT_STATUS) {
            mEmptyTv.setVisibility(View.VISIBLE);
            mEmptyTv.setText(R.string.unable_to_stream);
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
            videoRenderProgressBar.setVisibility(View.GONE);
            return;
        }
        mEmptyTv.setVisibility(View.GONE);
        mUnitId = mContentUnitModel.getmUnitId();
        String streamPref = "RTSP";
        // RTSP is used when there are no preferences; any stored value other than "RTSP" (ignoring
        // case) takes the HLS branch.
        if (mv5SystemsPreferences != null) {
            streamPref = mv5SystemsPreferences.getstream();
        }
        if ("RTSP".equalsIgnoreCase(streamPref)) {
            GetRTSPLiveStreamURLRequest getRTSPLiveStreamURLRequest = new GetRTSPLiveStreamURLRequest(getActivity());
            getRTSPLiveStreamURLRequest.setRequestListener(new BaseRequest.RequestListener() {
                @Override
                public void onComplete(boolean status, Object response, int statusCode) {
                    if (status) {
                        // The response is cast to String and saved before playback, so
                        // onPlayerError can replay it.
                        mSetPlayUrl = (String) response;
                        startPlaying(mSetPlayUrl);
                    } else {
                        // The fragment may no longer be attached when the result arrives, so the
                        // UI is touched only when getActivity is not null.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch live URL", Toast.LENGTH_SHORT).show();
                            mEmptyTv.setVisibility(View.VISIBLE);
                            mEmptyTv.setText(R.string.unable_to_stream);
                            videoRenderProgressBar.setVisibility(View.GONE);
                        }
                    }
                    // After an RTSP result, success or failure, the brightness controller is
                    // hidden; the HLS listener leaves it unchanged.
                    mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
                }
            });
            getRTSPLiveStreamURLRequest.getVideoStream(mUnitId);
        } else {
            GetHLSLiveStreamURLRequest getHLSLiveStreamURLRequest = new GetHLSLiveStreamURLRequest(getActivity());
            getHLSLiveStreamURLRequest.setRequestListener(new BaseRequest.RequestListener() {
                @Override
                public void onComplete(boolean status, Object response, int statusCode) {
                    if (status) {
                        videoRenderProgressBar.setVisibility(View.GONE);
                        mSetPlayUrl = (String) response;
                        startPlaying((String) response);
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch live URL", Toast.LENGTH_SHORT).show();
                            videoRenderProgressBar.setVisibility(View.GONE);
                            mEmptyTv.setVisibility(View.VISIBLE);
                            mEmptyTv.setText(R.string.unable_to_stream);
                        }
                    }
                }
            });
            getHLSLiveStreamURLRequest.getHlsLiveStreamUrl(mUnitId);
        }
        // The header title is set for both protocols, right after the request has been issued.
        mHeaderLayout.mTitleTv.setText(mContentUnitModel.getmLabel());
    }

    /**
     * Offers a retry that fetches the URL again, or a cancel that finishes the activity;
     * setCancelable(false) means the dialog closes only through one of these buttons.
     */
    public void showAlert() {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error");
        builder.setMessage("Live url is not working for this camera.");
        builder.setPositiveButton(R.string.re_try, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getLiveUrlFromServer();
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    private void startPlaying(String playUrl) {

        // The connection is built for every URL but is used only by the ".m3u8" and ".mp4"
        // branches.
        httpURLConnection = HttpUrlConnectionUtil.getInstance(playUrl);
        pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
        Uri videoUri = Uri.parse(playUrl);

        // A null player is rebuilt with this receiver and both surfaces, so playback can start
        // without onCreate running again.
        if (player_ == null) {
            player_ = new V5Player(getActivity());
            player_.setEventReceiver(this);

            player_.setVideoSurface(videoView);
            player_.setMetadataSurface(metadataView);
        }

        // The URL suffix picks the mode: ".m3u8" plays HLS through the connection, ".mp4" plays
        // MP4, and anything else, for example a URL ending ".sdp", plays as RTSP from the parsed
        // Uri.
        if (playUrl.endsWith(".m3u8")) {
            player_.play(httpURLConnection, "application/x-mpegURL");
        } else if (playUrl.endsWith(".mp4")) {
            player_.play(httpURLConnection, "video/mp4");
        } else {
            player_.play(videoUri, "rtsp");
        }

        pauseToggle_.setVisibility(View.GONE);
        videoRenderProgressBar.setVisibility(View.GONE);
    }

    /**
     * Called by the player and by setVideoDimensionsRun_; it stores the video size so later layout
     * changes reuse it, then fits the surfaces to the container's current width and height.
     */
    public void onVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth_ = videoWidth;
        this.videoHeight_ = videoHeight;

        RelativeLayout holder = mParent.findViewById(R.id.container_rl);
        final int holder_width = holder.getWidth();
        final int holder_height = holder.getHeight();

        setVideoViewDimensions(videoWidth_, videoHeight, holder_width, holder_height);
    }

    public void onPlayerStart() {
        videoRenderProgressBar.setVisibility(View.GONE);
    }

    public void onPlayerResume() {
    }

    public void onPlayerPause() {

    }

    public void onPlayerStop() {

    }

    /**
     * A missing storage or internet permission is requested with the matching request code; any
     * other error stops the player and may replay the last URL.
     */
    public void onPlayerError(EventType et, String msg) {

        switch (et) {
            case STORAGE_PERMISSION_LACK:
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_STORAGE_PERMISSION_REQUEST);
                break;
            case INTERNET_PERMISSION_LACK:
                requestPermissions(new String[]{android.Manifest.permission.INTERNET},
                        INTERNET_PERMISSION_REQUEST);
                break;
            default:
                player_.stop();
                // Retry the last live URL at most twice
                if (mSetPlayUrl.length() > 0 && mCount <= 1) {
                    // With mCount at 0 and then 1, a replay is made and the count rises to 2; a
                    // third error fails the check, giving two replays at most.
                    mCount++;
                    startPlaying(mSetPlayUrl);
                }
                break;
        }
    }

    /**
     * Toggles play state: pausing shows the pause button, brightness controller and progress
     * layout; resuming hides the first two and, in fullscreen, schedules the progress fade.
     */
    private void pause() {
        if (player_.isPlaying()) {
            player_.pause();
            pauseToggle_.setVisibility(View.VISIBLE);
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.VISIBLE);
            showProgressbar();
        } else {
            player_.resume();
            pauseToggle_.setVisibility(View.GONE);
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
            if (isFullScreen())
                hideProgressbarDelay();
        }
    }

    /**
     * Resumes the existing player; before a player exists it does nothing.
     */
    public void playVideo() {
        if (player_ != null) {
            player_.resume();
            pauseToggle_.setVisibility(View.GONE);
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
            if (isFullScreen())
                hideProgressbarDelay();
        }
    }

    /**
     * Cancels a scheduled fade and any running one, then makes the progress layout visible.
     */
    private void showProgressbar() {
        delayHandler_.removeCallbacks(setHideProgressbarRun_);

        Animation a = progresslayout_.getAnimation();
        if (a != null) {
            // The listener is cleared before cancelling, so the fade's onAnimationEnd cannot set
            // the layout GONE after it has just been shown.
            a.setAnimationListener(null);
            a.cancel();
        }
        progresslayout_.clearAnimation();
        progresslayout_.setVisibility(View.VISIBLE);
    }

    private void hideProgressbarDelay() {
        // Removing first restarts the 3000 ms timer, so repeated calls delay the fade instead of
        // stacking it.
        delayHandler_.removeCallbacks(setHideProgressbarRun_);
        delayHandler_.postDelayed(setHideProgressbarRun_, 3000);
    }

    /**
     * Leaving fullscreen restores the system bars and keeps the progress layout shown; entering
     * sets immersive sticky flags and fades the progress layout after 3 s.
     */
    private void fullscreen() {
        if (isFullScreen()) {
            holder_.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            delayHandler_.removeCallbacks(setHideProgressbarRun_);
            showProgressbar();
        } else {
            holder_.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            hideProgressbarDelay();
        }
    }

    /**
     * Letterboxes or pillarboxes the video inside the holder, gives the metadata surface the same
     * params so the overlay lines up, and trims a small density-scaled amount from the width.
     */
    private void setVideoViewDimensions(int videoWidth, int videoHeight,
                                        int holder_width, int holder_height) {
        SurfaceView videoSurface = (SurfaceView) mParent.findViewById(R.id.videoView);
        SurfaceView metadataSurface = (SurfaceView) mParent.findViewById(R.id.metadataView);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoSurface.getLayoutParams();

        // If the holder height is 0, holder_ratio is NaN or infinite; with NaN both comparisons
        // are false and the equal-ratio branch runs.
        final double video_ratio = videoWidth / (double) videoHeight;
        final double holder_ratio = holder_width / (double) holder_height;

        if (video_ratio > holder_ratio) {
            final int width = holder_width;
            final int height = holder_height;
            // Wider video: 1920x1080 in a 1080x1080 holder gives ratio 1.778, (int)(1080 - 607.5)
            // = 472, halved to a 236 margin, so the height is 608.
            final int new_height = (int) (holder_height - (holder_width / video_ratio)) / 2;
            lp.width = width - (int) convertPixelsToDp(5, getActivity());
            lp.height = height - (new_height * 2);
            lp.setMargins(0, new_height, 0, new_height);
        } else if (video_ratio < holder_ratio) {
            final int width = holder_width;
            final int height = holder_height;
            // Narrower video: 4:3 in a 1920x1080 holder gives (int)(1920 - 1440) = 480, halved to
            // a 240 margin on each side, so the width is 1440 minus the trim.
            final int new_width = (int) (holder_width - (holder_height * video_ratio)) / 2;
            lp.width = width - (new_width * 2) - (int) convertPixelsToDp(5, getActivity());
            lp.height = height;
            lp.setMargins(new_width, 0, new_width, 0);
        } else {
            lp.width = holder_width - (int) convertPixelsToDp(5, getActivity());
            lp.height = holder_height;
            lp.setMargins(0, 0, 0, 0);
        }
        videoSurface.setLayoutParams(lp);
        metadataSurface.setLayoutParams(lp);
    }

    /**
     * Divides px by densityDpi/160: 5 px at 480 dpi gives about 1.67 (the callers truncate this to
     * 1), and at 160 dpi gives 5.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * True while the holder's system UI visibility has the fullscreen flag set, which fullscreen()
     * toggles.
     */
    private boolean isFullScreen() {
        return (holder_.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) > 0;
    }

    private void handleOrientationChange(Configuration newConfig) {
    }

    /**
     * Pauses and shows the pause button and progress layout, but unlike pause() it leaves the
     * brightness controller unchanged.
     */
    public void pausePlayer() {
        if (player_ != null) {
            player_.pause();
            pauseToggle_.setVisibility(View.VISIBLE);
            showProgressbar();
        }
    }

    /**
     * Feeds events to the same gesture detector the video view uses and consumes them.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        return true;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap toggles the pause button and brightness controller together; INVISIBLE
            // keeps their layout space.
            if (pauseToggle_.getVisibility() == View.VISIBLE) {
                pauseToggle_.setVisibility(View.INVISIBLE);
                mPlayerFragmentActivity.getBrightnessController().setVisibility(View.INVISIBLE);
            } else {
                pauseToggle_.setVisibility(View.VISIBLE);
                mPlayerFragmentActivity.getBrightnessController().setVisibility(View.VISIBLE);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Point point = new Point();
            display.getRealSize(point);
            int height = videoView.getHeight();
            float density = getResources().getDisplayMetrics().density;

            float dpHeight = getResources().getDisplayMetrics().heightPixels / density;

            float y1 = e1.getY();
            float y2 = e2.getY();

            float x1 = e1.getX();
            float x2 = e2.getX();

            long time1 = e1.getEventTime();
            long time2 = e2.getEventTime();
            long timeDiff = Math.abs(time1 - time2);
            // The drag angle is folded into 0..90 degrees by the modulo.
            double angle = Math.abs(Math.toDegrees(Math.atan2(y1 - y2, x1 - x2)));
            angle = angle % 90;
            if (angle < 5 && angle > 10) {
                return true;
            }
            // Vertical swipe distance scaled to the 0..255 brightness range
            int ydiff = Math.round((y1 - y2) / height * (float) 255);
            // ydiff is measured from the gesture start, e1, not from the previous event, so each
            // scroll callback adds a step based on the total drag: 200 px up on a 1000 px view
            // gives ydiff 51, adding 6 at the 0.12 rate.
            int progress = mPlayerFragmentActivity.mBrightnessSb.getProgress();
            // Drags under 25 units either way leave the brightness unchanged.
            if (Math.abs(ydiff) < 25) {
                return true;
            } else {
                if (dpHeight > 256) {
                    progress += (int) (.12 * (ydiff));
                } else {
                    progress += (int) (.03 * (ydiff));
                }
                // The value is clamped to 0..270 before it is broadcast with the "setBrightness"
                // action.
                if (progress < 0)
                    progress = 0;
                else if (progress > 270)
                    progress = 270;
                Intent intent = new Intent();
                intent.setAction("setBrightness");
                intent.putExtra("brightnessValue", progress);
                getActivity().sendBroadcast(intent);
            }
            return true;
        }

        /**
         * Flings are consumed with no action.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    }

    /**
     * Playback is stopped rather than paused, so onResume fetches a fresh URL through
     * playIfPaused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player_ != null) {
            player_.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player_ != null) {
            playIfPaused();
        }
    }

    /**
     * Stops playback when a player exists; the player instance is kept.
     */
    public void stopPlayer() {
        if (player_ != null) {
            player_.stop();
        }
    }
}
