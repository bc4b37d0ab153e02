/*
 * Posts a logout call with an empty body through HttpConnector and reports the outcome to the
 * request listener. LogOutRequestServer starts the request only when none is pending and the
 * activity is live, and onResponse clears that flag and passes success or the server message, with
 * the error code, to the listener.
 */
package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.model.User;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

public class LogOutRequest extends BaseRequest implements HttpConnector.HttpResponseListener {
    public static final String TAG = LogOutRequest.class.getSimpleName();
    private boolean mRequesting;
    private HttpConnector mHttpConnector;
    private Context mContext;
    private User mUser;

    private static final int REQ_CODE_LOGOUT = 1;

    public LogOutRequest(Context context) {
        this.mContext = context;
        mRequesting = false;

        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void LogOutRequestServer() {
        // The log text covers both a pending request and an inactive activity; either way nothing
        // is sent.
        if (mRequesting || !mActivityLive) {
            Log.v(TAG, "You Already Login....");
            return;
        }
        mRequesting = true;
        mHttpConnector.setDialog(DialogUtil
                .createProgressDialogDefaultWithMessage(mContext, mMsgResId));



        mHttpConnector.executeAsync("/api/logout", REQ_CODE_LOGOUT,
                "post", false, "",  null,
                HttpConnector.UrlType.SERVICE);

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
            case REQ_CODE_LOGOUT:
                // Cleared before parsing so the next logout can be sent after any outcome.
                mRequesting = false;
                if (parse(response)) {
                    Log.v(TAG, "onResponse " + mUser);
                    if (mRequestListener != null) {
                        // The error code is forwarded on both paths, and no unauthorized check is
                        // made here.
                        mRequestListener.onComplete(true, mUser, mErrorCode);
                    }
                } else {
                    if (mRequestListener != null) {
                        mRequestListener.onComplete(false, getMessage(),
                                mErrorCode);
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
        // Success needs the base parse, tagged with the logout path, and a success status.
        if (super.parse("/api/logout", response,mContext)
                && isSuccess()) {
            return true;
        }
        return false;
    }
}
