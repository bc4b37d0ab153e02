/*
 * Fetches the snapshot image URL for one alert and hands it to the request listener.
 * getSnapshotFromServer sends a single asynchronous GET with the unit and alert ids, gated by a
 * busy flag and the activity-live flag; unlike the audio and video requests, it sets no progress
 * dialog. onResponse turns a good answer into an absolute URL, sends an unauthorized answer to
 * login, and reports other failures with the server message.
 */
package com.dornelor.requests;

import android.content.Context;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.server.HttpConnector;

public class GetALertSnapshotRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    private static final int REQ_CODE_ALERT_SNAPSHOT = 1;
    /**
     * True from send until onResponse; while it is set, further getSnapshotFromServer calls do
     * nothing.
     */
    private boolean mRequesting;
    private Context mContext;
    private HttpConnector mHttpConnector;

    public static final String TAG = "GetALertSnapshotRequest";
    private ContentUnitModel mLogedInUserModel;

    public GetALertSnapshotRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void getSnapshotFromServer(String unitID, String alertID) {

        // Needs setActivityStatus(true) first; if either check fails, the call returns with no
        // callback.
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            // Unit "7" and alert "a9" give /api/media/getAlertClipSnapshotUrl/7/a9.
            String url = "/api/media/getAlertClipSnapshotUrl/" + unitID + "/" + alertID;
            mHttpConnector.executeAsync(url, REQ_CODE_ALERT_SNAPSHOT, "get", false, "", null, HttpConnector.UrlType.SERVICE);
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
        if (responseID == REQ_CODE_ALERT_SNAPSHOT) {
            mRequesting = false;
            if (parse(response)) {
                if (mRequestListener != null) {
                    try {
                        // Joins Config.SERVICE_URL with apiData.alertClipSnapshotUrl. An absent
                        // key leaves only the base, and an absent apiData throws into the catch,
                        // so no callback is sent.
                        String url = Config.SERVICE_URL + getDataObject().optJSONObject("apiData").optString("alertClipSnapshotUrl", "");
                        mRequestListener.onComplete(true, url, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (mErrorCode == UNAUTHORIZED && mContext != null) {
                    BaseActivity.finishAllAndStartLogin(mContext);
                } else {
                    // Other failures pass the server message, with 0 as the third value.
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
