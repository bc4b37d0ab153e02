/*
 * Plays recorded history video for one unit. The user picks a start date and time and a length in
 * minutes, the fragment asks the server for a replay URL covering that window, and hands the
 * result to a V5Player drawing on two stacked SurfaceViews. onCreate reads the unit's time zone
 * from the model stored by newInstance, so instances must come from newInstance; onViewCreated
 * wires the views and seeds the window from the stored history length. A new request is made on
 * resume, after each time or length pick, and playback stops in onPause. Player callbacks drive
 * the pause icon and progress overlay, while layout changes re-fit both surfaces to the container.
 */
package com.selsatia;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.selsatia.Utility.V5DateUtils;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.requests.GetHLSReplayURLRequest;
import com.dornelor.requests.HttpUrlConnectionUtil;
import com.dornelor.server.BaseRequest;
import com.dornelor.utility.DialogUtil;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import us.selsatia.v5playerlib.MediaEventHandler;
import us.selsatia.v5playerlib.V5Player;

/**
 * {@link HistoryPlayerFragment} use to play history streaming hls url
 */
public class HistoryPlayerFragment extends BaseTabFragment implements View.OnClickListener, MediaEventHandler {

    /**
     * Request codes passed to requestPermissions from onPlayerError when the player reports a
     * missing permission.
     */
    private final int READ_STORAGE_PERMISSION_REQUEST = 1;
    private final int INTERNET_PERMISSION_REQUEST = 2;
    /**
     * Static, so the time zone that initReplaySDF sets on it applies to every instance of this
     * fragment.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    /**
     * Created in onCreate, before any view exists; onViewCreated then hands it its timer, seek,
     * loading and surface views.
     */
    private V5Player player_ = null;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * fragment; it carries the debounced resize and the delayed overlay fade.
     */
    private final Handler delayHandler_ = new Handler();
    private ImageView pauseToggle_ = null;
    private View fullscreenToggle_ = null;
    private View holder_ = null;
    private View progresslayout_ = null;
    /**
     * Last video size reported by the player, starting at 1920x1080 until onVideoSize runs; the
     * layout listener replays these values when the container changes size.
     */
    private int videoWidth_ = 1920, videoHeight_ = 1080;
    private SurfaceView videoView, metadataView;
    private View mParent;
    /**
     * URL from the last request that returned segments; onPlayerError retries it only when it is
     * non-empty.
     */
    private String mSetPlayUrl = "";
    /**
     * Retry counter for onPlayerError: a retry happens only while it is 0 or less, and the first
     * retry raises it to 1.
     */
    private int count = 0;
    private ProgressBar videoRenderProgressBar;
    private TextView mEmptyTv;


    //Duration alerta dialog's selected item index. : Start
    private int history_selection = -1;
    //Duration alerta dialog's selected item index. : End
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Start of the replay window; initReplaySDF and the date and time pickers set it, and
     * getHistoryUrlFromServer reads it for both ends of the window.
     */
    private Calendar mSelCalendar = Calendar.getInstance();
    /**
     * Lets each date dialog open the time picker at most once, even if onDateSet fires more than
     * once.
     */
    private AtomicBoolean mTimePickerShown = new AtomicBoolean(false);
    /**
     * Built in onCreate from "GMT" followed by the model's time zone value.
     */
    private TimeZone unitTimeZone;

    private String mUnitId = null;
    private Context context;
    private int replaycount = 0;

    private RelativeLayout mContainerRl;
    private LinearLayout mBottomOptionLl;
    private TextView mDateSelectionTv;
    private TextView mFixedTimeSelectionTv;

    public HistoryPlayerFragment() {
    }

    /**
     * The model is set straight on the field rather than in arguments; onCreate dereferences it at
     * once.
     */
    public static HistoryPlayerFragment newInstance(ContentUnitModel mContentUnitModel) {
        HistoryPlayerFragment historyPlayerFragment = new HistoryPlayerFragment();
        historyPlayerFragment.mContentUnitModel = mContentUnitModel;
        return historyPlayerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is built here and this fragment receives all its events through the
        // MediaEventHandler callbacks.
        player_ = new V5Player(getActivity());

        player_.setEventReceiver(this);
        mDetector = new GestureDetectorCompat(getContext(), new MyGestureListener());

        // If the combined ID does not parse, TimeZone.getTimeZone falls back to GMT.
        unitTimeZone = TimeZone.getTimeZone("GMT" + mContentUnitModel.getmTimeZone());
        // Application context kept for preferences and date formatting so those calls do not hold
        // the activity.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mParent = view;
        // holder_ and mContainerRl point at the same container view; holder_ carries the
        // fullscreen flags and layout listener.
        holder_ = view.findViewById(R.id.container_rl);
        mContainerRl = (RelativeLayout) mParent.findViewById(R.id.container_rl);
        mBottomOptionLl = (LinearLayout) mParent.findViewById(R.id.bottom_option_ll);

        mDateSelectionTv = (TextView) mParent.findViewById(R.id.date_selection_tv);
        mFixedTimeSelectionTv = (TextView) mParent.findViewById(R.id.fixed_time_selection_tv);
        mEmptyTv = (TextView) mParent.findViewById(R.id.empty_tv);

        mDateSelectionTv.setOnClickListener(this);
        mFixedTimeSelectionTv.setOnClickListener(this);
        view.findViewById(R.id.video_player_rl).setOnClickListener(this);

        pauseToggle_ = (ImageView) view.findViewById(R.id.pauseView);
        fullscreenToggle_ = view.findViewById(R.id.fullScreen);
        progresslayout_ = view.findViewById(R.id.progressLayout);
        player_.setTimerView((TextView) view.findViewById(R.id.timerView));
        player_.setSeekView((SeekBar) view.findViewById(R.id.seekBar));
        player_.setLoadingView((ProgressBar) view.findViewById(R.id.progressBar));
        videoView = (SurfaceView) view.findViewById(R.id.videoView);
        player_.setVideoSurface(videoView);
        metadataView = (SurfaceView) view.findViewById(R.id.metadataView);
        player_.setMetadataSurface(metadataView);
        // The metadata surface sits above the video surface with a transparent format, so whatever
        // the player draws on it overlays the video.
        metadataView.setBackgroundColor(Color.TRANSPARENT);
        metadataView.setZOrderMediaOverlay(true);
        metadataView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        videoRenderProgressBar = (ProgressBar) view.findViewById(R.id.video_render_loader_pb);
        // Every touch on the video surface goes to the gesture detector and is consumed, which
        // gives taps and vertical drags their meaning.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });
        videoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        fullscreenToggle_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreen();
            }
        });
        holder_.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Acts only when the bounds really change, and removing any pending run first
                // folds several layout passes into one resize 10 ms after the last.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    delayHandler_.removeCallbacks(setVideoDimensionsRun_);
                    delayHandler_.postDelayed(setVideoDimensionsRun_, 10L);
                }
            }
        });
        ((SeekBar) view.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the bar's progress is multiplied by 100, so position 25 is
                // sent as 2500.
                if (fromUser)
                    player_.setTime(progress * 100L);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        pauseToggle_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap will take: play while paused, pause while
                // playing.
                if (player_.isPlaying()) {
                    pauseToggle_.setImageResource(R.drawable.ic_mid_play);
                    player_.pause();
                } else {
                    pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
                    player_.resume();
                }
            }
        });

        // Applies the current orientation once, then seeds the window; initReplaySDF reads the
        // length label it sets itself.
        handleOrientationChange(getResources().getConfiguration());
        initReplaySDF();
    }

    /**
     * Public so the host can pause; it also shows the pause icon and progress overlay and cancels
     * any pending fade.
     */
    public void pausePlayer() {
        if (player_ != null) {
            if (player_.isPlaying()) {
                player_.pause();
                pauseToggle_.setVisibility(View.VISIBLE);
                pauseToggle_.setImageResource(R.drawable.ic_mid_play);
                showProgressbar();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_selection_tv:
                showHistoryDatePickerDialog();
                break;
            case R.id.fixed_time_selection_tv:
                showHistoryDurationPickerDialog();
                break;
            case R.id.video_player_rl:
                // In landscape a tap on the player area toggles the bottom bar, and the header
                // copies the bar's new visibility so both appear and vanish together.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mBottomOptionLl.setVisibility(mBottomOptionLl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    mHeaderLayout.containerView.setVisibility(mBottomOptionLl.getVisibility());
                }
                // The tap is also passed on to the content click listener in every orientation.
                if (mOnContentClickListener != null) {
                    mOnContentClickListener.onClick(v);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        handleOrientationChange(newConfig);
    }

    /**
     * Landscape hides the bottom bar and header to free space, portrait shows them; any other
     * orientation value leaves them as they are.
     */
    private void handleOrientationChange(Configuration newConfig) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBottomOptionLl.setVisibility(View.GONE);
            mHeaderLayout.containerView.setVisibility(View.GONE);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mBottomOptionLl.setVisibility(View.VISIBLE);
            mHeaderLayout.containerView.setVisibility(View.VISIBLE);

        }
    }

    private void showHistoryDatePickerDialog() {

        // Cleared so the time picker can open once for this new date dialog.
        mTimePickerShown.set(false);

        // Used as the picker's maximum date, so days after today cannot be chosen.
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        mSelCalendar.setTimeZone(V5DateUtils.getTimePrefferedZone(unitTimeZone));
        mCalendar.setTimeZone(V5DateUtils.getTimePrefferedZone(unitTimeZone));

        DialogUtil.showDatePickerDialogWithMaxDate(getActivity(), mCalendar, currentTimeMillis, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                view.setMaxDate(Calendar.getInstance().getTimeInMillis());


                Calendar time = Calendar.getInstance();
                final TimeZone unitTimeZoneForDisplay = V5DateUtils.getTimePrefferedZone(unitTimeZone);
                time.setTimeZone(unitTimeZoneForDisplay);
                // The chosen day gets the current hour and minute in the unit's display zone until
                // the time picker refines them.
                mSelCalendar.set(year, monthOfYear, dayOfMonth, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));

                String dateSelectionStr = V5DateUtils.getDefaultDateTimeStringForDisplay(mSelCalendar.getTime(), unitTimeZone, context);
                mDateSelectionTv.setText(dateSelectionStr);

                // getAndSet lets only the first onDateSet open the time picker; a repeated
                // callback only updates the label.
                if (!mTimePickerShown.getAndSet(true))
                    DialogUtil.showTimePickerDialog(getActivity(), mSelCalendar, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            mSelCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mSelCalendar.set(Calendar.MINUTE, minute);

                            final String dateTimeStringForDisplay = V5DateUtils.getDefaultDateTimeStringForDisplay(mSelCalendar.getTime(), unitTimeZone, context);
                            mDateSelectionTv.setText(dateTimeStringForDisplay);

                            // Only a completed time pick starts a request; choosing a date alone
                            // changes the label and mSelCalendar.
                            getHistoryUrlFromServer();
                        }
                    });
            }
        });
    }

    private void showHistoryDurationPickerDialog() {

        // Options come from the stored history length list, copied so the dialog callback can
        // index them.
        selsaTiaPreferences preferences = new selsaTiaPreferences(context);
        final ArrayList<String> options = new ArrayList<String>(preferences.getHistoryLengthList());

        // With no earlier pick, the preselected row is the option equal, ignoring case, to the
        // stored length; the last match wins and no match leaves row 0.
        int selectedvalue = history_selection;
        if (selectedvalue <= -1) {
            selectedvalue = 0;
            int size = options.size();
            for (int i = 0; i < size; i++) {
                if (options.get(i).equalsIgnoreCase(mv5SystemsPreferences.gethistoryLength()))
                    selectedvalue = i;
            }
        }

        final int checkedItem = selectedvalue;

        DialogUtil.showListDialog(getActivity(), "Select History Play", options, checkedItem,
                new DialogUtil.OnListDialogListener() {
                    @Override
                    public void onItemClick(int i) {
                        // The label must be set before the request, because getDuration reads the
                        // length back from this text.
                        mFixedTimeSelectionTv.setText(options.get(i));
                        history_selection = i;
                        getHistoryUrlFromServer();
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
    }


    /**
     * Seeds the window to end now: start is the current time in the display zone minus the stored
     * length, so a 30-minute length at 14:00 gives a 13:30 start.
     */
    private void initReplaySDF() {

        // Set before getDuration, which parses this label for the minute count.
        mFixedTimeSelectionTv.setText(mv5SystemsPreferences.gethistoryLength());
        int duration = getDuration();
        final TimeZone timeZone = TimeZone.getTimeZone("GMT" + mContentUnitModel.getmTimeZone());
        final TimeZone unitTimeZoneForDisplay = V5DateUtils.getTimePrefferedZone(timeZone);
        // Only the shared static format gets this zone; the labels below are formatted by
        // V5DateUtils.
        SIMPLE_DATE_FORMAT.setTimeZone(unitTimeZoneForDisplay);


        Calendar time = Calendar.getInstance();
        time.setTimeZone(unitTimeZoneForDisplay);

        time.add(Calendar.MINUTE, -duration);


        mFixedTimeSelectionTv.setText(mv5SystemsPreferences.gethistoryLength());
        mDateSelectionTv.setText(V5DateUtils.getDefaultDateTimeStringForDisplay(time.getTime(), unitTimeZoneForDisplay, context));

        // Replaces the calendar from field init, so the later date dialog starts from this
        // computed start.
        mSelCalendar = time;
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(unitTimeZoneForDisplay);
    }

    /**
     * Requests only when the host's active tab is 2; onResume calls this to restart playback
     * stopped in onPause.
     */
    public void playIfPaused() {
        if (PlayerFragmentActivity.activeTab == 2) {
            getHistoryUrlFromServer();
        }
    }


    /**
     * Hides the video and shows the loader until the answer. When the unit does not collect
     * video, it shows the not-available message and returns without a request. A successful
     * response with a segment count of 0 or less means no history for that window.
     */
    public void getHistoryUrlFromServer() {

        videoRenderProgressBar.setVisibility(View.VISIBLE);
        pauseToggle_.setVisibility(View.INVISIBLE);
        setVideoPlayerVisibility(View.INVISIBLE);
        if (mContentUnitModel.mCollectVideo == false) {
            mBottomOptionLl.setVisibility(View.GONE);
            mEmptyTv.setVisibility(View.VISIBLE);
            pauseToggle_.setVisibility(View.INVISIBLE);
            mEmptyTv.setText(R.string.History_not_available_unit);
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
            videoRenderProgressBar.setVisibility(View.INVISIBLE);
            return;
        } else {
            mBottomOptionLl.setVisibility(View.VISIBLE);
            mEmptyTv.setVisibility(View.GONE);
            // Preset so a later empty or failed response shows the duration message rather than
            // the unit message.
            mEmptyTv.setText(R.string.History_not_available_duration);
        }

        GetHLSReplayURLRequest mGetHLSReplayURLRequest = new GetHLSReplayURLRequest(getActivity());
        mGetHLSReplayURLRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object response, int segmentCount) {
                // The loader hides on every outcome, success or not.
                videoRenderProgressBar.setVisibility(View.INVISIBLE);
                if (success) {

                    if (segmentCount > 0) {
                        pauseToggle_.setVisibility(View.VISIBLE);
                        pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
                        setVideoPlayerVisibility(View.VISIBLE);
                        mEmptyTv.setVisibility(View.GONE);
                        // On success with segments, the response is taken to be the URL
                        // string. It is stored so the error handler can retry it.
                        mSetPlayUrl = (String) response;
                        startPlaying(mSetPlayUrl);
                    } else {
                        setVideoPlayerVisibility(View.INVISIBLE);
                        mEmptyTv.setVisibility(View.VISIBLE);
                        mEmptyTv.setText(R.string.History_not_available_duration);
                        mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
                        pauseToggle_.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // On failure the empty text keeps whatever message it was last given, normally
                    // the duration message set before the request.
                    setVideoPlayerVisibility(View.INVISIBLE);
                    mEmptyTv.setVisibility(View.VISIBLE);
                    mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Unable to fetch live URL", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Both ends derive from mSelCalendar, the end being the start plus getDuration minutes; a
        // start of 08:30:00 GMT with 30 gives an end of 09:00:00 in the "yyyyMMdd HHmmss" form.
        String start_time = getUTC_TIME(mSelCalendar, 0);
        String end_time = getUTC_TIME(mSelCalendar, getDuration());
        mUnitId = mContentUnitModel.getmUnitId();
        mGetHLSReplayURLRequest.getReplayUrlServer(mUnitId, start_time, end_time);
    }


    /**
     * Both surfaces change together so the overlay never shows without the video beneath it.
     */
    private void setVideoPlayerVisibility(int visibility) {
        metadataView.setVisibility(visibility);
        videoView.setVisibility(visibility);
    }

    /**
     * Works on a copy so mSelCalendar is not moved, and always formats in GMT whatever the unit's
     * zone.
     */
    private String getUTC_TIME(Calendar date, int duration_history) {
        Calendar tempDate = Calendar.getInstance();
        tempDate.setTimeInMillis(date.getTimeInMillis());

        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        tempDate.add(Calendar.MINUTE, duration_history);
        return mSimpleDateFormat.format(tempDate.getTime());
    }

    /**
     * The URL suffix picks how the player is fed: ".m3u8" as HLS and ".mp4" as MP4 through the
     * connection, anything else as an RTSP Uri.
     */
    private void startPlaying(String urlString) {

        // The connection is obtained for every URL but passed to the player only in the HLS and
        // MP4 branches.
        httpURLConnection = HttpUrlConnectionUtil.getInstance(urlString);
        pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
        hideBrightnessController();
        Uri live_url = Uri.parse(urlString);
        if (urlString.endsWith(".m3u8"))
            player_.play(httpURLConnection, "application/x-mpegURL");
        else if (urlString.endsWith(".mp4"))
            player_.play(httpURLConnection, "video/mp4");
        else
            player_.play(live_url, "rtsp");

        // The pause icon and loader are hidden as soon as play is issued; onPlayerStart later sets
        // the icon again.
        pauseToggle_.setVisibility(View.INVISIBLE);
        videoRenderProgressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Hides the brightness control 5 seconds later; each call posts on a new Handler, so earlier
     * pending hides are not cancelled.
     */
    private void hideBrightnessController() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * Reads minutes from the length label by dropping everything but digits and dots: "30 min"
     * gives 30, while "1.5" fails parseInt and an empty label fails too, both returning 0 so the
     * window starts and ends at the same time.
     */
    private int getDuration() {
        String value = mFixedTimeSelectionTv.getText().toString().trim();
        try {
            String stringValue = value.replaceAll("[^\\d.]", "");
            return Integer.parseInt(stringValue); //in minute
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }


    /**
     * Replays the last known video size so a container resize re-fits the surfaces without a new
     * player event.
     */
    private final Runnable setVideoDimensionsRun_ = new Runnable() {
        @Override
        public void run() {
            onVideoSize(videoWidth_, videoHeight_);
        }
    };

    /**
     * Stores the size for later layout changes and fits it into the container's current width and
     * height.
     */
    @Override
    public void onVideoSize(int width, int height) {
        videoWidth_ = width;
        videoHeight_ = height;
        final View holder = mParent.findViewById(R.id.container_rl);

        final int frameWidth = holder.getWidth();
        final int frameHeight = holder.getHeight();

        setVideoViewDimensions(videoWidth_, videoHeight_, frameWidth, frameHeight);
    }

    /**
     * Permission errors ask for the missing permission; any other error stops the player and may
     * retry the saved URL once.
     */
    @Override
    public void onPlayerError(EventType type, String msg) {
        switch (type) {
            case STORAGE_PERMISSION_LACK:
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_STORAGE_PERMISSION_REQUEST
                );
                break;
            case INTERNET_PERMISSION_LACK:
                requestPermissions(
                        new String[]{Manifest.permission.INTERNET},
                        INTERNET_PERMISSION_REQUEST
                );
                break;
            default:
                player_.stop();
                // An empty saved URL means no request has returned segments yet, so there is
                // nothing to retry.
                int size = mSetPlayUrl.length();
                if (size > 0) {
                    if (count <= 0) {
                        ++count;
                        startPlaying(mSetPlayUrl);
                    }
                }
                break;
        }
    }

    /**
     * Forces resume in case the player reports start while not playing, and shows the pause icon.
     */
    @Override
    public void onPlayerStart() {
        Log.i("MIS", "onPlayerStart");
        pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
        if (!player_.isPlaying())
            player_.resume();
    }

    @Override
    public void onPlayerStop() {
        pauseToggle_.setImageResource(R.drawable.ic_mid_play);
    }

    /**
     * Acts only if the player is still playing, then shows the play icon and keeps the progress
     * overlay up.
     */
    @Override
    public void onPlayerPause() {
        if (player_.isPlaying()) {
            player_.pause();
            pauseToggle_.setImageResource(R.drawable.ic_mid_play);
            pauseToggle_.setVisibility(View.VISIBLE);
            showProgressbar();
        }
    }

    @Override
    public void onPlayerResume() {
        Log.i("MIS", "onPlayerResume");
        player_.resume();
        pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
        // In fullscreen the progress overlay starts its 3-second countdown to fade.
        if (isFullScreen()) {
            hideProgressbarDelay();
        }
    }

    /**
     * Resumes, hides the toggle, and in fullscreen schedules the overlay fade.
     */
    private void resumePlay() {
        if (player_ != null) {
            player_.resume();
            pauseToggle_.setVisibility(View.GONE);
            if (isFullScreen()) {
                hideProgressbarDelay();
            }
        }
    }

    /**
     * Fades the progress overlay over one second and sets it GONE when the fade ends.
     */
    private final Runnable setHideProgressbarRun_ = new Runnable() {
        @Override
        public void run() {
            Animation a = new AlphaAnimation(1.00f, 0.00f);
            a.setDuration(1000);
            a.setAnimationListener(new Animation.AnimationListener() {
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
            progresslayout_.startAnimation(a);
        }
    };

    /**
     * Cancels any pending fade and any running one; the listener is cleared first so the cancelled
     * fade cannot set the overlay GONE right after it is shown.
     */
    private void showProgressbar() {
        delayHandler_.removeCallbacks(setHideProgressbarRun_);
        final Animation animation = progresslayout_.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation.cancel();
        }
        progresslayout_.clearAnimation();
        progresslayout_.setVisibility(View.VISIBLE);
    }

    /**
     * Removing first restarts the 3-second countdown rather than stacking a second fade.
     */
    private void hideProgressbarDelay() {
        delayHandler_.removeCallbacks(setHideProgressbarRun_);
        delayHandler_.postDelayed(setHideProgressbarRun_, 3000L);
    }

    /**
     * Toggles immersive mode on the container; leaving it keeps the overlay visible, entering it
     * schedules the fade.
     */
    private void fullscreen() {
        if (isFullScreen()) {
            holder_.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            delayHandler_.removeCallbacks(setHideProgressbarRun_);
            showProgressbar();
        } else {
            holder_.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            hideProgressbarDelay();
        }
    }

    /**
     * Sizes both surfaces from the video ratio against the frame. Example: 1920x1080 in a
     * 1080x1920 frame is wider only, so width 1080 and height 1080/1.78 = 607; in a 2400x1080
     * frame the height is equal, not smaller, so every comparison fails and the native 1920x1080
     * is kept.
     */
    private void setVideoViewDimensions(int videoWidth, int videoHeight, int frameWidth, int frameHeight) {

        double screenRatio = 0;

        SurfaceView mSurfaceView = (SurfaceView) mParent.findViewById(R.id.videoView);
        SurfaceView mSurfaceView1 = (SurfaceView) mParent.findViewById(R.id.metadataView);
        ViewGroup.MarginLayoutParams mVideoParam = (ViewGroup.MarginLayoutParams) mSurfaceView.getLayoutParams();

        screenRatio = videoWidth / (double) videoHeight;

        int newWidth = 0, newHeight = 0;

        // Smaller both ways scales up to the frame width: 1280x720 in 1920x1200 gives 1920x1080,
        // with the height capped at the frame height if needed.
        if (videoWidth < frameWidth && videoHeight < frameHeight) {
            newWidth = frameWidth;
            newHeight = (int) (newWidth / screenRatio);
            if (newHeight > frameHeight) {
                newHeight = frameHeight;
            }
        } else if (videoWidth > frameWidth && videoHeight > frameHeight) {
            newWidth = frameWidth;
            newHeight = (int) (newWidth / screenRatio);
            if (newHeight > frameHeight) {
                newHeight = frameHeight;
            }
        } else if (videoWidth > frameWidth) {
            newWidth = frameWidth;
            newHeight = (int) (newWidth / screenRatio);
            if (newHeight > frameHeight) {
                newHeight = frameHeight;
            }
        } else if (videoHeight > frameHeight) {
            // This branch is reached only when the video is taller but not wider than the frame.
            // The width follows the ratio at the frame height and is capped at the frame width.
            newHeight = frameHeight;
            newWidth = (int) (screenRatio * frameHeight);
            if (newWidth > frameWidth) {
                newWidth = frameWidth;
            }
        } else {
            newWidth = videoWidth;
            newHeight = videoHeight;
        }

        // Both surfaces share one params object so the overlay lines up exactly with the video.
        mVideoParam.width = newWidth;
        mVideoParam.height = newHeight;
        mSurfaceView.setLayoutParams(mVideoParam);
        mSurfaceView1.setLayoutParams(mVideoParam);
    }

    /**
     * Fullscreen is read from the FULLSCREEN bit of the container's system UI flags, set or
     * cleared only by fullscreen().
     */
    private boolean isFullScreen() {
        return (holder_.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) > 0;
    }


    /**
     * Toggles playback and shows the brightness control while paused, hiding it while playing.
     */
    private void playOrPauseVideo() {

        if (player_.isPlaying()) {
            player_.pause();
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.VISIBLE);
            pauseToggle_.setVisibility(View.VISIBLE);
            pauseToggle_.setImageResource(R.drawable.ic_mid_play);
        } else {
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);
            pauseToggle_.setImageResource(R.drawable.ic_mid_pause);
            player_.resume();
            pauseToggle_.setVisibility(View.VISIBLE);
            pauseToggle_.setVisibility(View.VISIBLE);
            pauseToggle_.setVisibility(View.GONE);
            pauseToggle_.setImageResource(R.drawable.ic_mid_play);

        }
    }

    /**
     * Built in onCreate and fed every touch from the video surface.
     */
    private GestureDetectorCompat mDetector;

    /**
     * A single tap shows or hides the pause icon and the brightness control together; scrolls
     * adjust brightness.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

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

            Point size = new Point();

            int dheight = videoView.getHeight();
            float density = getResources().getDisplayMetrics().density;
            float dpHeight = getResources().getDisplayMetrics().heightPixels / density;
            float x = 0, y = 0;
            long startTime = e1.getEventTime();
            long endTime = e2.getEventTime();
            // x holds the vertical drag, positive when the finger moves up; y holds the horizontal
            // drag.
            x = e1.getY() - e2.getY();
            y = e1.getX() - e2.getX();
            float duration = Math.abs(startTime - endTime);
            double angle = Math.abs(Math.toDegrees(Math.atan2(x, y))) % 90;
            if ((angle < 5.0 && angle > 10.0)) {
                return true;
            }

            // vertical drag scaled to the 0..255 brightness range
            int dragPx = Math.round(x / dheight * 255.0f);
            // Brightness starts from the host activity's brightness bar.
            int progress = mPlayerFragmentActivity.mBrightnessSb.getProgress();
            // Small drags are ignored: on a 1000-pixel tall surface, 100 pixels up gives 26 and
            // acts, while 90 pixels gives 23 and does nothing.
            if (Math.abs(dragPx) < 25) {
                return true;
            }
            double factor;
            // Screens taller than 256 dp use factor 0.12, smaller ones 0.03; with progress 100 and
            // a drag of 200, the new value is 100 + 24 = 124.
            if (dpHeight > 256) {
                factor = 0.12;
            } else {
                factor = 0.03;
            }

            int new_alpha = progress + (int) (dragPx * factor);
            // The result is clamped to 0 through 270 before it is sent.
            if (new_alpha < 0) {
                new_alpha = 0;
            } else if (new_alpha > 270) {
                new_alpha = 270;
            }

            // The value is sent as a broadcast with action "setBrightness" and extra
            // "brightnessValue" rather than applied here.
            Intent mBrightness = new Intent();
            mBrightness.setAction("setBrightness");
            mBrightness.putExtra("brightnessValue", new_alpha);
            getActivity().sendBroadcast(mBrightness);
            return true;

        }

        /**
         * Flings are consumed with no effect.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

    }

    /**
     * Playback always stops when the fragment pauses; onResume requests a fresh URL through
     * playIfPaused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (player_ != null)
            player_.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        playIfPaused();
    }

    /**
     * Public so the host can stop playback, as onPause does.
     */
    public void stopPlayer() {
        if (player_ != null)
            player_.stop();
    }

    /**
     * Set by startPlaying for each URL and handed to the player for HLS and MP4.
     */
    private HttpURLConnection httpURLConnection;
    private int length;
}
