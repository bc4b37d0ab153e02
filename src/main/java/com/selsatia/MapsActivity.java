/*
 * Shows the details of one alert event and lets the user view its location, play its audio clip
 * and download its clip files. The event is loaded by unit id and incident id, which come from a
 * parcelable extra or a push-notification action in initDataForActivity, or from a deep-link URI
 * parsed in onStart. The getLoadData callback fills mTempALertUnitModel, the coordinates and the
 * clip flags, and only then asks for the map. onMapReady, the click handlers and downloadFile all
 * read that shared state, so they depend on the load having finished. Playback runs on one
 * MediaPlayer, with a Handler loop that moves the seek bar. Downloads go either through
 * DownloadManager, polled on a thread, or through a bound DownloaderService whose listener drives
 * the same progress card.
 */
package com.selsatia;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selsatia.Utility.DeviceDetails;
import com.selsatia.Utility.V5DateUtils;
import com.selsatia.constant.Constant;
import com.selsatia.constant.ConstantAPIEndPoints;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetAlertDetailRequest;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.server.DownloadExecutor;
import com.dornelor.server.DownloaderService;
import com.dornelor.util.AppUtil;
import com.dornelor.utility.DialogUtil;
import com.dornelor.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the click listener for the download, play, full-screen and player
 * buttons, and passed to getMapAsync as the map callback.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener {

private SeekBar mProgressBar;
private TextView mDescriptionTv, mUnitIncidentIdTv, mNewUnitIdTv;
/**
 * These codes are passed to requestPermissions and matched in onRequestPermissionsResult; the read
 * and write codes each continue the download chain there.
 */
private static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1;
private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;
private static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO = 3;
private ImageView mFullScreenIcon;
private TextView mAudioDownloadTv, mAudioPlayTv, mVideoDownloadTv, mVideoPlayTv, mStartDurationTv, mStopDurationTv;
private SupportMapFragment mapFragment;
private LinearLayout mConfidenceLL;
private TextView mConfidenceTv, mConfidenceLabelTv;
private TextView mEventDateTv, mCloseTv;
private Context mContext;
private ArrayList<ALertUnitModel> mALertUnitModelList;
private GoogleMap mMap;
private GoogleApiClient client;
private LatLng mCurrentLatLong, mNextLatLong;
/**
 * The current point stays at 0,0 unless the event is one of the two GSL types; the next point is
 * filled only by getNextLatLong.
 */
private double mCurrentLat = 0.00, mCurrentLong = 0.00, mNextLong, mNextLat;
/**
 * Only index 0, the satellite type, is read, in onMapReady.
 */
private final int MAP_TYPES[] = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NONE};
/**
 * onCreate sets this parser to UTC, so the quoted 'Z' suffix is read as UTC and not as the
 * device's zone.
 */
private final SimpleDateFormat mInputSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
private Intent mFullViewIntent;
private RelativeLayout mMapRL, videoRl, mAudioRl;
/**
 * The first three are the extra keys used by the full-screen intent built in onClick.
 */
public static String ALERT_MODEL = "alertmodelData", ALERT_UNITID = "alert_id", ALERT_INCIDENTID = "alert_incident_type", FUSION = "";
/**
 * Both are milliseconds, taken from MediaPlayer position and duration, and stored as doubles.
 */
private double startTime = 0, finalTime = 0;
private HeaderLayout mHeaderLayout;
private DownloadManager downloadManager;
/**
 * The id returned by DownloadManager.enqueue; the completion receiver, the progress poller and the
 * cancel button all key on it.
 */
private long downloadReference;
private CardView mAudioPlayerCv;
private MediaPlayer mediaPlayer;
private Button mMediaPlayerCancel;
private ImageView mMediaPlayerPlay;
private TextView mDownloadUnitID, mDownloadUnitName;
/**
 * isMediaPlayerStop is true while paused or after playback ends, and the play button toggles on
 * it.
 */
private boolean isMediaPlayerStop, isFusion = false;
private ALertUnitModel mTempALertUnitModel, mALertUnitModel;
private String ext, mDownloadUrl, mDownloadFileName, mUnitId, mIncidentId;
/**
 * Both flags are set from the clip statuses for GSL events; every other incident type gets
 * isVideoClipExists = true.
 */
private boolean isAudioClipExists = false, isVideoClipExists = false;
private CardView downloadProgressCV;
private DonutProgress mDownloadDp;
private DownloaderService mDownloaderService;

/**
 * Cleared at the start of each onStart and set again only when the intent URI matches the
 * deep-link pattern.
 */
private boolean isDeepLinking = false;
/**
 * Used by GetBearing to turn radians into degrees.
 */
private final double degreesPerRadian = 180.0 / Math.PI;

/**
 * Inflates the layout, starts the event load, looks up every view and wires the listeners. Views
 * first used in the load callback are found later in this method, after initDataForActivity has
 * already been called.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_maps);
    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    mContext = this;
    initDataForActivity();
    mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
    mProgressBar = (SeekBar) findViewById(R.id.seekBar);
    // The seek bar only shows the playback position that UpdateSongTime writes, so it is not meant
    // to be tapped.
    mProgressBar.setClickable(false);
    // The header takes three listeners; only the second, for the back arrow, does anything.
    mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "Event Information", 0);
    mHeaderLayout.setListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    }, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The player exists only after onStart has created it, hence the null check before
            // stopping.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mAudioPlayerCv.setVisibility(View.GONE);
            }
            onBackPressed();

        }
    }, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    });
    mAudioRl = (RelativeLayout) findViewById(R.id.audio_rl);
    videoRl = (RelativeLayout) findViewById(R.id.video_rl);
    mNewUnitIdTv = (TextView) findViewById(R.id.unit_id_tv);
    mUnitIncidentIdTv = (TextView) findViewById(R.id.incident_id_tv);
    mEventDateTv = (TextView) findViewById(R.id.event_time_date_tv);
    mConfidenceLL = (LinearLayout) findViewById(R.id.confidence_Label_ll);
    mConfidenceTv = (TextView) findViewById(R.id.confidence_percentage_tv);
    mDescriptionTv = (TextView) findViewById(R.id.description_msg_tv);
    mVideoPlayTv = (TextView) findViewById(R.id.video_play_tv);
    mVideoDownloadTv = (TextView) findViewById(R.id.video_download_tv);
    mAudioPlayTv = (TextView) findViewById(R.id.audio_play_tv);
    mAudioDownloadTv = (TextView) findViewById(R.id.audio_download_tv);
    mMapRL = (RelativeLayout) findViewById(R.id.map_rl);
    mInputSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    downloadProgressCV = (CardView) findViewById(R.id.downloadProgress);
    mAudioPlayerCv = (CardView) findViewById(R.id.player_audio);
    mDownloadUnitID = (TextView) findViewById(R.id.unit__progress_id_tv);
    mDownloadUnitName = (TextView) findViewById(R.id.unit_desc_tv);
    mDownloadDp = (DonutProgress) findViewById(R.id.download_dp);
    mFullScreenIcon = (ImageView) findViewById(R.id.full_screen_imageView);
    mMediaPlayerCancel = (Button) findViewById(R.id.cancel_btn);
    mMediaPlayerPlay = (ImageView) findViewById(R.id.play_btn);
    mStartDurationTv = (TextView) findViewById(R.id.start_duration_tv);
    mStopDurationTv = (TextView) findViewById(R.id.stop_duration_tv);
    // A maximum of 100 matches the percentage progress that the DownloaderService listener
    // reports.
    mDownloadDp.setMax(100);
    mVideoDownloadTv.setOnClickListener(this);
    mAudioDownloadTv.setOnClickListener(this);
    mFullScreenIcon.setOnClickListener(this);
    mVideoPlayTv.setOnClickListener(this);
    mAudioPlayTv.setOnClickListener(this);
    mMediaPlayerCancel.setOnClickListener(this);
    mMediaPlayerPlay.setOnClickListener(this);
    mCloseTv = (TextView) findViewById(R.id.close_tv);
    mConfidenceLabelTv = (TextView) findViewById(R.id.confidence_label_tv);
    mCloseTv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button acts only while a service is bound. Clearing isAlreadyDataDownload lets
            // downloadFile enqueue again.
            if (mDownloaderService != null) {
                mDownloaderService.stopAllDownloads();
                downloadProgressCV.setVisibility(View.GONE);
                isAlreadyDataDownload = false;
                mDownloaderServiceIntent = DownloaderService.getIntent(MapsActivity.this);
                stopService(mDownloaderServiceIntent);
            }
        }
    });
    // Receives DownloadManager completions for this screen until onDestroy unregisters it.
    registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
}

/**
 * Starts a load from two intent shapes. The first is a parcelable model with no data URI; a URI is
 * handled by onStart instead. The second is the push-notification action, which carries the ids as
 * string extras. If an intent matches both, two requests are sent.
 */
private void initDataForActivity() {
    mALertUnitModel = getIntent().getParcelableExtra("alertUnitModel");
    if (mALertUnitModel != null) {
        if (getIntent().getData() == null) {
            mUnitId = mALertUnitModel.mUnitId;
            mIncidentId = mALertUnitModel.mIncidentId;
            getLoadData(mUnitId, mIncidentId);
        }
    }
    if (getIntent().getAction() != null) {
        if (getIntent().getAction().equals(getString(R.string.PUSH_NOTIF_ACTION))) {
            // The push action is expected to carry an extras bundle holding both ids.
            mUnitId = getIntent().getExtras().getString("unitId");
            mIncidentId = getIntent().getExtras().getString("incidentId");
            getLoadData(mUnitId, mIncidentId);
        }
    }
}

/**
 * Sends the detail request for one unit and incident; the results arrive in the listener. For the
 * v5api server version, the response is a JSON string whose apiData array is turned into models.
 * For other versions, the response is already the model list. Only the first model is used. A
 * request that reports failure changes nothing on screen.
 */
private void getLoadData(String mUnitId, String mIncidentId) {
    final GetAlertDetailRequest getAlertDetailRequest = new GetAlertDetailRequest(MapsActivity.this);
    getAlertDetailRequest.getAlertDetailRequestServer(mUnitId, mIncidentId);
    getAlertDetailRequest.setRequestListener(new BaseRequest.RequestListener() {
        @Override
        public void onComplete(boolean success, Object response, int requestId) {
            if (success) {
                if ("v5api".equals(User.getServerAPIVersion(getApplicationContext()))) {
                    try {
                        JSONObject json = new JSONObject((String) response);
                        JSONArray jsonArr = json.optJSONArray("apiData");
                        mALertUnitModelList = ALertUnitModel.getListFromEventsAPIResponse(jsonArr);
                    } catch (JSONException e) {
                        // After a parse error the list keeps its earlier value; on a first load it
                        // stays null, so the no-record dialog below is shown too.
                        showOkDialog(mContext, "Error occurred while fetching event", "" + mContext.getResources().getString(R.string.app));
                    }
                } else {
                    mALertUnitModelList = (ArrayList<ALertUnitModel>) response;
                }

                if (mALertUnitModelList != null && mALertUnitModelList.size() > 0) {
                    mALertUnitModel = mALertUnitModelList.get(0);
                    mTempALertUnitModel = mALertUnitModelList.get(0);
                    // Event types other than the two GSL types have no map or audio, so those
                    // sections are hidden and the event is treated as having video.
                    if (mTempALertUnitModel.mIncidentType != Constant.ALERT_GSL_SINGLE_SHOT && mTempALertUnitModel.mIncidentType != Constant.ALERT_GSL_FUSION) {
                        isVideoClipExists = true;
                        mConfidenceLL.setVisibility(View.GONE);
                        mMapRL.setVisibility(View.GONE);
                        mAudioRl.setVisibility(View.GONE);
                    } else {
                        // The coordinates and the line end must be set before getMapAsync, because
                        // onMapReady reads these fields.
                        mCurrentLat = mTempALertUnitModel.mAlertContent.getLat();
                        mCurrentLong = mTempALertUnitModel.mAlertContent.getLon();
                        getNextLatLong(mTempALertUnitModel.mAlertContent.getLat(), mTempALertUnitModel.mAlertContent.getLon(), mTempALertUnitModel.mAlertContent.getDirection());
                        mapFragment.getMapAsync(MapsActivity.this);
                        mMapRL.setVisibility(View.VISIBLE);
                        mAudioRl.setVisibility(View.VISIBLE);
                        mConfidenceLL.setVisibility(View.VISIBLE);
                        // A non-zero status means the clip exists. The flags then decide whether
                        // the download and play actions proceed or show a dialog.
                        isAudioClipExists = mTempALertUnitModel.audioClipStatus != 0;
                        isVideoClipExists = mTempALertUnitModel.videoClipStatus != 0;
                        isFusion = mTempALertUnitModel.mIncidentType == Constant.ALERT_GSL_FUSION;
                        videoRl.setVisibility(View.GONE);
                    }
                    // Runs for both branches, once visibility has been set.
                    setData(mTempALertUnitModel);
                } else {
                    showOkDialog(mContext, "No record found on\n" + Config.SERVICE_URL, "" + mContext.getResources().getString(R.string.app));
                }
            }
        }
    });
}

/**
 * Returns without showing anything when the context or message is null. An empty title leaves the
 * dialog untitled. OK opens ContentListActivity and finishes this screen. Cancelling with back or
 * by touching outside only closes the dialog.
 */
public void showOkDialog(Context con, String message, String title) {
    if (con == null || message == null) {
        return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(con);
    if (!title.equals(""))
        builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            startActivity(ContentListActivity.getIntent(con));
            finish();
        }
    });
    builder.setCancelable(true);
    builder.show();
}

/**
 * Fills the text fields from one model. A non-NaN uncertainty is shown as is under the tolerance
 * label. Otherwise the confidence is shown through the "##.##" pattern, so 87.456 becomes
 * "87.46%". The unit label falls back to the stored preference for the unit id when the model's
 * label is null or empty.
 */
private void setData(ALertUnitModel mALertUnitModel) {
    Double uncertainty = mALertUnitModel.getmAlertContent().getUncertainty();
    if (!(Double.isNaN(uncertainty))) {
        mConfidenceLabelTv.setText(R.string.tolerance);
        mConfidenceTv.setText(uncertainty.toString());
    } else {
        DecimalFormat df = new DecimalFormat("##.##");
        mConfidenceTv.setText(df.format(mALertUnitModel.mAlertContent.getConfidence()) + "%");
    }
    String UnitLabel;
    if (mALertUnitModel.getUnitLabel() != null && !mALertUnitModel.getUnitLabel().isEmpty()) {
        UnitLabel = mALertUnitModel.getUnitLabel();
    } else {
        selsaTiaPreferences p = new selsaTiaPreferences(mContext);
        UnitLabel = p.getUnitLabel(mALertUnitModel.mUnitId);
    }
    mNewUnitIdTv.setText(UnitLabel);
    mEventDateTv.setText(V5DateUtils.getDefaultDateTimeStringForDisplay(mALertUnitModel.getmStartTime(), mALertUnitModel.getmAlertContent().getUnitTimeZone(), mContext));
    mUnitIncidentIdTv.setText(mALertUnitModel.mIncidentId);
    // Both GSL types use fixed description strings; other events show the object and activity
    // joined by a space.
    if (mALertUnitModel.getmIncidentType() == Constant.ALERT_GSL_SINGLE_SHOT) {
        mDescriptionTv.setText(R.string.gsl_single_shot_desc);
    } else if (mALertUnitModel.getmIncidentType() == Constant.ALERT_GSL_FUSION) {
        mDescriptionTv.setText(R.string.gsl_fusion_shot_desc);
    } else {
        mDescriptionTv.setText(mALertUnitModel.mObject + " " + mALertUnitModel.mActivity);
    }
}

private static String temp_audio_file_name = "temp_audio";
/**
 * Output pattern for getCreated: month abbreviation, day and year, then the 24-hour time after an
 * underscore.
 */
public final static SimpleDateFormat SIMPLE_DATE_FORMAT_STORE = new SimpleDateFormat("MMM-dd-yyyy_HH:mm");

/**
 * Reformats a date string from the given input format into SIMPLE_DATE_FORMAT_STORE. A null input
 * returns null, and an unparsable one is returned unchanged after its stack trace is printed.
 */
public static String getCreated(SimpleDateFormat format, String dateString) {
    if (dateString == null)
        return dateString;
    Date d;
    try {
        d = format.parse(dateString);
        String date = SIMPLE_DATE_FORMAT_STORE.format(d);
        return date;
    } catch (ParseException e) {
        e.printStackTrace();
    }
    return dateString;
}


/**
 * Puts the model under "alertUnitModel", the key initDataForActivity reads back.
 */
public static Intent getIntent(Context context, ALertUnitModel mALertUnitModel) {
    Intent intent = new Intent(context, MapsActivity.class);
    intent.putExtra("alertUnitModel", mALertUnitModel);
    return intent;
}

// Computes a point a short distance from the given position along the given direction.
private void getNextLatLong(double latitude, double longitude, double mDirection) {
    // angular distance in radians
    double angularDistance = 7.848061528802386e-06;
    // Direction is a bearing in degrees, converted to radians along with the start point.
    mDirection = (Math.toRadians(mDirection));
    double lat1 = Math.toRadians(latitude);
    double lon1 = Math.toRadians(longitude);
    // The destination latitude from the great-circle formula for a start point, an angular
    // distance and a bearing. For direction 0 (north), cos gives 1, so the latitude rises by
    // exactly the angular distance.
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance) + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(mDirection));
    // The longitude change. With direction 0, sin gives 0, so a = atan2(0, positive) = 0 and the
    // longitude is unchanged.
    double a = Math.atan2(Math.sin(mDirection) * Math.sin(angularDistance) * Math.cos(lat1), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
    System.out.println("a = " +a);
    // Adding 3π and taking the remainder modulo 2π, then subtracting π, wraps the longitude into
    // the range −π to π. For lon1 + a = π + 0.1, this gives 4π + 0.1, then 0.1, then −π + 0.1, so
    // a line that crosses the antimeridian continues on the other side.
    double lon2 = lon1 + a + 3 * Math.PI;
    lon2 = (lon2 % (2 * Math.PI)) - Math.PI;
    System.out.println("Latitude = " + Math.toDegrees(lat2) + "\nLongitude = " + Math.toDegrees(lon2));
    // Stored in degrees for onMapReady to build mNextLatLong.
    mNextLong = Math.toDegrees(lon2);
    mNextLat = Math.toDegrees(lat2);
}

/**
 * Back stops and hides the audio player, calls onBackPressed, and still passes the key on to the
 * superclass.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mAudioPlayerCv.setVisibility(View.GONE);
        }
        onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
}

/**
 * Called once getMapAsync in the load callback is ready, so the coordinates are already set. A
 * fusion event shows only a red-ring marker at the unit. Other events get a default marker, a blue
 * line to the computed point and an arrowhead added by drawHead. Every case ends on satellite view
 * at zoom 18 with the compass on.
 */
@Override
public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    mCurrentLatLong = new LatLng(mCurrentLat, mCurrentLong);
    mMap.moveCamera(CameraUpdateFactory.newLatLng(mCurrentLatLong));
    if (isFusion) {
        MarkerOptions mo = new MarkerOptions();
        mo.position(mCurrentLatLong);
        mo.title(mUnitId);
        mo.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.red_ring)));
        mMap.addMarker(mo);
    } else {
        mMap.addMarker(new MarkerOptions().position(mCurrentLatLong).title(mUnitId));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(mCurrentLatLong));
        // Built here, before drawHead starts, because its thread reads mNextLatLong and
        // mCurrentLatLong.
        mNextLatLong = new LatLng(mNextLat, mNextLong);
        mMap.addPolyline(new PolylineOptions().add(mCurrentLatLong, mNextLatLong).width(5).color(Color.BLUE).visible(true));
        drawHead();
    }
    mMap.setMapType(MAP_TYPES[0]);
    mMap.animateCamera(CameraUpdateFactory.zoomTo(18));
    mMap.getUiSettings().setCompassEnabled(true);
}

// Adds an arrow marker at the end of the direction line, pointing along its bearing.
private void drawHead() {
    // onMapReady runs on the main thread, so the icon is fetched over the network on a thread of
    // its own, and the marker is added back on the main thread.
    new Thread(new Runnable() {
        @Override
        public void run() {
            // The bearing in degrees, from 0 up to 360, from the unit to the line end.
            Double bearing = GetBearing(mCurrentLatLong, mNextLatLong);
            // Rounds to the nearest multiple of 3, then subtracts 120 until the value is below
            // 120. A bearing of 100.4 gives 33.47, then 33, then 99. A bearing of 200 gives 67,
            // then 201, then 81.
            int div = (int) Math.round(bearing / 3);
            long bearingInSteps = 3 * div;
            while (bearingInSteps >= 120) {
                bearingInSteps -= 120;
            }
            URL url = null;
            try {
                // The icon's file name carries the stepped bearing; a malformed URL ends the
                // thread without a marker.
                url = new URL("https://www.google.com/intl/en_ALL/mapfiles/dir_" + String.valueOf((int)bearingInSteps) + ".png");
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
            Bitmap iconBMP = null;
            // A network error, or a stream that BitmapFactory cannot decode, leaves iconBMP null,
            // and then no arrow is added.
            try {
                URLConnection cnx = url.openConnection();
                iconBMP = BitmapFactory.decodeStream(cnx.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (iconBMP == null) {
                return;
            }
            // The offset for the icon is chosen by 45-degree sector of the exact bearing, with
            // values 0, 12 or 24 pixels on each axis. Bearings below 22.5, or from 335.5 upward,
            // fall to the final branch, which uses 12, 24.
            int dx = 24;
            int dy = 12;
            if (bearing >= 292.5 && bearing < 335.5) {
                dx = 24;
                dy = 24;
            } else if (bearing >= 247.5 && bearing < 292.5) {
                dx = 24;
                dy = 12;
            } else if (bearing >= 202.5 && bearing < 247.5) {
                dx = 24;
                dy = 0;
            } else if (bearing >= 157.5 && bearing < 202.5) {
                dx = 12;
                dy = 0;
            } else if (bearing >= 112.5 && bearing < 157.5) {
                dx = 0;
                dy = 0;
            } else if (bearing >= 67.5 && bearing < 112.5) {
                dx = 0;
                dy = 12;
            } else if (bearing >= 22.5 && bearing < 67.5) {
                dx = 0;
                dy = 24;
            } else {
                dx = 12;
                dy = 24;
            }
            // The canvas is twice the icon's size, so the icon can be drawn shifted by dx, dy
            // inside it.
            Bitmap bmb = Bitmap.createBitmap(iconBMP.getWidth() * 2, iconBMP.getHeight() * 2, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmb);
            Rect src = new Rect(0, 0, iconBMP.getWidth() * 10, iconBMP.getHeight() * 10);
            Rect dst = new Rect(src);
            dst.offset(dx, dy);
            c.drawBitmap(iconBMP, src, dst, null);
            // Map markers are added from the main thread, so the finished bitmap is handed back
            // with runOnUiThread.
            MapsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMap.addMarker(new MarkerOptions()
                            .position(mNextLatLong)
                            .icon(BitmapDescriptorFactory.fromBitmap(bmb))
                                    // Specifies the anchor to be at a particular point in the marker image.
                            .anchor(0.5f, 0.5f));
                }
            });
        }
    }).start();
}


/**
 * Returns the initial great-circle bearing from Pt1 to Pt2 in degrees, from 0 up to 360. Taking
 * Lon1 − Lon2 and negating atan2 gives the same angle as the usual Lon2 − Lon1 form. Due north
 * gives atan2(0, positive) = 0, so 0°. Due east on the equator gives y < 0 and x = 0, so atan2 =
 * −π/2, which is negated to 90°.
 */
private double GetBearing(LatLng Pt1, LatLng Pt2) {
    double Lat1 = Pt1.latitude * Math.PI / 180.0;
    double Lon1 = Pt1.longitude * Math.PI / 180.0;
    double Lat2 = Pt2.latitude * Math.PI / 180.0;
    double Lon2 = Pt2.longitude * Math.PI / 180.0;
    double dLong = Lon1 - Lon2;
    double y = Math.sin(dLong) * Math.cos(Lat2);
    double x = Math.cos(Lat1) * Math.sin(Lat2) - Math.sin(Lat1) * Math.cos(Lat2) * Math.cos(dLong);
    double bear = -1 * Math.atan2(y, x);
    // Moves the west half, from −π to 0, into the range π to 2π, so the result is never negative.
    if (bear < 0.0) {
        bear += 2 * Math.PI;
    }
    bear = bear * degreesPerRadian;
    return bear;
}

/**
 * One handler for all registered buttons. Both download buttons first record which clip was
 * chosen, because permission results come back later and must know what to download.
 */
@Override
public void onClick(View view) {
    switch (view.getId()) {
        case R.id.video_download_tv:
            mTempSelection = DownloadEvent.VIDEO;
            checkWriteExternalPermissionAndDownload();
            break;
        case R.id.audio_download_tv:
            mTempSelection = DownloadEvent.AUDIO;
            checkWriteExternalPermissionAndDownload();
            break;
        case R.id.video_play_tv:
            if (isVideoClipExists) {
                // The video screen receives mALertUnitModel, which the load callback also sets to
                // the first model.
                startActivity(AlertsActivity.getIntent(this, mALertUnitModel));
            } else {
                DialogUtil.showOkDialog(this, mContext.getResources().getString(R.string.video_not_exits), "");
            }
            break;
        case R.id.full_screen_imageView:
            mFullViewIntent = new Intent(this, MapsSubActivity.class);
            // The full-screen map gets the loaded alert content, both ids and the fusion flag.
            mFullViewIntent.putExtra(ALERT_MODEL, mTempALertUnitModel.mAlertContent);
            mFullViewIntent.putExtra(ALERT_UNITID, mUnitId);
            mFullViewIntent.putExtra(ALERT_INCIDENTID, mIncidentId);
            mFullViewIntent.putExtra(FUSION, isFusion);
            startActivity(mFullViewIntent);
            break;
        case R.id.audio_play_tv:
            mAudioPlayerCv.setVisibility(View.VISIBLE);
            playMedia();
            break;
        case R.id.cancel_btn:
            // Removing the download makes the polling thread's query return no row, which ends its
            // loop.
            if (downloadManager != null) {
                downloadManager.remove(downloadReference);
                downloadProgressCV.setVisibility(View.INVISIBLE);
            }
            break;
        case R.id.play_btn:
            // After completion, the listener has reset the player, so it must be configured again
            // through playMedia; a plain pause only needs start().
            if (isMediaPlayerStop) {
                if (isCompleteMedia) {
                    playMedia();
                } else {
                    mMediaPlayerPlay.setImageResource(R.drawable.ic_mid_pause);
                    mediaPlayer.start();
                    isMediaPlayerStop = false;
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            myHandler.postDelayed(UpdateSongTime, 100);
                        }
                    });
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    isMediaPlayerStop = true;
                    mMediaPlayerPlay.setImageResource(R.drawable.ic_mid_play);
                }
            }
            break;
        default:
            break;
    }
}

/**
 * Enqueues the audio download only when the event's audio status was non-zero; otherwise it shows
 * a dialog.
 */
private void downloadAudio() {
    if (isAudioClipExists) {
        showAlertAudio();
    } else {
        DialogUtil.showOkDialog(this, mContext.getResources().getString(R.string.audio_not_exists), "");
    }

}

/**
 * Same as downloadAudio for the video clip and its flag.
 */
private void downloadVideo() {
    if (isVideoClipExists) {
        showAlertVideo();
    } else {
        DialogUtil.showOkDialog(this, mContext.getResources().getString(R.string.video_not_exits), "");
    }

}

/**
 * Carries the session cookie when the audio is streamed; playMedia refreshes it before each use.
 */
private Map<String, String> mHeaders = new HashMap<String, String>();

/**
 * UpdateSongTime is posted on this handler every 100 ms; playMedia swaps in a new handler after
 * removing the old callbacks.
 */
private Handler myHandler = new Handler();
private boolean isCompleteMedia = false;

/**
 * Streams the event's audio from the server instead of playing a downloaded file. It resets the
 * labels and bar, points the player at the audio URL with the cookie header, and prepares it
 * asynchronously. The prepared callback starts playback, sets the bar's maximum to the duration
 * and starts the progress loop. The labels are minutes and the seconds left over, with no zero
 * padding: 125000 ms gives 2 minutes, then 125 − 120 = 5 seconds, shown as "2:5".
 */
private void playMedia() {
    isCompleteMedia = false;
    mStartDurationTv.setText("0:0");
    mStopDurationTv.setText("0:0");
    mProgressBar.setProgress(0);
    if (isAudioClipExists) {
        // The loop of an earlier play stops before the new handler takes over.
        myHandler.removeCallbacks(UpdateSongTime);
        myHandler = new Handler();
        mDownloadUrl = Config.SERVICE_URL + "/api/media/alertclipaudio/download/" + mUnitId + "/" + mIncidentId;
        try {
            mHeaders.put("Cookie", Config.COOKIES);
            // reset() returns the player to its idle state, which MediaPlayer requires before
            // setDataSource can be called again after an earlier play or completion.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(MapsActivity.this, Uri.parse(mDownloadUrl), mHeaders);
            mediaPlayer.prepareAsync();
            isMediaPlayerStop = false;
            mMediaPlayerPlay.setImageResource(R.drawable.ic_mid_pause);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    finalTime = mp.getDuration();
                    startTime = mp.getCurrentPosition();
                    mStartDurationTv.setText(String.format("%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                    mStopDurationTv.setText(String.format("%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
                    mProgressBar.setProgress((int) startTime);
                    mProgressBar.setMax((int) finalTime);
                    myHandler.postDelayed(UpdateSongTime, 100);
                }
            });

        } catch (IllegalArgumentException e) {
            // Errors from reset, setDataSource or prepareAsync are only logged; no dialog is
            // shown.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    } else {
        DialogUtil.showOkDialog(this, mContext.getResources().getString(R.string.audio_not_exists), "");
    }
}

/**
 * Each run reads the current position, moves the bar and start label, and posts itself again 100
 * ms later. It does not stop on its own; only removeCallbacks in playMedia or onDestroy ends the
 * loop. The completion listener is set again on every run. On completion it resets the player and
 * marks the clip complete, so the next press of play calls playMedia.
 */
private Runnable UpdateSongTime = new Runnable() {
    public void run() {
        startTime = mediaPlayer.getCurrentPosition();
        mProgressBar.setProgress((int) startTime);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                isMediaPlayerStop = true;
                mMediaPlayerPlay.setImageResource(R.drawable.ic_mid_play);
                isCompleteMedia = true;
            }
        });
        mStartDurationTv.setText(String.format("%d:%d",
                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

        myHandler.postDelayed(this, 100);
    }
};

private void showAlertAudio() {
    // Uses the same audio path as playMedia, ending in unit id and incident id.
    mDownloadUrl = Config.SERVICE_URL + "/api/media/alertclipaudio/download/" + mUnitId + "/" + mIncidentId;
    downloadFile("Audio");

}

private void showAlertVideo() {
    // The video path comes from the endpoint constant, followed by unit id and incident id.
    mDownloadUrl = Config.SERVICE_URL + ConstantAPIEndPoints.alertClipDownloadApi + mUnitId + "/" + mIncidentId;
    downloadFile("Video");
}

/**
 * The clip chosen by the last download button, kept in mTempSelection while permission requests
 * are pending.
 */
private enum DownloadEvent {
    VIDEO, AUDIO
}

/**
 * Enqueues a DownloadManager request for the current URL, unless isAlreadyDataDownload is set. Any
 * DownloaderService downloads are stopped first. The file name is the unit id, "-video-" or
 * "-audio-", the alert id and the extension. Audio takes its extension from the model, with a dot
 * added.
 */
private void downloadFile(String type) {
    if (!isAlreadyDataDownload) {
        if (mDownloaderService != null) {
            mDownloaderService.stopAllDownloads();
        }
        if (type.equalsIgnoreCase("Video")) {
            ext = Constant.ALERT_CLIP_EXTENTION;
            mDownloadFileName = mTempALertUnitModel.mUnitId + "-video-" + mTempALertUnitModel.mAlertId + ext;
        } else {
            ext = "." + AppUtil.getAudioExtensionFromAlertModel(mTempALertUnitModel);
            mDownloadFileName = mTempALertUnitModel.mUnitId + "-audio-" + mTempALertUnitModel.mAlertId + ext;
        }
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(mDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Allowed over mobile data or Wi-Fi but not while roaming; the cookie header carries the
        // session to the server.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.addRequestHeader("Cookie", Config.COOKIES);
        request.setAllowedOverRoaming(false);
        request.setTitle("V5 EVENT-" + mUnitId + "-" + mIncidentId);
        request.setDescription(mDownloadFileName);
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        // Saves into the app's external files directory under Downloads/SelsaTia.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS + File.separator + "SelsaTia", mDownloadFileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // This call replaces the one before it, so the notification shows while the download runs
        // and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The returned id is kept for the receiver, the cancel button and the polling thread,
        // which starts next.
        downloadReference = downloadManager.enqueue(request);
        downloadProgressCV.setVisibility(View.VISIBLE);
        showDownloadProgress();
    }
}

/**
 * Set only by the two download buttons and read after each permission step.
 */
private DownloadEvent mTempSelection;

/**
 * Handles deep links: when the intent URI matches Utility.validate, groups 2 and 4 become the unit
 * id and incident id, and the event is loaded again on every start while that URI remains. A fresh
 * MediaPlayer is created on each start. If DownloaderService is found among running services, the
 * screen binds to it and shows the progress card with the unit id and name from Constant, provided
 * progress is below 100.
 */
@Override
public void onStart() {
    super.onStart();
    isDeepLinking=false;
    Uri data = getIntent().getData();
    if (data != null) {
        Matcher mMatcher = Utility.validate(data.toString());
        if (mMatcher.find()) {
            isDeepLinking = true;
            mUnitId = mMatcher.group(2).toString();
            mIncidentId = mMatcher.group(4).toString();
        }
    }
    if (isDeepLinking) {
        getLoadData(mUnitId, mIncidentId);
    }
    // onPause stops the player, so a new one is made here for the next visit.
    mediaPlayer = new MediaPlayer();
    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (DownloaderService.class.getName().equals(service.service.getClassName())) {
            Log.i("MIS", "In");
            bindService(DownloaderService.getIntent(this), mServiceConnection, BIND_AUTO_CREATE);
            mDownloaderService = DownloaderService.getServiceObject();
            int progress = mDownloaderService.getProgress(Constant.DOWNLOAD_URL);
            if (progress < 100) {
                downloadProgressCV.setVisibility(View.VISIBLE);
                mDownloadUnitID.setText(Constant.mUnitId);
                mDownloadUnitName.setText(Constant.mUnitName);
            }
        }
    }
}

/**
 * The permission chain is write, then read, then the download chosen in mTempSelection. A missing
 * permission is requested, and onRequestPermissionsResult continues the chain.
 */
private void checkWriteExternalPermissionAndDownload() {
    if (DeviceDetails.checkWriteExternalPermission(getApplicationContext())) {
        checkReadExternalPermission();
    } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
    }
}

/**
 * With read access granted, the chain dispatches on mTempSelection to the audio or video download.
 */
private void checkReadExternalPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        switch (mTempSelection) {
            case AUDIO:
                downloadAudio();
                break;
            case VIDEO:
                downloadVideo();
                break;
        }
    } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE);
    }
}

/**
 * Downloads the audio when RECORD_AUDIO is held; otherwise it requests it under code 3, which
 * onRequestPermissionsResult does not match.
 */
private void checkAudioRecordPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        downloadAudio();
    } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE_RECORD_AUDIO);
    }
}

/**
 * Stops and hides playback whenever the screen leaves the foreground.
 */
@Override
protected void onPause() {
    if (mediaPlayer != null) {
        mediaPlayer.stop();
        mAudioPlayerCv.setVisibility(View.GONE);
    }
    super.onPause();
}

@Override
public void onStop() {
    super.onStop();
}

/**
 * A grant moves one step along the chain: read leads to the download, and write leads to the read
 * check.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (mTempSelection) {
                    case AUDIO:
                        downloadAudio();
                        break;
                    case VIDEO:
                        downloadVideo();
                        break;
                }
            } else if (grantResults.length > 0) {
                // When a rationale can be shown, the request is asked again. Otherwise the user is
                // sent to settings by a toast. An interrupted request (empty arrays) does nothing.
                if (shouldShowRequestPermissionRationale(permissions[0]) ||
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkReadExternalPermission();
                } else {
                    Toast.makeText(this, "Please go to app setting and set on permission", Toast.LENGTH_LONG).show();
                }
            }

            break;
        case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkReadExternalPermission();
            } else if (grantResults.length > 0) {
                if (shouldShowRequestPermissionRationale(permissions[0]) ||
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkWriteExternalPermissionAndDownload();
                } else {
                    Toast.makeText(this, "Please go to app setting and set on permission", Toast.LENGTH_LONG).show();
                }
            }

            break;
    }
}

/**
 * DownloadManager broadcasts completions for every download. The id defaults to −1 when absent,
 * and only this screen's download hides the card.
 */
private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadReference == id) {
            Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show();
            downloadProgressCV.setVisibility(View.INVISIBLE);
        }
    }
};

/**
 * A background thread queries the download repeatedly with no pause between queries. It stops when
 * the row is gone, as after a cancel, or when the status is successful or failed. The final pass
 * still posts its progress. Each pass posts the bytes downloaded so far to the donut on the main
 * thread.
 */
private void showDownloadProgress() {
    new Thread(new Runnable() {
        @Override
        public void run() {
            boolean downloading = true;
            while (downloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadReference);
                Cursor cursor = downloadManager.query(q);
                if (!cursor.moveToFirst()) {
                    // the download has been removed
                    cursor.close();
                    break;
                }
                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                }

                MapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDownloadDp.setProgress(bytes_downloaded);
                        mDownloadDp.setSuffixText("KB");
                    }
                });
                cursor.close();
            }
        }
    }).start();
}

/**
 * Built only to stop the service, from the close button and at the end of a download.
 */
private Intent mDownloaderServiceIntent;
/**
 * Checked by downloadFile and onServiceConnected, and cleared when a service download ends or is
 * closed.
 */
private boolean isAlreadyDataDownload = false;

/**
 * Takes the service from its local binder and attaches the download and cancel listeners. Through
 * them, progress updates the donut, and the end of a download stops the service, scans the file
 * and unbinds.
 */
private final ServiceConnection mServiceConnection = new ServiceConnection() {
    // The last percentage the service reported.
    int mProgress = 0;

    public void onServiceConnected(ComponentName className, IBinder service) {
        mDownloaderService = ((DownloaderService.LocalBinder) service).getService();
        mDownloaderService.getDownloadExecutor().setDownloadListener(new DownloadExecutor.DownloadListener() {

            @Override
            public void onDownloadStart(String url) {
            }

            @Override
            public void onProgressChange(String url, int progress) {
                mProgress = progress;
                // The reported progress is a percentage, shown as it is.
                mDownloadDp.setProgress(Math.abs(mProgress));
                mDownloadDp.setSuffixText("KB");
                // At 100 the static URL, unit id and name are cleared, so a later onStart does not
                // show this finished download's details.
                if (progress == 100) {
                    Constant.DOWNLOAD_URL = "";
                    Constant.mUnitId = "";
                    Constant.mUnitName = "";
                }
            }

            @Override
            public void onDownloadEnd(String url, File file, long time) {
                // The card is hidden and the service is stopped before the media scan, so the file
                // appears in media apps.
                downloadProgressCV.setVisibility(View.GONE);
                mDownloaderServiceIntent = DownloaderService.getIntent(MapsActivity.this);
                stopService(mDownloaderServiceIntent);
                MediaScannerConnection.scanFile(MapsActivity.this, new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                isAlreadyDataDownload = false;
                // The connection is unbound and mDownloaderService set to null, so onDestroy does
                // not unbind a second time. A negative time means the download failed.
                unbindService(mServiceConnection);
                mDownloaderService = null;
                Toast.makeText(getApplicationContext(), time < 0 ? "Download failed" : "Download complete ", Toast.LENGTH_LONG).show();
            }
        });

        mDownloaderService.getDownloadExecutor().setCancelListener(new DownloadExecutor.CancelListener() {
            @Override
            public void onCancel(String url, File file) {
                Toast.makeText(MapsActivity.this, "Download Canceled.", Toast.LENGTH_SHORT).show();
            }
        });

        // If the URL is already downloading, its current progress is shown before startDownload is
        // called. The rebinding in onStart only follows the running download: mDownloadUrl and
        // mDownloadFileName then hold this screen's audio or DownloadManager ones, so a download is
        // started only when this screen has asked the service for one (isAlreadyDataDownload).
        if (mDownloaderService.isDownloading(mDownloadUrl)) {
            int progress = mDownloaderService.getProgress(mDownloadUrl);
            mDownloadDp.setProgress(progress);
        }

        if (isAlreadyDataDownload) {
            mDownloaderService.startDownload(mDownloadUrl, mDownloadFileName);
        }
    }

    // Called when the service process goes away unexpectedly; later code checks for null before
    // using the service.
    public void onServiceDisconnected(ComponentName className) {
        mDownloaderService = null;
    }
};

/**
 * Releases the receiver from onCreate, along with the playback loop and any service binding still
 * held.
 */
@Override
protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(onDownloadComplete);
    // The audio progress loop and a connection still bound from onStart end with the screen.
    myHandler.removeCallbacks(UpdateSongTime);
    if (mDownloaderService != null) {
        unbindService(mServiceConnection);
    }
}

/**
 * Replaces the activity's intent, so the getIntent calls in initDataForActivity, and later in
 * onStart, see the new ids before loading again.
 */
@Override
protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(null);
    setIntent(intent);
    initDataForActivity();
}

}
