/*
 * Shows the details of one alert, passed in as an ALertUnitModel intent extra. It requests the
 * alert's video URL and snapshot URL by unit and incident id. The live tab plays the video through
 * the inherited player, and the alert tab shows a zoomable snapshot. CURRENT_TAB picks the panel,
 * and setActiveTab pauses the player on the way out and resumes it on return by remembering
 * whether it was playing. In landscape the header and tab bar are hidden, and a tap on the surface
 * toggles the header.
 */
package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatia.Utility.ImageUtils;
import com.selsatia.Utility.TouchImageView;
import com.selsatia.adapter.AlertUnitAdapter;
import com.selsatia.constant.Constant;
import com.selsatia.model.ALertUnitModel;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetALertSnapshotRequest;
import com.dornelor.requests.GetALertVideoURLRequest;
import com.dornelor.server.BaseRequest;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AlertsActivity extends ExoPlayerActivity implements View.OnClickListener {

    private static final String TAG = AlertsActivity.class.getSimpleName();
    /**
     * Read from the intent in onCreate; without it the activity finishes at once.
     */
    private ALertUnitModel mALertUnitModel;

    private HeaderLayout mHeaderLayout;

    // 1 = live tab, 3 = alert tab
    private int CURRENT_TAB = Constant.LIVE;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Video URL, null until its request succeeds; setActiveTab uses it to create the player
     * lazily.
     */
    private String mPath;
    private String mSnapShotPath;
    /**
     * Parses timestamps that end in a literal 'Z'; onCreate sets its zone to UTC so they are not
     * read in the device's zone.
     */
    private final SimpleDateFormat mInputSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private Context context;
    private PlayerViewHolder playerViewHolder;

    /**
     * Whether the video was playing when the alert tab was opened; it decides whether returning to
     * the live tab resumes playback.
     */
    private boolean mWasPlaying = false;

    /**
     * The extra key must match the one onCreate reads.
     */
    public static Intent getIntent(Context mContext, ALertUnitModel aLertUnitModel) {
        Intent intent = new Intent(mContext, AlertsActivity.class);
        intent.putExtra("alertUnitModel", aLertUnitModel);
        return intent;
    }

    private void setHeader() {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "Event Details", 0);
        mHeaderLayout.setListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow behaves like the system back button.
                AlertsActivity.this.onBackPressed();
            }
        }, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alerts_activity);

        mALertUnitModel = getIntent().getParcelableExtra("alertUnitModel");
        if (mALertUnitModel == null) {
            finish();
            Toast.makeText(this, "Invalid alert unit.", Toast.LENGTH_SHORT).show();
            // The return stops the view setup below from running on a null model.
            return;
        }
        findSuperViews(savedInstanceState);

        context = this;

        mInputSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        playerViewHolder = new PlayerViewHolder(findViewById(R.id.container_rl), this);
        // The info text holds the rule label and the created time on two lines.
        playerViewHolder.mInfoTv.setText(mALertUnitModel.mRuleLabel + "\n" + AlertUnitAdapter.getCreated(mInputSDF, mALertUnitModel.mCreated));

        // setActiveTab needs playerViewHolder, and handleOrientationChange needs mHeaderLayout, so
        // both must be built first.
        setActiveTab();
        setHeader();
        setAdapter();
        // The video and snapshot requests start together and share mPlayingPb as their loader.
        showAlertVideo();
        showSnapshot();
        handleOrientationChange(getResources().getConfiguration());
    }

    private void showAlertVideo() {

        final GetALertVideoURLRequest alertVideoURLRequest = new GetALertVideoURLRequest(this);
        alertVideoURLRequest.setLoader(mPlayingPb);
        alertVideoURLRequest.setRequestListener(new BaseRequest.RequestListener<String>() {
            @Override
            public void onComplete(boolean isSuccess, String result, int subscriptionId) {
                if (isSuccess) {

                    mPath = result;

                    // If the URL arrives after the user has switched to the alert tab, no player
                    // is created now; setActiveTab creates one on return to live because mPath is
                    // set.
                    if (CURRENT_TAB == Constant.LIVE) {
                        createPlayer(mPath);
                    }
                }
            }
        });
        alertVideoURLRequest.getVideoURLFromServer(mALertUnitModel.mUnitId, mALertUnitModel.mIncidentId);

    }

    private void showSnapshot() {
        final GetALertSnapshotRequest alertSnapshotRequest = new GetALertSnapshotRequest(this);
        alertSnapshotRequest.setLoader(mPlayingPb);
        alertSnapshotRequest.setRequestListener(new BaseRequest.RequestListener<String>() {
            @Override
            public void onComplete(boolean isSuccess, String result, int subscriptionId) {
                // A failure hands over the server message, not an address.
                if (isSuccess) {
                    Log.d("OnCOmplete", result);
                    mSnapShotPath = result;
                    snapShotAlert(mSnapShotPath);
                }
            }
        });
        alertSnapshotRequest.getSnapshotFromServer(mALertUnitModel.mUnitId, mALertUnitModel.mIncidentId);
    }

    private void snapShotAlert(String snapshotURL) {
        // The snapshot loads into the zoomable image view inside the alert panel.
        ImageUtils.setImage(snapshotURL, playerViewHolder.mAlertSnapshot, context);
    }

    /**
     * Looks up the tab bar, the snapshot and the info views inside the container and sends their
     * clicks to the given listener, which is this activity.
     */
    public class PlayerViewHolder {
        public LinearLayout mLayoutOptionLl;

        public RelativeLayout mOptionLiveLl;

        public RelativeLayout mOptionAlertLl;

        private final LinearLayout mLayoutAlertLL;


        private final TouchImageView mAlertSnapshot;
        private TextView mInfoTv;

        public TextView mLiveTv;

        public TextView mAlertTv;

        public View mLiveView;
        public View mAlertView;

        public PlayerViewHolder(View view, View.OnClickListener listener) {
            mAlertSnapshot = (TouchImageView) view.findViewById(R.id.snapshot_iv);
            mLayoutAlertLL = (LinearLayout) view.findViewById(R.id.alert_ll);
            mLayoutOptionLl = (LinearLayout) view.findViewById(R.id.layout_option_ll);
            mOptionLiveLl = (RelativeLayout) view.findViewById(R.id.option_live_ll);
            mLiveTv = (TextView) view.findViewById(R.id.live_tv);
            mLiveView = view.findViewById(R.id.live_view);
            mOptionAlertLl = (RelativeLayout) view.findViewById(R.id.option_alert_ll);
            mAlertTv = (TextView) view.findViewById(R.id.alert_tv);
            mAlertView = view.findViewById(R.id.alert_view);
            mInfoTv = (TextView) view.findViewById(R.id.info_tv);
            mLayoutOptionLl.setOnClickListener(listener);
            mOptionLiveLl.setOnClickListener(listener);
            mOptionAlertLl.setOnClickListener(listener);
            mAlertSnapshot.setOnClickListener(listener);
        }
    }

    /**
     * Clears every selection and hides the alert panel first, so exactly one tab ends up selected,
     * as CURRENT_TAB decides.
     */
    private void setActiveTab() {

        if (mediaController.isShowing())
            mediaController.hide();

        playerViewHolder.mLayoutAlertLL.setVisibility(View.GONE);

        playerViewHolder.mOptionLiveLl.setSelected(false);

        playerViewHolder.mOptionAlertLl.setSelected(false);

        playerViewHolder.mLiveView.setSelected(false);
        playerViewHolder.mAlertView.setSelected(false);

        switch (CURRENT_TAB) {
            case Constant.LIVE: // live tab
                playerViewHolder.mOptionLiveLl.setSelected(true);
                playerViewHolder.mLiveView.setSelected(true);

                // Example: while the video plays, switching to the alert tab stores true in
                // mWasPlaying and pauses it, and switching back starts it again; a video that was
                // paused stays paused.
                if (player == null && mPath != null)
                    createPlayer(mPath);
                else if (player != null && mWasPlaying)
                    player.getPlayerControl().start();

                mPlayingPb.setVisibility(View.GONE);
                break;

            case Constant.ALERT: // alert tab
                playerViewHolder.mOptionAlertLl.setSelected(true);
                playerViewHolder.mAlertView.setSelected(true);
                playerViewHolder.mLayoutAlertLL.setVisibility(View.VISIBLE);
                if (player != null) {
                    // The state is recorded before pausing, since pausing would make isPlaying
                    // false.
                    mWasPlaying = player.getPlayerControl().isPlaying();
                    player.getPlayerControl().pause();
                    mPlayingPb.setVisibility(View.GONE);
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.snapshot_iv:
                // Passing no controller makes a landscape tap simply toggle the header.
                onSurfaceClick(null);
                break;

            case R.id.option_live_ll:
                // Taps on the tab that is already selected are ignored, so playback state is not
                // recorded a second time.
                if (!playerViewHolder.mOptionLiveLl.isSelected()) {
                    CURRENT_TAB = Constant.LIVE;
                    setActiveTab();
                }
                break;

            case R.id.option_alert_ll:
                if (!playerViewHolder.mOptionAlertLl.isSelected()) {
                    CURRENT_TAB = Constant.ALERT;
                    setActiveTab();
                }
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChange(newConfig);
    }

    private void handleOrientationChange(Configuration newConfig) {
        // Orientations other than landscape and portrait leave both views as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mHeaderLayout.containerView.setVisibility(View.GONE);
            playerViewHolder.mLayoutOptionLl.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mHeaderLayout.containerView.setVisibility(View.VISIBLE);
            playerViewHolder.mLayoutOptionLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurfaceClick(MediaController controller) {
        // Only landscape reacts; in portrait the header stays visible.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // With a controller the header follows the controller's visibility; without one it
            // flips its current state.
            if (controller != null)
                mHeaderLayout.containerView.setVisibility(controller.isShowing() ? View.VISIBLE : View.GONE);
            else
                mHeaderLayout.containerView.setVisibility(mHeaderLayout.containerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void setAdapter() {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mALertUnitModel = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
