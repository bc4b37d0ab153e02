/*
 * Fetches a live RTSP stream address for a unit from the service and hands it to the request
 * listener. getVideoStream builds a fixed JSON body and posts it through the HttpConnector, which
 * calls back into onResponse on this object. mRequesting blocks a second call until that response
 * arrives. On success the URL comes from apiData, either as given or rebuilt from the service
 * host. On failure the listener gets the server message, unless the error is unauthorized, which
 * sends the app back to login.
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
import com.dornelor.utility.JSONUtil;

import org.json.JSONObject;

public class GetRTSPLiveStreamURLRequest extends BaseRequest implements
        HttpConnector.HttpResponseListener {
    public static final String TAG = GetRTSPLiveStreamURLRequest.class
            .getSimpleName();
    private boolean mRequesting;
    private HttpConnector mHttpConnector;
    private Context mContext;
    private ContentUnitModel mLogedInUserModel;

    private static final int REQ_CODE_RTSP_LIVE = 1;

    public GetRTSPLiveStreamURLRequest(Context context) {
        this.mContext = context;
        mRequesting = false;

        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    /**
     * Does nothing while a request is outstanding or after setActivityStatus(false); the flag is
     * set before the async call so a repeated call during the request is ignored.
     */
    public void getVideoStream(String unitID) {
        if (mRequesting || !mActivityLive)
            return;
        mRequesting = true;
        String videoStreamJson = getVideoStreamJson(unitID);
        mHttpConnector.setDialog(DialogUtil
                .createProgressDialogDefaultWithMessage(mContext, mMsgResId));
        mHttpConnector.executeAsync("/api/units/camera/getVideoStream",
                REQ_CODE_RTSP_LIVE, "post", false, videoStreamJson, null,
                HttpConnector.UrlType.SERVICE);

    }

    /**
     * Always asks for camera 0 as a live rtsp stream, and yields an empty string if JSONUtil
     * returns no object.
     */
    private String getVideoStreamJson(String unitID) {
        String json = "";
        JSONObject jsonObject = JSONUtil.getJSONObject("unitId", unitID,
                "cameraId", "0", "streamType", "rtsp", "live", "live");

        if (jsonObject == null)
            return json;
        json = jsonObject.toString();
        return json;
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
            case REQ_CODE_RTSP_LIVE:
                // Cleared first so a new request can start whatever the outcome of this one.
                mRequesting = false;

                if (parse(response)) {


                    if (mRequestListener != null) {
                        try {
                            String serverUrl = Config.SERVICE_URL;
                            String[] serverUrlParts = serverUrl.split(":");
                            if (serverUrlParts.length > 1) {
                                JSONObject jsonObject = getDataObject().optJSONObject("apiData");
                                /*
                                 * Use the fully qualified URL when the server
                                 * returns one, otherwise build it from the
                                 * service host and the returned path.
                                 */
                                if (jsonObject.has("fqUrl")) {
                                    mRequestListener.onComplete(true, getDataObject().optJSONObject("apiData").optString("fqUrl", ""), 0);
                                } else {
                                    String rtspURL = "rtsp:" + serverUrlParts[1] + ":" + getDataObject().optJSONObject("apiData").optString("url", "");

                                    mRequestListener.onComplete(true, rtspURL, 0);
                                }

                            }
                        } catch (Exception ex) {
                            // Any exception while reading apiData is only printed, and the
                            // listener is then not called.
                            ex.printStackTrace();
                        }

                    }
                } else {
                    // An unauthorized error ends all activities and opens login instead of
                    // reporting to the listener.
                    if (mErrorCode == UNAUTHORIZED && mContext != null) {
                        BaseActivity.finishAllAndStartLogin(mContext);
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
        // Success needs both a parse of the body by the base class and a success status inside it.
        if (super.parse("login",response,mContext) && isSuccess()) {
            return true;
        }
        return false;
    }
}
