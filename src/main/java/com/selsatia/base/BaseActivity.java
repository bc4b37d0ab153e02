/*
 * Base for screens that share a no-title window, a number formatter and animated navigation. Each
 * instance is added to a static list in onCreate and removed in onDestroy, so finishAllActivities
 * and finishAllAndStartLogin can close every live screen at once. Start and finish helpers apply a
 * transition through BaseAnimation right after starting or finishing. A receiver registered in
 * onCreate and unregistered in onDestroy shows the results of push token registration and
 * unregistration as a dialog or toasts. Subclasses must call super in both lifecycle methods to
 * keep the list and the receiver in step.
 */
package com.selsatia.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.selsatia.R;
import com.selsatia.login.LoginActivity;
import com.selsatia.model.User;
import com.dornelor.utility.DialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Unicode pound sign.
     */
    static public final String CURRENCY = "\u00A3";
    Context mContext;
    /**
     * Static, so it keeps each activity reachable from the end of onCreate until onDestroy removes
     * it.
     */
    private static List<Activity> sActivities = new ArrayList<Activity>();
    /**
     * Shared by every instance and replaced on each onCreate. With grouping and one decimal place,
     * 1234.56 formats as "1,234.6".
     */
    public static DecimalFormat formatter = null;
    private PushTokenRegistrationReceiver pushTokenRegistrationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the window feature must come before any content view is set, so subclasses
        // set their layout after calling super.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        formatter = new DecimalFormat("#,###.0");
        mContext = this;

        sActivities.add(this);

        pushTokenRegistrationReceiver = new PushTokenRegistrationReceiver();
        registerPushTokenEvent();
    }

    @Override
    protected void onDestroy() {
        if (pushTokenRegistrationReceiver != null) {
            // The one receiver was registered twice, and a single unregister removes it from both
            // filters.
            unregisterReceiver(pushTokenRegistrationReceiver);
        }

        sActivities.remove(this);
        super.onDestroy();
    }

    /**
     * finish only schedules destruction, so onDestroy removes entries after this loop ends rather
     * than while it iterates.
     */
    static public void finishAllActivities() {
        for (Activity activity : sActivities) {
            activity.finish();
        }
    }

    /**
     * Login starts first with CLEAR_TASK, which needs NEW_TASK, so the task is not left empty once
     * every tracked activity finishes and no untracked screen stays behind login. The stored
     * cookie is dropped, so login shows its form instead of restoring the lapsed session.
     */
    static public void finishAllAndStartLogin(Context context) {
        User.persistCookie(context, "");
        context.startActivity(LoginActivity.getIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        BaseActivity.finishAllActivities();
    }


    /**
     * Throws NumberFormatException for non-numeric text; for example, "1234.56" returns "1,234.6".
     */
    public String getFormatString(String str) {
        double paseDouble = Double.parseDouble(str);
        return formatter.format(paseDouble);
    }

    public void startActivityWithAnim(Intent intent) {
        startActivityWithAnim(intent, BaseAnimation.EFFECT_TYPE.TAB_DEAFULT);
    }

    public void startActivityWithAnim(Intent intent, BaseAnimation.EFFECT_TYPE effectType) {
        startActivity(intent);
        setAnimationTransition(effectType);
    }

    public void startActivityWithResultAnim(Intent intent, int requestCode) {
        startActivityWithResultAnim(intent, requestCode, BaseAnimation.EFFECT_TYPE.TAB_DEAFULT);
    }

    public void startActivityWithResultAnim(Intent intent, int requestCode, BaseAnimation.EFFECT_TYPE effectType) {
        startActivityForResult(intent, requestCode);
        setAnimationTransition(effectType);
    }

    public void finishActivityWithAnim() {
        finishActivityWithAnim(BaseAnimation.EFFECT_TYPE.TAB_DEAFULT);
    }

    public void finishActivityWithAnim(BaseAnimation.EFFECT_TYPE effectType) {
        finish();
        setAnimationTransition(effectType);
    }

    private void setAnimationTransition(BaseAnimation.EFFECT_TYPE effectType) {
        BaseAnimation.setAnimationTransition(this, effectType);
    }


    @Override
    public void onBackPressed() {
        finishActivityWithAnim(BaseAnimation.EFFECT_TYPE.TAB_DEAFULT);
    }

    /**
     * True for any non-empty string, including whitespace only.
     */
    public boolean checkNullNLength(String value) {
        return (value != null && value.length() > 0);
    }

    @Override
    public void onClick(View v) {
        // Does nothing; subclasses override it to handle their own clicks.
        v.getId();
    }

    /**
     * Text that is empty after trimming shows the unavailable icon, and any other text shows the
     * available one, both as the left drawable.
     */
    public void setDrawable(EditText editText, int unavailable, int available) {
        if (editText.getText().toString().trim().length() >= 1) {
            editText.setCompoundDrawablesWithIntrinsicBounds(available, 0, 0, 0);
        } else {
            editText.setCompoundDrawablesWithIntrinsicBounds(unavailable, 0, 0, 0);
        }
    }

    private void registerPushTokenEvent() {
        IntentFilter pushTokenRegisterFilter = new IntentFilter();
        // onReceive compares actions with the literals "PUSH_TOKEN_REGISTER" and
        // "PUSH_TOKEN_UN_REGISTER", so a broadcast is handled only if these resources hold the
        // same text.
        pushTokenRegisterFilter.addAction(getString(R.string.PUSH_TOKEN_REGISTER_INTENT_FILTER));
        registerReceiver(pushTokenRegistrationReceiver, pushTokenRegisterFilter);

        IntentFilter pushTokenUnRegisterFilter = new IntentFilter();
        pushTokenUnRegisterFilter.addAction(getString(R.string.PUSH_TOKEN_UN_REGISTER_INTENT_FILTER));
        registerReceiver(pushTokenRegistrationReceiver, pushTokenUnRegisterFilter);
    }

    public class PushTokenRegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("PUSH_TOKEN_REGISTER")) {
                // A missing extra counts as a new registration and shows the dialog; an existing
                // device gets only a short toast.
                boolean deviceExit = intent.getBooleanExtra("deviceExits", false);
                if (!deviceExit) {
                    DialogUtil.showOkDialog(mContext, getString(R.string.device_registered), getString(R.string.PUSH_NOTIF_REG_SUCCESS));
                } else {
                    Toast.makeText(mContext,"Success", Toast.LENGTH_SHORT).show();
                }
            }

            if (intent.getAction().equals("PUSH_TOKEN_UN_REGISTER")) {
                // A missing extra counts as success.
                boolean deviceUnregistered = intent.getBooleanExtra("deviceUnregistered", true);
                if (deviceUnregistered) {
                    Toast.makeText(mContext, getString(R.string.DEVICE_UNREGISTERED_SUCCESS), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, getString(R.string.DEVICE_UNREGISTERED_FAIL), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
