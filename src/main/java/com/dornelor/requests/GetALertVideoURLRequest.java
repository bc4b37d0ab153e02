/*
 * Resolves a video URL for an alert, either through the alert clip lookup or through a direct
 * event clip path, and passes it to the request listener. Both entry points share one busy flag,
 * the same progress dialog setup and one request code. Their answers therefore go through the same
 * onResponse, and each is read from apiData.alertClipVideoUrl. A request starts only while
 * setActivityStatus has marked the activity live; an unauthorized answer sends the user to login,
 * and other failures report the server message.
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

public class GetALertVideoURLRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    private static final int REQ_CODE_ALERT_VIDEO = 1;
    /**
     * Shared by both entry points and cleared only in onResponse for the matching code.
     */
    private boolean mRequesting;
    private Context mContext;
    private HttpConnector mHttpConnector;

    public static final String TAG = "GetALertVideoURLRequest";
    private ContentUnitModel mLogedInUserModel;

    public GetALertVideoURLRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void getVideoURLFromServer(String unitID, String alertID) {

        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            // The dialog text comes from mMsgResId held by the base request.
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // Unit "7" and alert "a9" give /api/media/getAlertClipVideoUrl/7/a9.
            String url = "/api/media/getAlertClipVideoUrl/" + unitID + "/" + alertID;
            mHttpConnector.executeAsync(url, REQ_CODE_ALERT_VIDEO, "get", false, "", null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * Shares mRequesting with getVideoURLFromServer, so only one of the two can run at a time.
     */
    public void getEventClip(String unitID, String clipID)
    {
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));

            // Unit "7" and clip "c1" give /api/media/alertclipvideo/play/7/c1/clip.mp4; the answer
            // is still parsed as JSON in onResponse.
            String url = "/api/media/alertclipvideo/play/" + unitID + "/" + clipID + "/clip.mp4";
            mHttpConnector.executeAsync(url, REQ_CODE_ALERT_VIDEO, "get", false, "", null, HttpConnector.UrlType.SERVICE);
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
        // Forwarded so the connector sees the same live state as this request.
        mActivityLive = status;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    public void onCancel(boolean isUserCancelled) {
    }

    @Override
    public void onResponse(int responseID, int errorCode, String response) {
        if (responseID == REQ_CODE_ALERT_VIDEO) {
            // Cleared first, so a parse failure or a listener exception cannot leave both entry
            // points blocked.
            mRequesting = false;
            if (parse(response)) {
                if (mRequestListener != null) {
                    try {
                        // Both entry points land here, so a clip answer must also carry
                        // apiData.alertClipVideoUrl; a missing apiData throws into the catch, and
                        // no callback is sent.
                        String url = Config.SERVICE_URL + getDataObject().optJSONObject("apiData").optString("alertClipVideoUrl", "");
                        mRequestListener.onComplete(true, url, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Unauthorized closes all screens for login without telling the listener; other
                // failures report the server message with 0.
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
        return super.parse("login", response, mContext) && isSuccess();
    }
}
