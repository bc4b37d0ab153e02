/*
 * Settings screen for server address, history length, live stream choice, time zone preference, a
 * saved-server switch, push notification status and an event count dialog. onCreate sets the
 * context and user before building the inner view holder, which uses both to set the switch and
 * the push label. The values other screens change (server address, history length, stream) are
 * read again from preferences in onStart each time the screen comes back. The time zone label is
 * updated in onActivityResult instead. Turning the switch off also deletes the stored user for the
 * current server from the local database.
 */
package com.selsatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.selsatia.Utility.V5DateUtils;
import com.selsatia.base.BaseActivity;
import com.selsatia.constant.Constant;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.utility.DialogUtil;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private HeaderLayout mHeaderLayout;
    private User mUser;
    private SettingViewHolder helpViewHolder;
    private int mComingFrom;
    private String webUrl;


    /**
     * Request code matched in onActivityResult to refresh the time zone label.
     */
    private final int timezonePrefActivityCode = 105;
    private int headerString = 0;

    private Context context;

    /**
     * Event count kept between dialog openings, so a rejected entry is shown again for editing.
     */
    private int mAlerts = 0;
    /**
     * Set before the dialog reopens after bad input, so the new dialog shows the error on its
     * field.
     */
    private boolean mAlertErrorShow = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        context = this;
        mUser = new User(context);
        setHeader();
        helpViewHolder = new SettingViewHolder(findViewById(R.id.container_rl), this);
        // Read here once; the dialog changes this field and saves it to preferences only when the
        // value is valid.
        mAlerts = selsaTiaPreferences.getAlertCount(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart rather than onCreate, so values picked in the address list or selection
        // screens show when this activity returns.
        helpViewHolder.mServerAddressValueTv.setText(new selsaTiaPreferences(context).getserverAddress());
        helpViewHolder.mHistoryLengthValueTv.setText("" + new selsaTiaPreferences(context).gethistoryLength());
        helpViewHolder.mLiveStreamingValueTv.setText("" + new selsaTiaPreferences(context).getstream());

    }

    private void showAlertsInputDialog() {
        int padding = (int) getResources().getDimension(R.dimen.space_large15);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Total Number of Events");
        builder.setMessage("");


        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Zero or less leaves the field empty instead of showing the number.
        editText.setText(mAlerts > 0 ? Integer.toString(mAlerts) : "");
        editText.setError(mAlertErrorShow ? "Number of events must be between 1 to 500" : null);
        editText.setSelection(editText.getText().length());
        editText.setPadding(padding, editText.getPaddingTop(), padding, editText.getPaddingBottom());
        builder.setView(editText);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Every branch but a valid number calls this method again, opening a new dialog,
                // so the user stays in the loop until the input is valid or the dialog is
                // cancelled.
                String input = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    try {
                        mAlerts = Integer.parseInt(input);

                        // Accepted range is 1 to 100; for example "250" parses, fails here, and
                        // reopens the dialog with 250 filled in.
                        if (mAlerts < 1 || mAlerts > 100) {
                            mAlertErrorShow = true;
                            showAlertsInputDialog();
                        } else {
                            mAlertErrorShow = false;
                            selsaTiaPreferences.setAlertCount(SettingsActivity.this, mAlerts);
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mAlertErrorShow = true;
                        showAlertsInputDialog();
                    }
                } else {
                    mAlertErrorShow = true;
                    showAlertsInputDialog();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    @Override
    public void onClick(View v) {
        // Each row opens its own screen; the push row instead shows a dialog.
        switch (v.getId()) {
            case R.id.server_address_rl:
                Intent intent = new Intent(this, ListSavedURlActivity.class);
                startActivity(intent);
                break;

            case R.id.streaming_rl:
                startActivityWithResultAnim(SelectionActivity.getIntent(SettingsActivity.this).putExtra("TYPE", Constant.PREFERD_STREAM), 104);
                break;
            case R.id.history_length_rl:
                startActivityWithResultAnim(SelectionActivity.getIntent(SettingsActivity.this).putExtra("TYPE", Constant.HISTORY_LENGTH), 102);
                break;
            case R.id.push_notif_container_rl:
                showPushNotifStatus();
                break;
            case R.id.timezone_prefs_rl:
                startActivityWithResultAnim(new Intent(this, TimezonePrefsActivity.class), timezonePrefActivityCode);
                break;
        }
        // Every click, matched or not, is also passed to BaseActivity's onClick.
        super.onClick(v);
    }

    private void showPushNotifStatus() {

        // The token is fetched only when the user's server supports push; otherwise a fixed
        // "unsupported" dialog is shown.
        if (mUser.pushSupport) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        DialogUtil.showOkDialog(context, getString(R.string.err_while_getting_push_detail), getString(R.string.push_notif_status_unknown));
                        return;
                    }
                    // Get Instance ID token
                    String token = task.getResult().getToken();
                    // On success the dialog shows the device's ANDROID_ID together with the
                    // Firebase token.
                    String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String message = "Device UUID: " + uuid + "\n\n" + "Device Token: " + token;
                    DialogUtil.showOkDialog(context, message, getString(R.string.push_notif_status_registered));
                }
            });
        } else {
            DialogUtil.showOkDialog(context, getString(R.string.server_does_not_support_push), getString(R.string.push_notif_status_unsupported));
        }
    }


    private void OpenURLonBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Inner class, so it can use the activity's context, mUser and findViewById; it must therefore
     * be built after onCreate has set context and mUser.
     */
    public class SettingViewHolder {
        public RelativeLayout mHistoryLengthRl;
        public RelativeLayout mServerAddressRl;
        public RelativeLayout mLiveStreamingRl;
        public RelativeLayout mPushNotifContainer;
        public RelativeLayout timeZonePrefsRl;
        public TextView mLiveStreamingTv;
        public TextView mLiveStreamingValueTv;
        public TextView mAlertTotalTv;
        public TextView mAlertTotalValueTv;

        public TextView mRequestTv;
        public TextView mExceptionTv;
        public TextView mHistoryLengthTv;
        public TextView mHistoryLengthValueTv;
        public TextView mServerAddressTv;
        public TextView mServerAddressValueTv;
        public TextView mPushNotifStatusTv;
        public TextView timeZoneprefValueTv;

        private final SwitchCompat switchCompat;


        public SettingViewHolder(View v, View.OnClickListener listener) {
            mServerAddressRl = (RelativeLayout) v.findViewById(R.id.server_address_rl);
            mServerAddressTv = (TextView) v.findViewById(R.id.ServerAddress_tv);
            mServerAddressValueTv = (TextView) v.findViewById(R.id.ServerAddress_value_tv);

            mHistoryLengthRl = (RelativeLayout) v.findViewById(R.id.history_length_rl);
            mHistoryLengthTv = (TextView) v.findViewById(R.id.history_length_tv);
            mHistoryLengthValueTv = (TextView) v.findViewById(R.id.history_length_value_tv);

            timeZonePrefsRl = (RelativeLayout) v.findViewById(R.id.timezone_prefs_rl);
            timeZoneprefValueTv = (TextView) v.findViewById(R.id.timezone_prefs_val_tv);
            // Shows the app-wide time zone preference; onActivityResult sets it again after the
            // time zone screen returns.
            timeZoneprefValueTv.setText(V5DateUtils.appWideTimePref.getTimeZonePref());

            mPushNotifContainer = (RelativeLayout) v.findViewById(R.id.push_notif_container_rl);
            mPushNotifStatusTv = (TextView) v.findViewById(R.id.push_notif_status_tv);

            mLiveStreamingRl = (RelativeLayout) v.findViewById(R.id.streaming_rl);
            mLiveStreamingTv = (TextView) v.findViewById(R.id.live_streaming_tv);
            mLiveStreamingValueTv = (TextView) v.findViewById(R.id.live_streaming_value_tv);

            // Looked up through the activity, not through the passed view.
            switchCompat = (SwitchCompat) findViewById(R.id.Switch);
            // The checked state is set before the listener is attached below, so loading the saved
            // value does not run onCheckedChanged and delete anything.
            switchCompat.setChecked(new selsaTiaPreferences(context).getSaveServerAddress());

            mServerAddressRl.setOnClickListener(listener);
            mHistoryLengthRl.setOnClickListener(listener);
            timeZonePrefsRl.setOnClickListener(listener);
            mLiveStreamingRl.setOnClickListener(listener);
            mPushNotifContainer.setOnClickListener(listener);


            switchCompat.setOnCheckedChangeListener(SettingsActivity.this);
            // The label is filled in later, when the Firebase call finishes; until then it keeps
            // its layout text.
            if (mUser.pushSupport) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            mPushNotifStatusTv.setText(R.string.push_notif_status_unknown);
                            return;
                        }
                        mPushNotifStatusTv.setText(R.string.push_notif_status_registered);
                    }
                });
            } else {
                mPushNotifStatusTv.setText(R.string.push_notif_status_unsupported);
            }
        }
    }


    private void setHeader() {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeader(R.drawable.back_arrow, R.string.setting, 0);
        // The first and third header listeners are this activity, so those clicks go through
        // onClick and its switch.
        mHeaderLayout.setListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }, this);
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.Switch) {
            // The switch state is saved every time it changes; turning it off also removes the
            // stored user for the current server address.
            new selsaTiaPreferences(context).saveserverAddress(isChecked);
            if (!isChecked) {
                DbHandler db = new DbHandler(V5Application.getAppContext(), null, null, 1);
                db.deleteUser(new selsaTiaPreferences(context).getserverAddress());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the time zone screen is handled here; the other screens' results show through the
        // onStart refresh.
        if (requestCode == timezonePrefActivityCode) {
            helpViewHolder.timeZoneprefValueTv.setText(V5DateUtils.appWideTimePref.getTimeZonePref());

        }
    }
}
