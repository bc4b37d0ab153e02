/*
 * Plays a unit's video stream in a VideoView after fetching its address from the server, with a
 * date/time picker and a duration list setting the selected start and length.
 * getHistoryUrlFromServer picks an RTSP or HLS request from a stream preference and hands a
 * successful response to playVideo. playVideo shows a spinner until the player is prepared and
 * reloads the URI after playback errors. The selected start lives in mSelCalendar, and the
 * duration is parsed back from the duration label's text. Orientation changes hide the bottom
 * options and header in landscape and show them in portrait; a tap on the player toggles them in
 * landscape.
 */
package com.selsatia;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.VideoView;

import com.selsatia.model.ContentUnitModel;
import com.dornelor.requests.GetHLSLiveStreamURLRequest;
import com.dornelor.requests.GetRTSPLiveStreamURLRequest;
import com.dornelor.server.BaseRequest;
import com.dornelor.utility.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NewLivePlayerFragment extends BaseTabFragment implements View.OnClickListener {
    /**
     * Static and shared by all instances; labels show the abbreviated month, day, year and 12-hour
     * time with an AM/PM marker.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    private ProgressBar mPlayingPb;

    private VideoView mGenericVv;

    private LinearLayout mBottomOptionLl;

    private TextView mDateSelectionTv;
    private TextView mFixedTimeSelectionTv;
    private TextView mEmptyTv;
    /**
     * mCalendar seeds the date picker; mSelCalendar holds the chosen start and begins at the time
     * the fragment is created.
     */
    private Calendar mCalendar = Calendar.getInstance(), mSelCalendar = Calendar.getInstance();
    /**
     * Keeps the time picker from opening more than once per opening of the date dialog.
     */
    private AtomicBoolean mTimePickerShown = new AtomicBoolean(false);

    /**
     * 24-hour compact pattern used for the start and end strings in getHistoryUrlFromServer.
     */
    private SimpleDateFormat mReplayOutFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
    /**
     * Unit whose stream was last requested; it is null until the first request, so the first
     * playIfPaused always fetches.
     */
    private String mUnitId = null;
    /**
     * Counts reloads after playback errors; reset for each new URL in playVideo.
     */
    private int replaycount = 0;

    /**
     * Assigns the model directly on the new instance rather than through the fragment's arguments.
     */
    public static NewLivePlayerFragment newInstance(ContentUnitModel mContentUnitModel) {
        NewLivePlayerFragment f = new NewLivePlayerFragment();
        f.mContentUnitModel = mContentUnitModel;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPlayingPb = (ProgressBar) view.findViewById(R.id.playing_pb);
        mGenericVv = (VideoView) view.findViewById(R.id.generic_vv);

        mBottomOptionLl = (LinearLayout) view.findViewById(R.id.bottom_option_ll);
        mDateSelectionTv = (TextView) view.findViewById(R.id.date_selection_tv);
        mFixedTimeSelectionTv = (TextView) view.findViewById(R.id.fixed_time_selection_tv);
        mEmptyTv = (TextView) view.findViewById(R.id.empty_tv);

        mDateSelectionTv.setOnClickListener(this);
        mFixedTimeSelectionTv.setOnClickListener(this);
        view.findViewById(R.id.video_player_rl).setOnClickListener(this);
        // Runs after the views are looked up, since both this and initReplaySDF write to them.
        handleOrientationChange(getResources().getConfiguration());
        initReplaySDF();


    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.date_selection_tv) {
            showHistoryDatePickerDialog();
        } else if (id == R.id.fixed_time_selection_tv) {
            showHistoryDurationPickerDialog();
        } else if (id == R.id.video_player_rl) {
            // Only in landscape does a tap toggle the options; the header then copies whatever
            // visibility the options now have.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mBottomOptionLl.setVisibility(mBottomOptionLl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                mHeaderLayout.containerView.setVisibility(mBottomOptionLl.getVisibility());
            }

            // The tap is passed on in every orientation whenever a listener is set.
            if (mOnContentClickListener != null) {
                mOnContentClickListener.onClick(view);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChange(newConfig);
    }

    /**
     * Orientation values other than landscape and portrait leave both views as they are.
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
        // Reset each time the date dialog opens, so the time picker can follow the next date
        // choice.
        mTimePickerShown.set(false);
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        DialogUtil.showDatePickerDialogWithMaxDate(getActivity(), mCalendar, currentTimeInMillis, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only year, month and day change; hour and minute keep their previous values
                // until the time picker sets them.
                mSelCalendar.set(year, month, day);
                mDateSelectionTv.setText(SIMPLE_DATE_FORMAT.format(mSelCalendar.getTime()));
                // getAndSet returns the old value, so only the first onDateSet after the dialog
                // opens shows the time picker; a repeated callback just updates the label.
                if (!mTimePickerShown.getAndSet(true)) {
                    DialogUtil.showTimePickerDialog(getActivity(), mSelCalendar, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            mSelCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mSelCalendar.set(Calendar.MINUTE, minute);
                            mDateSelectionTv.setText(SIMPLE_DATE_FORMAT.format(mSelCalendar.getTime()));
                            // A new request starts only after a time is chosen; choosing a date
                            // alone does not fetch.
                            getHistoryUrlFromServer();
                        }
                    });
                }
            }
        });
    }

    private void showHistoryDurationPickerDialog() {
        final List<String> options = new ArrayList<String>();
        options.add("2 Minutes");
        options.add("5 Minutes");
        options.add("10 Minutes");
        options.add("20 Minutes");
        // Index of the option matching the saved preference, ignoring case; with no match, the
        // first option, 2 Minutes, is preselected.
        int check = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equalsIgnoreCase(mv5SystemsPreferences.gethistoryLength())) {
                check = i;
            }
        }
        DialogUtil.showListDialog(getActivity(), "Select History Play", options, check, new DialogUtil.OnListDialogListener() {
            @Override
            public void onItemClick(int position) {
                // The label text is the duration source, since getDuration parses it back into
                // minutes.
                mFixedTimeSelectionTv.setText(options.get(position));
                getHistoryUrlFromServer();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void initReplaySDF() {
        mFixedTimeSelectionTv.setText(mv5SystemsPreferences.gethistoryLength());
        // Example: a preference of 10 Minutes gives 10 here, and the label shows the time 10
        // minutes before mSelCalendar; mSelCalendar itself is left unchanged.
        int duration = getDuration();
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(mSelCalendar.getTimeInMillis());
        startCal.add(Calendar.MINUTE, -duration);
        mDateSelectionTv.setText(SIMPLE_DATE_FORMAT.format(startCal.getTime()));

    }

    public void playIfPaused() {
        if (!mGenericVv.isPlaying()) {
            mGenericVv.start();
        }

        // equalsIgnoreCase returns false for null, so this refetches on the first call or when the
        // activity's current unit differs from the last one requested.
        if (!mPlayerFragmentActivity.getContentUnitModel().getmUnitId().equalsIgnoreCase(mUnitId)) {
            getHistoryUrlFromServer();
        }
    }

    public void pauseIfPlaying() {
        if (mGenericVv.isPlaying()) {
            mGenericVv.pause();
        }
    }

    public void getHistoryUrlFromServer() {
        // The player stays hidden until a URL has been fetched and handed to playVideo.
        showHistoryVideo(false);
        // Units without video collection get a message instead of a request, and the brightness
        // control is hidden.
        if (!mContentUnitModel.mCollectVideo) {
            mBottomOptionLl.setVisibility(View.GONE);
            mEmptyTv.setVisibility(View.VISIBLE);
            mEmptyTv.setText(R.string.History_not_available_unit);
            mPlayerFragmentActivity.getBrightnessController().setVisibility(View.GONE);

        } else {
            mBottomOptionLl.setVisibility(View.VISIBLE);
            mEmptyTv.setVisibility(View.GONE);
            // Sets the duration message text while the view stays hidden.
            mEmptyTv.setText(R.string.History_not_available_duration);

            // Recorded before the request so playIfPaused can compare units.
            mUnitId = mContentUnitModel.getmUnitId();
            // With no preferences object the RTSP request is used; any value other than RTSP, in
            // any letter case, selects HLS.
            String streamOption = (mv5SystemsPreferences != null) ? mv5SystemsPreferences.getstream() : "RTSP";
            if ("RTSP".equalsIgnoreCase(streamOption)) {
                GetRTSPLiveStreamURLRequest mGetRTSPLiveStreamNewTypeRequest = new GetRTSPLiveStreamURLRequest(
                        getActivity());
                mGetRTSPLiveStreamNewTypeRequest.setLoader(mPlayingPb);
                mGetRTSPLiveStreamNewTypeRequest.setRequestListener(new BaseRequest.RequestListener() {

                    @Override
                    public void onComplete(boolean isSuccess, Object response, int errorCode) {
                        // On success the response is cast to the URL string and played; on failure
                        // only a toast is shown and the player stays hidden.
                        if (isSuccess) {
                            String playPath = (String) response;
                            playVideo(playPath);
                            mEmptyTv.setVisibility(View.GONE);

                        } else {
                            Toast.makeText(getActivity(), "Unable to fetch live URL", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                mGetRTSPLiveStreamNewTypeRequest.getVideoStream(mUnitId);
            } else {
                GetHLSLiveStreamURLRequest mGetHLSLiveStreamURLRequest = new GetHLSLiveStreamURLRequest(getActivity());
                mGetHLSLiveStreamURLRequest.setLoader(mPlayingPb);
                mGetHLSLiveStreamURLRequest.setRequestListener(new BaseRequest.RequestListener() {
                    @Override
                    public void onComplete(boolean isSuccess, Object response, int errorCode) {
                        if (isSuccess) {
                            String playPath = (String) response;
                            playVideo(playPath);
                            mEmptyTv.setVisibility(View.GONE);


                        } else {
                            Toast.makeText(getActivity(), "Unable to fetch live URL", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                mGetHLSLiveStreamURLRequest.getHlsLiveStreamUrl(mUnitId);
            }
            // The offset is in hours: 5.5 gives 19800 seconds, subtracted from both start and end.
            // With a 10-minute duration, the end is the selected time plus 10 minutes, less the
            // same 19800 seconds.
            float timezoneOffsetFromGMT = mContentUnitModel.getTimezoneOffset();
            int offsetInSecond = (int) (timezoneOffsetFromGMT * 60 * 60);
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(mSelCalendar.getTimeInMillis());
            startCal.add(Calendar.SECOND, -offsetInSecond);
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(mSelCalendar.getTimeInMillis());
            endCal.add(Calendar.MINUTE, getDuration());
            endCal.add(Calendar.SECOND, -offsetInSecond);

            String playStartTime = mReplayOutFormat.format(startCal.getTime());
            String playEndTime = mReplayOutFormat.format(endCal.getTime());

            mUnitId = mContentUnitModel.getmUnitId();
        }
    }

    /**
     * Keeps only digits and dots, so "20 Minutes" becomes "20". Empty text, or text with a dot
     * such as "2.5", fails parseInt, and the method returns 0.
     */
    private int getDuration() {
        String dur = mFixedTimeSelectionTv.getText().toString().trim();
        dur = dur.replaceAll("[^\\d.]", "");
        int duration = 0;
        try {
            duration = Integer.parseInt(dur);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public void showHistoryVideo(boolean isShow) {
        if (mGenericVv != null) {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            mGenericVv.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void playVideo(String url) {
        // The spinner stays visible until onPrepared below, or until the final error branch hides
        // it.
        mPlayingPb.setVisibility(View.VISIBLE);
        try {
            MediaController mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(mGenericVv);
            // When no layout params are set yet, the controller keeps its default position;
            // otherwise the bottom margin is seven times space_mid8, in pixels.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mediaController.getLayoutParams();
            if (layoutParams != null) {
                int bottomMargin = (int) (getResources().getDimension(R.dimen.space_mid8) * 7);
                layoutParams.setMargins(0, 0, 0, bottomMargin);
                mediaController.setLayoutParams(layoutParams);
            }

            final Uri video = Uri.parse(url);
            showHistoryVideo(true);
            // Each new URL starts with a fresh reload count.
            replaycount = 0;

            mGenericVv.setMediaController(mediaController);
            mGenericVv.setVideoURI(video);
            mGenericVv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.d("HistoryPlayerFragment", "onError what=" + what + ", extra=" + extra);
                    // When the media server died, playback stops and a message is shown. Any
                    // other error reloads the same URI, at most twice, and then stops the same
                    // way.
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || replaycount++ >= 2) {
                        // Because the server-died test comes first, that case stops playback
                        // without adding to replaycount.
                        mGenericVv.stopPlayback();
                        showHistoryVideo(false);
                        mEmptyTv.setText(R.string.Device_is_not_compatible_to_play_this_video);
                        mEmptyTv.setVisibility(View.VISIBLE);
                        mPlayingPb.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), "Error in rewind/forward. restart the video.", Toast.LENGTH_LONG).show();
                        mGenericVv.stopPlayback();
                        // Reloading the same URI prepares the player again, so onPrepared below
                        // restarts playback if it succeeds.
                        mGenericVv.setVideoURI(video);
                    }
                    // Returning true marks the error as handled, so VideoView skips its own error
                    // handling, such as its dialog.
                    return true;
                }
            });

        } catch (Exception e) {
            // Any exception during setup is only logged; focus and the prepared listener below are
            // still set.
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        mGenericVv.requestFocus();
        // Hides the spinner and starts playback once the stream is ready.
        mGenericVv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mPlayingPb.setVisibility(View.GONE);
                mGenericVv.start();
            }
        });
    }
}
