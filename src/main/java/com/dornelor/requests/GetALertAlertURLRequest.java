/*
 * Asks the service for the URL of an alert clip's audio and reports it to the request listener.
 * getAudioURLFromServer shows a progress dialog and sends one asynchronous GET, but only while no
 * request is pending and setActivityStatus has marked the activity live. onResponse clears the
 * busy flag, then passes the full URL on, forces a new login on an unauthorized answer, or reports
 * the server message.
 */
package com.dornelor.requests;

import android.content.Context;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

public class GetALertAlertURLRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    /**
     * The only code this connector carries, so onResponse ignores answers with any other id.
     */
    private static final int REQ_CODE_ALERT_AUDIO = 1;
    /**
     * Set when a request goes out and cleared in onResponse; calls made in between are dropped,
     * not queued, and get no callback.
     */
    private boolean mRequesting;
    private Context mContext;
    private HttpConnector mHttpConnector;

    public static final String TAG = GetALertVideoURLRequest.class.getSimpleName();
    private ContentUnitModel mLogedInUserModel;

    /**
     * Registering as the connector's listener is what routes each answer into onResponse below.
     */
    public GetALertAlertURLRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void getAudioURLFromServer(String unitID, String code) {

        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // The ids are joined unescaped: unit "7" and code "ab" give
            // /api/media/alertclipaudio/download/7/ab.
            String url = "/api/media/alertclipaudio/download/" + unitID + "/" + code;
            mHttpConnector.executeAsync(url, REQ_CODE_ALERT_AUDIO, "get", false, "", null, HttpConnector.UrlType.SERVICE);
        }

    }

    public void setLoader(View view) {
        mHttpConnector.setLoader(view);
    }

    @Override
    public void onProgressChange(int changedValue) {
    }

    @Override
    public void setActivityStatus(boolean status) {
        mActivityLive = status;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    public void onCancel(boolean isUserCancelled) {
    }

    @Override
    public void onResponse(int responseID, int errorCode, String response) {
        if (responseID == REQ_CODE_ALERT_AUDIO) {
            // Cleared before parsing, so a new request can start even when parsing or the listener
            // fails.
            mRequesting = false;
            if (parse(response)) {
                if (mRequestListener != null) {
                    try {
                        // Reads alertClipVideoUrl from apiData and prefixes Config.SERVICE_URL. A
                        // missing key leaves just the base URL; a missing apiData object throws
                        // into the catch, and no onComplete is sent.
                        String url = Config.SERVICE_URL + getDataObject().optJSONObject("apiData").optString("alertClipVideoUrl", "");
                        mRequestListener.onComplete(true, url, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An unauthorized answer closes every screen and opens login instead of notifying
                // the listener.
                if (mErrorCode == UNAUTHORIZED && mContext != null) {
                    BaseActivity.finishAllAndStartLogin(mContext);
                } else {
                    if (mRequestListener != null)
                        mRequestListener.onComplete(false, getMessage(), 0);
                }
            }
        }
    }

    @Override
    protected boolean parse(String response) {
        // Success needs the base parse to accept the response and the response to report success.
        return super.parse("login", response, mContext) && isSuccess();
    }

}
