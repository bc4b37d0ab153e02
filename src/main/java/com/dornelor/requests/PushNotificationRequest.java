/*
 * Registers or unregisters a device for push notifications by posting the model's JSON to the
 * gateway admin service. Both calls share one request code and one mRequesting flag, so while
 * either is in flight the other is dropped, and onResponse handles both the same way. Neither
 * checks the activity status before sending. On success the listener gets the parsed data object.
 * On failure it gets the server message, except for unauthorized errors, which end without any
 * callback.
 */
package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.model.PushDeviceInfoModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

public class PushNotificationRequest extends BaseRequest implements HttpConnector.HttpResponseListener {
    public static final String TAG = GetALertVideoURLRequest.class.getSimpleName();
    private boolean mRequesting;
    private HttpConnector mHttpConnector;
    private Context mContext;

    private static final int REQ_CODE_PUSH_DEVICE = 1;

    public PushNotificationRequest(Context context) {
        this.mContext = context;
        mRequesting = false;

        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void registerDevice(PushDeviceInfoModel pushDeviceInfoModel) {


        Log.v(TAG, "registerDevice " + pushDeviceInfoModel.toJsonString());

        // Checked after logging, so the body is logged even when the call is dropped; registration
        // runs without a progress dialog.
        if (mRequesting) return;

        mRequesting = true;

        mHttpConnector.executeAsync("/v5api/gwAdmin/push/registerDevice", REQ_CODE_PUSH_DEVICE, "post", false,
                pushDeviceInfoModel.toJsonString(), null, HttpConnector.UrlType.SERVICE);
    }

    public void unRegisterDevice(PushDeviceInfoModel pushDeviceInfoModel) {

        Log.v(TAG, "unregisterDevice " + pushDeviceInfoModel.toJsonString());

        if (mRequesting) return;

        mRequesting = true;

        // Unregistering shows a progress dialog, unlike registering.
        mHttpConnector.setDialog(DialogUtil
                .createProgressDialogDefaultWithMessage(mContext, mMsgResId));

        mHttpConnector.executeAsync("/v5api/gwAdmin/push/unregisterDevice", REQ_CODE_PUSH_DEVICE, "post", false,
                pushDeviceInfoModel.toJsonString(), null, HttpConnector.UrlType.SERVICE);

    }


    public void setLoader(View loader) {
        mHttpConnector.setLoader(loader);
    }

    @Override
    public void onProgressChange(int progress) {

    }

    @Override
    public void onResponse(int requestCode, int errorCode, String response) {
        switch (requestCode) {
            case REQ_CODE_PUSH_DEVICE:
                // Cleared first so the next register or unregister can run after any result.
                mRequesting = false;

                if (parse(response)) {
                    if (mRequestListener != null) {
                        try {
                            // Exceptions thrown by the listener are caught and printed here.
                            mRequestListener.onComplete(true, getDataObject(), 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                } else {
                    // Unauthorized errors do not open login here; they end without notifying the
                    // listener.
                    if (mErrorCode == UNAUTHORIZED) {
                        return;
                    }
                    if (mRequestListener != null) {
                        mRequestListener.onComplete(false, getMessage(), 0);
                    }
                }
                break;
        }
    }

    @Override
    public void onCancel(boolean isManually) {
    }

    @Override
    public void setActivityStatus(boolean isActive) {
        mActivityLive = isActive;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    protected boolean parse(String response) {
        // Uses the base parse without a context, plus the success check.
        if (super.parse("login", response) && isSuccess()) {
            return true;
        }
        return false;
    }
}
