package com.dornelor.requests;

import android.content.Context;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;
import com.dornelor.utility.JSONUtil;

import org.json.JSONObject;

/**
 * Class will call api to get replay HLS stream URL
 * Call getReplayUrlServer method to initiate call
 * use setRequestListener to set callback to get response.
 *
 */
public class GetHLSReplayURLRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    public static final String TAG = "GetHLSReplayURLRequest";
    private static final int REQ_CODE_HLS_REPLAY = 1;
    private HttpConnector mHttpConnector;
    private String mHlsReplayUrl;
    private boolean mRequesting;
    private Context mContext;
    private int mHlsSegmentCount;

    /**
     * Constructor method to initialize context and HttpConnector
     *
     * @param context Context Object
     */
    public GetHLSReplayURLRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    /**
     * Method will call api to get replay HLS stream URL
     * Use setRequestListener to get response of api
     *
     * @param unitId
     * @param ltime
     * @param irtime
     */
    public void getReplayUrlServer(String unitId, String ltime, String irtime) {
        // One pending request per instance; extra calls are ignored without a log line.
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            String params = getJson(unitId, ltime, irtime);
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // The path ends with a slash, unlike the live stream path, which appends the unit id.
            mHttpConnector.executeAsync("/api/media/getHlsReplayStreamUrls/", REQ_CODE_HLS_REPLAY, "post", false, params, null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * preparing post a params for api request
     *
     * @param unitId
     * @param ltime
     * @param irtime
     * @return
     */
    private String getJson(String unitId, String ltime, String irtime) {
        // ltime is sent as startTime and irtime as endTime.
        JSONObject json = JSONUtil.getJSONObject("unitId", unitId, "startTime", ltime, "endTime", irtime);
        return json == null ? "" : json.toString();
    }

    /**
     * Set a loader for UI feedback. This loader will be shown and hidden depending on network communication.
     *
     * @param loader A view to display while server call is in progress.
     */
    public void setLoader(View loader) {
        mHttpConnector.setLoader(loader);
    }

    @Override
    public void onCancel(boolean isBackPressed) {

    }

    @Override
    public void onProgressChange(int percentage) {

    }

    /**
     * Callback for HTTP Connector
     *
     * @param requestCode Request code will be callback code for request
     * @param responseCode HTTP response code e.g 200, 401 etc
     * @param response processed server response
     */
    @Override
    public void onResponse(int requestCode, int responseCode, String response) {
        if (requestCode == REQ_CODE_HLS_REPLAY) {
            // The busy flag is cleared before parsing so a new request can be made after any
            // reply.
            mRequesting = false;
            if (parse(response)) {
                if (mRequestListener != null) {
                    try {
                        mRequestListener.onComplete(true,
                                mHlsReplayUrl,
                                mHlsSegmentCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // If user is not logged in then redirect them to login screen
                if (mErrorCode == UNAUTHORIZED && mContext != null) {
                    // 4201 sends the user to login and skips the listener.
                    BaseActivity.finishAllAndStartLogin(mContext);
                    return;
                }

                if (mRequestListener != null) {
                    mRequestListener.onComplete(false, getMessage(), mErrorCode);
                }
            }
        }
    }

    @Override
    public void setActivityStatus(boolean status) {
        mActivityLive = status;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    protected boolean parse(String response) {
        if (super.parse("getHlsReplayStreamUrls", response, mContext) && isSuccess()) {
            JSONObject jsonObject = getAPIDataObject();
            if (jsonObject != null) {
                // The server returns a relative path; it is prefixed with Config.SERVICE_URL, so a
                // missing field yields the base URL alone.
                mHlsReplayUrl = Config.SERVICE_URL + jsonObject.optString("hlsReplayUrl", "");
                // Defaults to 1 segment when the field is absent.
                mHlsSegmentCount = jsonObject.optInt("hlsSegmentCount", 1);
            }

            // Success is reported even when apiData is absent and no fields were set.
            return true;
        }

        return false;
    }

    /**
     * Request hls segment count. Specify the number of segments used to make the final video URL.
     *
     * @return Segment count will be used to calculate the final video URL
     */
    public int getHlsSegmentCount() {
        // Only valid after a successful response; before that it is 0.
        return this.mHlsSegmentCount;
    }
}
