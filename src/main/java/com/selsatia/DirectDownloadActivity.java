/*
 * Lets a user get download links for a clip of a unit's recording and download the files through a
 * bound local service. The chosen unit, a start picked as a date and then a time, and a duration
 * in minutes and seconds are turned by isTimeValid into start and end strings shifted by the
 * unit's offset. getGenerateNewLink sends these strings, and addView turns the returned links into
 * rows. A second tab lists available links through getAvailableNewLink and the adapter. Both
 * download paths set isAlreadyDataDownload, bind DownloaderService and start it.
 * onServiceConnected then starts the download from mDownloadUrl and mDownloadFileName, while
 * static Constant fields let onStart restore the progress card.
 */
package com.selsatia;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selsatia.Utility.DeviceDetails;
import com.selsatia.Utility.ErrorLayout;
import com.selsatia.adapter.AvailableNewGeneratedLinkAdapter;
import com.selsatia.base.BaseActivity;
import com.selsatia.constant.Constant;
import com.selsatia.interfaces.CheckPermissionsInterface;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.DownloadLinkModel;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetAvailableLinkRequest;
import com.dornelor.requests.GetGenerateLinkRequest;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.DownloadExecutor;
import com.dornelor.server.DownloaderService;
import com.dornelor.util.AppUtil;
import com.dornelor.utility.DialogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for every view the holder wires up, and as the
 * CheckPermissionsInterface that routes a link through the storage permission check before
 * downloading.
 */
public class DirectDownloadActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, CheckPermissionsInterface {
    /**
     * Static, so the link waiting on a permission request is still there when
     * onRequestPermissionsResult runs and retries it.
     */
    private static DownloadLinkModel downloadLinkModel;
    /**
     * Passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    static final int DATE_PICKER_ID = 1111;
    private final String PREF_NAME = "USER_PREFS";
    private DirectDownloadViewHolder mDirectDownloadViewHolder;
    private ArrayList<ContentUnitModel> mActiveUnits;
    private Context mContext;
    private ContentUnitModel mContentUnitModel;
    private ErrorLayout mErrorLayout;
    private HeaderLayout mHeaderLayout;
    private LayoutInflater inflater;
    private Calendar mTempCalObj;
    private View view;
    /**
     * Display format on a 12-hour clock with AM/PM, used for the start field and the created and
     * clip times in generated rows.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    /**
     * 24-hour format used inside saved file names.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_STORE = new SimpleDateFormat("MMM-dd-yyyy_HH:mm");

    /**
     * Compact date-time form put into mStartTime and mEndTime for the link request.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT_SEND = new SimpleDateFormat("yyyyMMdd HHmmss");
    /**
     * The picked start moment. It holds the creation time until the date and time pickers
     * overwrite its fields.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * mPresentTimeCalendar is fixed at construction and is the upper bound in isTimeValid. The
     * other two are rebuilt on every isTimeValid call.
     */
    private Calendar mPresentTimeCalendar = Calendar.getInstance(), mEndCalendar = Calendar.getInstance(), mStartCalendar = Calendar.getInstance();
    private String mEndTime;
    private String mStartTime;
    /**
     * Unit timezone offset in seconds: the unit's value is treated as hours and multiplied by
     * 3600, so 5.5 becomes 19800. Used to shift the request times.
     */
    private int tzOffset;
    private AtomicBoolean mTimePickerShown = new AtomicBoolean(false);
    private TimePickerDialog mTimePicker;
    private SwipeRefreshLayout mPullToRefreshSrl;
    /**
     * Stays "0" when no units were passed in, and is then sent as the unit id.
     */
    private String mUnitId = "0";
    private AvailableNewGeneratedLinkAdapter mAvailableNewGeneratedLinkAdapter;
    private ArrayList<DownloadLinkModel> mDownloadLinkModels = new ArrayList<>();

    private DownloadURLListener mDownloadURLListener;
    private String mDownloadUrl;
    /**
     * Gate shared by both download paths and cleared on close or finish, so at most one download
     * is started from this screen at a time.
     */
    private boolean isAlreadyDataDownload = false;
    private String mDownloadFileName;
    private DownloaderService mDownloaderService;
    private Intent mDownloaderServiceIntent;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_download);
        mContext = this;
        mDownloadURLListener = new DownloadURLListener() {
            @Override
            public void onDownloadClick(String downloadUrl, String fileName, String mUnitId, String mUnitName) {
                // A second tap while the gate is set only shows a toast.
                if (!isAlreadyDataDownload) {
                    // Only a service already bound from an earlier download can be stopped here.
                    // On a first download the field is still null.
                    if (mDownloaderService != null) {
                        mDownloaderService.stopAllDownloads();
                    }
                    // The connection callback reads mDownloadUrl and mDownloadFileName. Both are
                    // assigned below in this same main-thread call, before the callback can run.
                    bindService(DownloaderService.getIntent(DirectDownloadActivity.this), mServiceConnection, Context.BIND_AUTO_CREATE);
                    mDirectDownloadViewHolder.downloadProgressCV.setVisibility(View.VISIBLE);
                    mDownloadUrl = downloadUrl;
                    // Static copies that outlive this activity, so onStart on a later visit can
                    // tell whether this URL is still downloading and label the card.
                    Constant.DOWNLOAD_URL = downloadUrl;
                    isAlreadyDataDownload = true;
                    // Stored with its prefix so onStart can put it straight into the text view.
                    Constant.mUnitId = "Unit Id :-" + mUnitId;
                    Constant.mUnitName = mUnitName;
                    mDirectDownloadViewHolder.mDownloadUnitID.setText("Unit Id :-" + mUnitId);
                    mDirectDownloadViewHolder.mDownloadUnitName.setText(mUnitName);

                    mDownloadFileName = fileName;
                    mDirectDownloadViewHolder.mDownloadDp.setProgress(0);
                    mDirectDownloadViewHolder.mDownloadDp.setMax(100);
                    mDownloaderServiceIntent = DownloaderService.getIntent(DirectDownloadActivity.this);
                    // Starting the service as well as binding keeps it alive after unbind or after
                    // the activity is destroyed.
                    startService(mDownloaderServiceIntent);

                } else {
                    Toast.makeText(DirectDownloadActivity.this, "Download in progress.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Null if the activity was started without the extra. The check below and the guard in
        // onClick handle that case.
        mActiveUnits = getIntent().getParcelableArrayListExtra("activeUnits");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The holder constructor creates mAvailableNewGeneratedLinkAdapter with
        // mDownloadURLListener, so the listener above has to be assigned first.
        mDirectDownloadViewHolder = new DirectDownloadViewHolder(findViewById(R.id.container_rl), this);
        if (mActiveUnits != null && mActiveUnits.size() > 0) {
            mContentUnitModel = mActiveUnits.get(0);
            mDirectDownloadViewHolder.mSelectedUnitEt.setText(mActiveUnits.get(0).getmLabel());
            mUnitId = mActiveUnits.get(0).getmUnitId();
            // Same offset conversion as in the unit picker. The first unit is the default
            // selection.
            tzOffset = (int) (mActiveUnits.get(0).getTimezoneOffset() * 60 * 60);
        }
        mPullToRefreshSrl = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh_local_download_liks);
        mPullToRefreshSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads the available list from the server.
                getAvailableNewLink();
            }
        });
        // The adapter exists by now because the holder constructor built it.
        mDirectDownloadViewHolder.mAvailableNewLinkLv.setAdapter(mAvailableNewGeneratedLinkAdapter);
        // Opens on the generate tab. Only the available tab triggers a server fetch.
        setSelectedTab(R.id.generate_new_links_Rl);
        setHeader();
    }

    /**
     * Builds the launch intent under the same "activeUnits" key that onCreate reads.
     */
    public static Intent getIntent(Context context, ArrayList<ContentUnitModel> units) {
        Intent intent = new Intent(context, DirectDownloadActivity.class);
        intent.putParcelableArrayListExtra("activeUnits", units);
        return intent;
    }

    private void setHeader() {
        mErrorLayout = new ErrorLayout(findViewById(R.id.error_rl));
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "Direct Download", 0);
        // Only the second of the three listeners acts, by going back. The other two ignore clicks.
        mHeaderLayout.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Routes the clicks the holder registered with this activity as listener.
        switch (view.getId()) {
            case R.id.generate_new_links_Rl:
                setSelectedTab(R.id.generate_new_links_Rl);
                break;
            case R.id.get_available_links_rl:
                setSelectedTab(R.id.get_available_links_rl);
                break;
            case R.id.http_url:
                // The unit picker indexes mActiveUnits, so it is not offered when there are no
                // units.
                if (mActiveUnits != null && mActiveUnits.size() > 0)
                    showUnitPickerDialog();
                break;
            case R.id.from_et:
                // The activity creates this dialog through onCreateDialog on first use and reuses
                // it afterwards.
                showDialog(DATE_PICKER_ID);
                break;
            case R.id.generate_new_download_links_tv:
                // isValid also computes mStartTime and mEndTime through isTimeValid, so it must
                // run before the request is built.
                if (isValid()) {
                    getGenerateNewLink();
                }
                break;
        }
    }

    /**
     * mStartTime and mEndTime must already be in SIMPLE_DATE_FORMAT_SEND form and shifted by the
     * unit offset, as set in isTimeValid.
     */
    private void getGenerateNewLink() {
        GetGenerateLinkRequest mGetGenerateLinkRequest = new GetGenerateLinkRequest(this);
        // The description is sent as typed, and may be empty.
        mGetGenerateLinkRequest.getGenerateLinkRequestServer(mUnitId, mStartTime, mEndTime, mDirectDownloadViewHolder.mDescriptionEt.getText().toString());
        mGetGenerateLinkRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object data, int count) {
                if (success) {
                    // The listener's data is cast to a list of link models; on success the request
                    // is expected to deliver that type.
                    mDownloadLinkModels = (ArrayList<DownloadLinkModel>) data;
                    // Rebuilds the generated-link rows from scratch with the new result.
                    addView(mDownloadLinkModels);
                    Toast.makeText(DirectDownloadActivity.this, "Download Link Generated Successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    mErrorLayout.showError("Unit not configured correctly or file doesn't exist.", false);
                }
            }
        });
    }

    private void getAvailableNewLink() {
        GetAvailableLinkRequest mGetAvailableLinkRequest = new GetAvailableLinkRequest(this);
        mGetAvailableLinkRequest.getAvailableLinkRequestServer();
        // The spinner is cleared right away and again in the callback, so it never waits on the
        // response.
        mPullToRefreshSrl.setRefreshing(false);
        mGetAvailableLinkRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object data, int count) {
                mPullToRefreshSrl.setRefreshing(false);
                if (success) {
                    // Reminds the user about the unit's WiFi before the list is shown: a dialog
                    // the first time, a toast afterwards.
                    showWifiSSIDMsg();
                    mDownloadLinkModels = (ArrayList<DownloadLinkModel>) data;
                    // Replaces the adapter's contents with the server's list.
                    mAvailableNewGeneratedLinkAdapter.setViewAllContentList(mDownloadLinkModels);
                }
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Any id other than DATE_PICKER_ID falls through and returns null.
        int mYear = 0;
        int mMonth = 0;
        int mDay = 0;
        switch (id) {
            case DATE_PICKER_ID:
                mYear = mCalendar.get(Calendar.YEAR);
                mMonth = mCalendar.get(Calendar.MONTH);
                mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
                // The picker opens on mCalendar's date, which is the last picked date or the
                // creation date.
                return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);

        }
        return null;
    }


    private void showUnitPickerDialog() {
        // Labels are added in list order, so the index the dialog returns maps straight back into
        // mActiveUnits.
        List<String> items = new ArrayList<>();
        for (ContentUnitModel model : mActiveUnits) {
            items.add(model.getmLabel());
        }
        // indexOf preselects the current unit, or gives -1 if mContentUnitModel was never set.
        DialogUtil.showListDialog(this, "Select Unit", items, mActiveUnits.indexOf(mContentUnitModel), new DialogUtil.OnListDialogListener() {
            @Override
            public void onItemClick(int which) {
                ContentUnitModel model = mActiveUnits.get(which);
                // The offset is refreshed even when the same unit is picked again. The id and
                // label change only for a different unit.
                tzOffset = (int) (model.getTimezoneOffset() * 60 * 60);
                if (!model.equals(mContentUnitModel)) {
                    mUnitId = model.getmUnitId();
                    mContentUnitModel = model;
                    mDirectDownloadViewHolder.mSelectedUnitEt.setText(mContentUnitModel.getmLabel());
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }


    /**
     * Picking a date writes it into mCalendar and then opens a time picker for the same calendar.
     * The start field is filled only once a time is set.
     */
    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.YEAR, year);
            // The time picker opens at mCalendar's current hour and minute, in 24-hour mode.
            int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = mCalendar.get(Calendar.MINUTE);
            mTimePicker = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mCalendar.set(Calendar.MINUTE, minute);
                    // Seconds are zeroed, so the start lands on a whole minute of the picked time.
                    mCalendar.set(Calendar.SECOND, 0);
                    // This value is overwritten by isTimeValid when the form is submitted,
                    // where the unit offset is applied.
                    mStartTime = SIMPLE_DATE_FORMAT_SEND.format(mCalendar.getTime());
                    // Filling this field is what lets isValid pass its date check.
                    mDirectDownloadViewHolder.mFromEt.setText(SIMPLE_DATE_FORMAT.format(mCalendar.getTime()));

                }
            }, hour, minute, true);
            mTimePicker.setTitle("Select Time");
            mTimePicker.show();
        }
    };


    /**
     * Holds the views of this screen and wires their clicks to the activity. It also creates the
     * list adapter, so it depends on mActiveUnits and mDownloadURLListener being set beforehand.
     */
    public class DirectDownloadViewHolder {
        protected EditText mSelectedUnitEt, mFromEt, mMintEt, mSecondEt, mDescriptionEt;
        public RelativeLayout mGenerateNewLinkRl, mGetAvailableLinksRl;
        public TextView mGenerateNewLinkTv, mGetAvailableLinksTv;
        protected CardView mGenerateLinkCl, mAvailableNewLinkCl, downloadProgressCV;
        protected ListView mAvailableNewLinkLv;
        private final LinearLayout mGeneratedLinkll;
        protected TextView mGenerateLinksTv, mCloseTv;
        protected DonutProgress mDownloadDp;
        private final TextView mDownloadUnitID, mDownloadUnitName;

        public DirectDownloadViewHolder(View view, View.OnClickListener listener) {
            mGenerateNewLinkRl = (RelativeLayout) view.findViewById(R.id.generate_new_links_Rl);
            mGenerateNewLinkTv = (TextView) view.findViewById(R.id.generate_new_links_tv);
            mGenerateNewLinkRl.setOnClickListener(listener);
            mGetAvailableLinksRl = (RelativeLayout) view.findViewById(R.id.get_available_links_rl);
            mGetAvailableLinksTv = (TextView) view.findViewById(R.id.get_available_links_tv);
            mGetAvailableLinksRl.setOnClickListener(listener);
            mGenerateLinkCl = (CardView) view.findViewById(R.id.genrate_new_links_card_view);
            mAvailableNewLinkCl = (CardView) view.findViewById(R.id.available_new_links_card_view);
            downloadProgressCV = (CardView) view.findViewById(R.id.downloadProgress);
            mAvailableNewLinkLv = (ListView) view.findViewById(R.id.available_new_links_lv);
            mGeneratedLinkll = (LinearLayout) view.findViewById(R.id.generated_new_links_ll);

            mSelectedUnitEt = (EditText) view.findViewById(R.id.http_url);
            mFromEt = (EditText) view.findViewById(R.id.from_et);
            mMintEt = (EditText) view.findViewById(R.id.mint_et);
            mSecondEt = (EditText) view.findViewById(R.id.second_et);
            mDescriptionEt = (EditText) view.findViewById(R.id.description_et);
            mGenerateLinksTv = (TextView) view.findViewById(R.id.generate_new_download_links_tv);
            mDownloadDp = (DonutProgress) view.findViewById(R.id.download_dp);
            // The ring's maximum is 100, matching the percent progress the service reports.
            mDownloadDp.setMax(100);
            mDownloadUnitID = (TextView) view.findViewById(R.id.unit_id_tv);
            mDownloadUnitName = (TextView) view.findViewById(R.id.unit_desc_tv);
            mCloseTv = (TextView) view.findViewById(R.id.close_tv);
            mCloseTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close button only has an effect once the service is bound. Before that,
                    // the progress card stays visible. Unbinding lets the next download's bind
                    // connect again, and so start that download.
                    if (mDownloaderService != null) {
                        mDownloaderService.stopAllDownloads();
                        downloadProgressCV.setVisibility(View.GONE);
                        isAlreadyDataDownload = false;
                        mDownloaderServiceIntent = DownloaderService.getIntent(DirectDownloadActivity.this);
                        stopService(mDownloaderServiceIntent);
                        unbindService(mServiceConnection);
                        mDownloaderService = null;
                    }
                }
            });
            // The adapter gets the download listener and the unit list, which is why both must
            // exist before this holder is built.
            mAvailableNewGeneratedLinkAdapter = new AvailableNewGeneratedLinkAdapter(DirectDownloadActivity.this, mDownloadURLListener, mActiveUnits, DirectDownloadActivity.this);
            // The empty view is looked up in the activity layout, not in the holder's root view.
            mAvailableNewLinkLv.setEmptyView(findViewById(android.R.id.empty));
            mGenerateLinksTv.setOnClickListener(listener);
            mSelectedUnitEt.setOnClickListener(listener);
            mFromEt.setOnClickListener(listener);


        }
    }

    /**
     * Clears any earlier rows, then inflates one row per link and keeps each row's view on its
     * model through setmView.
     */
    private void addView(ArrayList<DownloadLinkModel> list) {
        if (mDirectDownloadViewHolder.mGeneratedLinkll.getChildCount() > 0) {
            mDirectDownloadViewHolder.mGeneratedLinkll.removeAllViews();
        }
        for (int i = 0; i < list.size(); i++) {
            final DownloadLinkModel mTempObj = list.get(i);
            view = inflater.inflate(R.layout.inflate_dowloaded_link_item_row, null);
            TextView invitationTitleTv = (TextView) view.findViewById(R.id.invitaition_title_tv);
            TextView descriptionTv = (TextView) view.findViewById(R.id.description_tv);
            TextView createdDateTv = (TextView) view.findViewById(R.id.created_date_tv);
            TextView clipStartDateTv = (TextView) view.findViewById(R.id.clip_start_date_tv);
            TextView clipEndDateTv = (TextView) view.findViewById(R.id.clip_end_date_tv);
            TextView downloadTv = (TextView) view.findViewById(R.id.download_tv);
            mTempObj.setmView(view);

            invitationTitleTv.setText("Unit Id:- " + mTempObj.getUnitId());
            descriptionTv.setText("" + mTempObj.getDescription());

            mTempCalObj = Calendar.getInstance();
            // Offset of the device's default zone at the current moment, in milliseconds. A zone
            // two hours ahead gives 7200000, which becomes 7200 seconds below.
            int gmtOffset_Milliseconds = mCalendar.getTimeZone().getOffset(mTempCalObj.getTimeInMillis());
            System.out.printf("GMT offset is %s hours", TimeUnit.HOURS.convert(gmtOffset_Milliseconds, TimeUnit.MILLISECONDS));
            int gmtOffsetSeconds = gmtOffset_Milliseconds / 1000;
            // The created, clip start and clip end times are each moved forward by the same offset
            // before they are formatted for display.
            mTempCalObj.setTime(mTempObj.getCreated());
            mTempCalObj.add(Calendar.SECOND, gmtOffsetSeconds);
            createdDateTv.setText("Created Date:- " + SIMPLE_DATE_FORMAT.format(mTempCalObj.getTime()));

            mTempCalObj = Calendar.getInstance();
            mTempCalObj.setTime(mTempObj.getClipStartTime());
            mTempCalObj.add(Calendar.SECOND, gmtOffsetSeconds);
            clipStartDateTv.setText("Clip Start Date:- " + SIMPLE_DATE_FORMAT.format(mTempCalObj.getTime()));

            mTempCalObj = Calendar.getInstance();
            mTempCalObj.setTime(mTempObj.getClipEndTime());
            mTempCalObj.add(Calendar.SECOND, gmtOffsetSeconds);
            clipEndDateTv.setText("Clip End Date:- " + SIMPLE_DATE_FORMAT.format(mTempCalObj.getTime()));

            // Each row starts its own download the same way as mDownloadURLListener. Only the file
            // name is built here, from the row's model.
            downloadTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isAlreadyDataDownload) {
                        if (mDownloaderService != null) {
                            mDownloaderService.stopAllDownloads();
                        }
                        isAlreadyDataDownload = true;
                        mDirectDownloadViewHolder.downloadProgressCV.setVisibility(View.VISIBLE);
                        mDirectDownloadViewHolder.mDownloadUnitID.setText("Unit Id :-" + mTempObj.getUnitId());
                        mDirectDownloadViewHolder.mDownloadUnitName.setText(mTempObj.getDescription());
                        mDownloadUrl = mTempObj.getDownloadFilePath();
                        Constant.DOWNLOAD_URL = mTempObj.getDownloadFilePath();
                        Constant.mUnitId = "Unit Id :-" + mTempObj.getUnitId();
                        Constant.mUnitName = mTempObj.getDescription();
                        String extenstionFromFile = AppUtil.getExtenstionFromFile(mTempObj.getDownloadFilePath());
                        // For unit 12, link 7, a minutes field of 5 and extension mp4, this gives
                        // 12-local-7-<start>-5-mins.mp4, where <start> is the clip start in
                        // SIMPLE_DATE_FORMAT_STORE. The minutes come from the form, not from the
                        // link.
                        mDownloadFileName = mTempObj.getUnitId() + "-local-" + mTempObj.getId() + "-" + SIMPLE_DATE_FORMAT_STORE.format(mTempObj.getClipStartTime()) + "-" + mDirectDownloadViewHolder.mMintEt.getText().toString() + "-mins." + extenstionFromFile;
                        mDirectDownloadViewHolder.mDownloadDp.setProgress(0);
                        mDirectDownloadViewHolder.mDownloadDp.setMax(100);
                        // Binding schedules onServiceConnected, which starts the download using
                        // the URL and name set above.
                        bindService(DownloaderService.getIntent(DirectDownloadActivity.this), mServiceConnection, Context.BIND_AUTO_CREATE);
                        mDownloaderServiceIntent = DownloaderService.getIntent(DirectDownloadActivity.this);
                        startService(mDownloaderServiceIntent);
                    } else {
                        Toast.makeText(DirectDownloadActivity.this, "Download in progress.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The tag is the row view itself.
            view.setTag(view);
            mDirectDownloadViewHolder.mGeneratedLinkll.addView(view);

        }
    }

    /**
     * Switches the tab highlight and which card is visible. Opening the available tab also fetches
     * the list again each time.
     */
    private void setSelectedTab(int viewId) {
        switch (viewId) {
            case R.id.generate_new_links_Rl:
                mDirectDownloadViewHolder.mGenerateNewLinkRl.setSelected(true);
                mDirectDownloadViewHolder.mGenerateNewLinkTv.setTextColor(Color.parseColor("#ffffff"));
                mDirectDownloadViewHolder.mGetAvailableLinksRl.setSelected(false);
                // The unselected tab's label uses the app's dark green color, and the selected one
                // uses white.
                mDirectDownloadViewHolder.mGetAvailableLinksTv.setTextColor(getResources().getColor(R.color.GREEN_dark));
                mDirectDownloadViewHolder.mGenerateLinkCl.setVisibility(View.VISIBLE);
                mDirectDownloadViewHolder.mAvailableNewLinkCl.setVisibility(View.GONE);

                break;
            case R.id.get_available_links_rl:
                mDirectDownloadViewHolder.mGenerateNewLinkRl.setSelected(false);
                mDirectDownloadViewHolder.mGenerateNewLinkTv.setTextColor(getResources().getColor(R.color.GREEN_dark));
                mDirectDownloadViewHolder.mGetAvailableLinksRl.setSelected(true);
                mDirectDownloadViewHolder.mGetAvailableLinksTv.setTextColor(Color.parseColor("#ffffff"));
                mDirectDownloadViewHolder.mGenerateLinkCl.setVisibility(View.GONE);
                mDirectDownloadViewHolder.mAvailableNewLinkCl.setVisibility(View.VISIBLE);
                getAvailableNewLink();
                break;
        }
    }

    private void showWifiSSIDMsg() {
        // A flag in private preferences records whether the full dialog was already shown.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isShowSSIDMsg = sharedPreferences.getBoolean("is_unit_wifi_alert_shown", false);
        if (!isShowSSIDMsg) {
            DialogUtil.showOkDialog(mContext, "This feature requires that you connect to the Unit's local WiFi network.\n\n" +
                            "Please ensure that you have connected to Unit's local WiFi network.",
                    "Connect to Unit's local WiFi");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_unit_wifi_alert_shown", true);
            // commit writes the flag synchronously, so the dialog appears only once per install
            // unless the preferences are cleared.
            editor.commit();
        } else {
            Toast.makeText(mContext, "This feature requires that you connect to the Unit's local WiFi network.\n\n" +
                            "Please ensure that you have connected to Unit's local WiFi network.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order and only the first failure is shown. A missing unit label, an empty
     * start field or an empty duration stop the request before any time is computed.
     */
    private boolean isValid() {
        if (mDirectDownloadViewHolder.mSelectedUnitEt.getText().length() <= 0) {
            mErrorLayout.showError("Please select a unit", false);
            return false;
        } else if (mDirectDownloadViewHolder.mFromEt.getText().length() <= 0) {
            mErrorLayout.showError("Please select from date/time", false);
            return false;
        } else if (mDirectDownloadViewHolder.mMintEt.getText().length() <= 0 && mDirectDownloadViewHolder.mSecondEt.getText().length() <= 0) {
            mErrorLayout.showError("Please enter duration", false);
            return false;
        } else if (!isTimeValid()) {
            mErrorLayout.showError("Please enter past date for event", false);
            return false;
        }
        return true;
    }

    private boolean isValidDuration() {
        // Matches exactly one digit, so "5" passes and "15" fails. Empty fields are skipped.
        Pattern p = Pattern.compile("^[0-9]$");
        if (mDirectDownloadViewHolder.mMintEt.getText().toString().trim().length() > 0) {
            if (!p.matcher(mDirectDownloadViewHolder.mMintEt.getText().toString()).find()) {
                return false;
            }
        }
        if (mDirectDownloadViewHolder.mSecondEt.getText().toString().trim().length() > 0) {
            if (!p.matcher(mDirectDownloadViewHolder.mSecondEt.getText().toString()).find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the picked moment into start and end calendars, shifts both back by tzOffset and adds
     * the duration to the end only. For a pick of 10:00:00, a tzOffset of 3600, 5 minutes and 30
     * seconds, the start is 09:00:00 and the end is 09:05:30, both formatted with
     * SIMPLE_DATE_FORMAT_SEND.
     */
    private boolean isTimeValid() {
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.setTimeInMillis(mCalendar.getTimeInMillis());

        mStartCalendar = Calendar.getInstance();
        mStartCalendar.setTimeInMillis(mCalendar.getTimeInMillis());
        mStartCalendar.add(Calendar.SECOND, -tzOffset);
        mEndCalendar.add(Calendar.SECOND, -tzOffset);

        // An empty minutes field is parsed as "0", and the seconds field below is handled the same
        // way.
        mEndCalendar.add(Calendar.MINUTE, Integer.parseInt(mDirectDownloadViewHolder.mMintEt.getText().toString().trim().length() > 0 ? mDirectDownloadViewHolder.mMintEt.getText().toString().trim() : "" + 0));
        mEndCalendar.add(Calendar.SECOND, Integer.parseInt(mDirectDownloadViewHolder.mSecondEt.getText().toString().trim().length() > 0 ? mDirectDownloadViewHolder.mSecondEt.getText().toString().trim() : "" + 0));

        mEndTime = SIMPLE_DATE_FORMAT_SEND.format(mEndCalendar.getTime());

        mStartTime = SIMPLE_DATE_FORMAT_SEND.format(mStartCalendar.getTime());

        // The chosen time must not be later than mPresentTimeCalendar, which is captured once when
        // the activity is created, not when this check runs.
        return mCalendar.getTimeInMillis() <= mPresentTimeCalendar.getTimeInMillis();

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Last reported percentage for the current download, kept on the connection object.
        int mProgress = 0;

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Toast.makeText(mContext, "Connected To Service", Toast.LENGTH_LONG)
                    .show();
            // The cast assumes the binder is DownloaderService's in-process LocalBinder.
            mDownloaderService = ((DownloaderService.LocalBinder) service)
                    .getService();

            // The listeners are set again on every connect, so callbacks always update this
            // activity's views.
            mDownloaderService.getDownloadExecutor().setDownloadListener(new DownloadExecutor.DownloadListener() {
                @Override
                public void onDownloadStart(String filePath) {

                }

                @Override
                public void onProgressChange(String filePath, int progress) {

                    mProgress = progress;
                    mDirectDownloadViewHolder.mDownloadDp.setProgress(progress);
                    // Clearing the statics at 100 means a later onStart finds no unfinished
                    // download to show.
                    if (mProgress == 100) {
                        Constant.DOWNLOAD_URL = "";
                        Constant.mUnitId = "";
                        Constant.mUnitName = "";
                        Toast.makeText(DirectDownloadActivity.this, "Download Successfully.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onDownloadEnd(String filePath, File file, long downloadedBytes) {
                    mDirectDownloadViewHolder.mDownloadDp.setProgress(100);
                    mDirectDownloadViewHolder.downloadProgressCV.setVisibility(View.GONE);


                    mDownloaderServiceIntent = DownloaderService.getIntent(DirectDownloadActivity.this);
                    // The service is stopped once the file is complete, then the file is scanned
                    // so the media store indexes it.
                    stopService(mDownloaderServiceIntent);
                    MediaScannerConnection.scanFile(DirectDownloadActivity.this,
                            new String[]{file.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                    // The gate is reset and the connection dropped, so the next download binds
                    // afresh.
                    isAlreadyDataDownload = false;
                    unbindService(mServiceConnection);
                    mDownloaderService = null;


                }
            });

            mDownloaderService.getDownloadExecutor().setCancelListener(new DownloadExecutor.CancelListener() {
                @Override
                public void onCancel(String filePath, File file) {
                    if (mDirectDownloadViewHolder.mDownloadDp == null)
                        return;
                    // A cancel resets the card only if the cancelled path equals the current URL,
                    // ignoring case.
                    if (filePath.equalsIgnoreCase(mDownloadUrl)) {
                        mDirectDownloadViewHolder.mDownloadDp.setProgress(0);
                        mDirectDownloadViewHolder.downloadProgressCV.setVisibility(View.GONE);
                    }


                }
            });

            // When the service is already downloading this URL, the ring first shows its current
            // progress.
            if (mDownloaderService.isDownloading(mDownloadUrl)) {
                int progress = mDownloaderService.getProgress(mDownloadUrl);
                mDirectDownloadViewHolder.mDownloadDp.setProgress(progress);
            }

            mDownloaderService.startDownload(mDownloadUrl, mDownloadFileName);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the service connection is lost. A normal unbind does not
            // call it, which is why the unbind paths clear the field themselves.
            mDownloaderService = null;
        }
    };

    @Override
    protected void onStart() {
        // Scans running services for DownloaderService by class name. If it is found, the activity
        // binds again and takes the service's static instance at once, so the check below can run
        // before the connection callback.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloaderService.class.getName().equals(service.service.getClassName())) {
                Log.i("MIS", "In");
                bindService(DownloaderService.getIntent(this), mServiceConnection, Context.BIND_AUTO_CREATE);
                mDownloaderService = DownloaderService.getServiceObject();
                // A download not yet at 100 for the stored URL makes the card reappear with the
                // stored unit labels.
                if (mDownloaderService.getProgress(Constant.DOWNLOAD_URL) < 100) {
                    mDirectDownloadViewHolder.downloadProgressCV.setVisibility(View.VISIBLE);
                    if (mDirectDownloadViewHolder != null) {
                        mDirectDownloadViewHolder.mDownloadUnitID.setText(Constant.mUnitId);
                        mDirectDownloadViewHolder.mDownloadUnitName.setText(Constant.mUnitName);
                    }
                }
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A connection still bound (mDownloaderService is cleared on each unbind) is released with
        // the screen. The service runs on, and onStart binds to it again on the next visit.
        if (mDownloaderService != null) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Answers the storage request of checkStoragePermissionAndDownload. The static
            // downloadLinkModel carries the pending link until this result arrives.
            case Constant.PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // On a grant, the stored link is retried and now passes the permission check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermissionAndDownload(downloadLinkModel);
                } else if (grantResults.length > 0) {
                    // An interrupted request delivers empty arrays and does nothing.
                    boolean showRationale = false;
                    // On API 23 exactly, a denial shows the toast only when no rationale should be
                    // shown. When a rationale should be shown, the branch below calls the check
                    // again, which asks once more. On any other API level, every denial shows the
                    // toast.
                    if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.M ? !(showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) : true) && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // permission denied: point the user to the app settings
                        Toast.makeText(this, "Please go to app setting and set on permission", Toast.LENGTH_LONG).show();
                    } else {
                        checkStoragePermissionAndDownload(downloadLinkModel);
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void checkStoragePermissionAndDownload(DownloadLinkModel downloadLinkModel) {
        // Stored before the check, so a permission result can replay this same link.
        DirectDownloadActivity.downloadLinkModel = downloadLinkModel;
        if (DeviceDetails.checkWriteExternalPermission(this)) {
            String downloadFilePath = downloadLinkModel.getDownloadFilePath();
            String extenstionFromFile = AppUtil.getExtenstionFromFile(downloadFilePath);
            // Clip length in milliseconds, or 0 when either time is missing.
            long duration = (downloadLinkModel.getClipEndTime() != null && downloadLinkModel.getClipStartTime() != null) ? downloadLinkModel.getClipEndTime().getTime() - downloadLinkModel.getClipStartTime().getTime() : 0;
            // Whole minutes by integer division: 150000 ms gives "2".
            String durationMinutes = (duration / 1000) / 60 + "";
            // Same pattern as the row handler in addView, but the minutes come from the clip's own
            // length instead of the form.
            String fileName = downloadLinkModel.getUnitId() + "-local-" + downloadLinkModel.getId() + "-" + SIMPLE_DATE_FORMAT_STORE.format(downloadLinkModel.getClipStartTime()) + "-" + durationMinutes + "-mins." + extenstionFromFile;
            // Hands off to the shared download listener. A null description becomes an empty
            // label.
            mDownloadURLListener.onDownloadClick(downloadLinkModel.getDownloadFilePath(), fileName, downloadLinkModel.getUnitId(), downloadLinkModel.getDescription() != null ? downloadLinkModel.getDescription() : "");
        } else {
            // Asks for storage write access. The answer arrives in onRequestPermissionsResult
            // under the same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Callback that starts one download. The instance created in onCreate is given to the adapter
     * and is also called from checkStoragePermissionAndDownload.
     */
    public interface DownloadURLListener {
        void onDownloadClick(String downloadUrl, String fileName, String mUnitId, String mUnitName);
    }
}
