/*
 * Sends a username and password, with an optional domain, to the login endpoint and turns a
 * successful reply into a User for the request listener. LoginRequestServer picks the body format,
 * then posts it through HttpConnector, which calls onResponse here. parse builds mUser from the
 * API data only when the base parse and success check both pass. mRequesting keeps one login in
 * flight, and mActivityLive, set via setActivityStatus, stops new logins from an inactive screen.
 */
package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.model.User;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;
import com.dornelor.utility.JSONUtil;

import org.json.JSONObject;

public class LoginRequest extends BaseRequest implements HttpConnector.HttpResponseListener {
    public static final String TAG = LoginRequest.class.getSimpleName();
    private boolean mRequesting;
    private HttpConnector mHttpConnector;
    private Context mContext;
    private User mUser;

    private static final int REQ_CODE_LOGIN = 1;

    public LoginRequest(Context context) {
        this.mContext = context;
        mRequesting = false;

        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void LoginRequestServer(String userName, String password, String domainId) {
        // Returns without sending when a login is pending or the screen is inactive.
        if (mRequesting || !mActivityLive) {
            Log.v(TAG, "You Already Login....");
            return;
        }
        mRequesting = true;

        String signInJson;
        // A null or empty domainId leaves the domainId key out of the body entirely.
        if(domainId != null && domainId.length() > 0) {
            signInJson = getSignInJson(userName, password, domainId);
        } else {
            signInJson = getSignInJson(userName, password);
        }

        mHttpConnector.setDialog(DialogUtil
                .createProgressDialogDefaultWithMessage(mContext, mMsgResId));

        mHttpConnector.executeAsync("/api/login", REQ_CODE_LOGIN,
                "post", false, signInJson, null,
                HttpConnector.UrlType.SERVICE);

    }

    public void setLoader(View loader) {
        mHttpConnector.setLoader(loader);
    }

    /**
     * Yields {"username":...,"password":...}, or an empty string if JSONUtil returns no object.
     */
    private String getSignInJson(String userName, String password) {
        String json = "";
        JSONObject jsonObject = JSONUtil.getJSONObject("username", userName,
                "password", password);
        if (jsonObject == null)
            return json;
        json = jsonObject.toString();
        return json;
    }

    /**
     * Same as the two-field form with a domainId key added.
     */
    private String getSignInJson(String userName, String password, String domainId) {
        String json = "";
        JSONObject jsonObject = JSONUtil.getJSONObject("username", userName,
                "password", password, "domainId", domainId);
        if (jsonObject == null)
            return json;
        json = jsonObject.toString();
        return json;
    }

    @Override
    public void onProgressChange(int progress) {
    }

    @Override
    public void onResponse(int requestCode, int errorCode, String response) {
        switch (requestCode) {
            case REQ_CODE_LOGIN:
                // Cleared before parsing so a failed login can be retried.
                mRequesting = false;
                if (parse(response)) {
                    Log.v(TAG, "onResponse " + mUser);
                    if (mRequestListener != null) {
                        // mUser was just built by parse, so the listener receives the new User
                        // together with the error code.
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
        // mUser is replaced only on success; a failed parse keeps whatever User an earlier login
        // set.
        if (super.parse("/api/login", response,mContext) && isSuccess()) {
            mUser = new User(getAPIDataObject());
            return true;
        }
        return false;
    }
}
