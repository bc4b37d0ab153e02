package com.dornelor.requests;

import android.content.Context;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

/**
 * Class will call api to get HLS stream URL
 * Call getHlsLiveStreamUrl method to initiate call
 * use setRequestListener to set callback to get response.
 *
 */
public class GetHLSLiveStreamURLRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    public static final String TAG = "GetHLSLiveStreamURLRequest";
    /**
     * onResponse ignores answers carrying any other request code.
     */
    private static final int REQ_CODE_HLS_LIVE = 1;
    private HttpConnector mHttpConnector;
    private boolean mRequesting;
    private Context mContext;
    /**
     * Not read anywhere in this class.
     */
    private ContentUnitModel mLogedInUserModel;

    /**
     * Constructor method to initialize context and HttpConnector
     * @param context Context Object
     */
    public GetHLSLiveStreamURLRequest(Context context) {
        mContext = context;
        mRequesting = false;
        // The connector reports every answer back to this object's onResponse.
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    /**
     * Method to make HLS stream URL api call with unit_id
     * parse response to handle success, failure
     */
    public void getHlsLiveStreamUrl(String unitId) {
        // Only one request per instance at a time; later calls are dropped until onResponse clears
        // the flag.
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            // The dialog shows only if no loader was set, since HttpConnector shows the loader
            // instead.
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // unitId is appended to the path unescaped.
            mHttpConnector.executeAsync("/api/media/getHlsLiveStreamUrl/" + unitId, REQ_CODE_HLS_LIVE, "get", false, "", null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * Set a loader for UI feedback. This loader will be shown and hidden depending on network communication.
     *
     * @param loader A view to display while server call is in progress.
     */
    public void setLoader(View loader) {
        // A loader set here is shown in place of the progress dialog for every later call.
        mHttpConnector.setLoader(loader);
    }

    /**
     * Cancellation and progress are not passed on to the request listener.
     */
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
        if (requestCode == REQ_CODE_HLS_LIVE) {
            // Clearing the flag first allows retrying after any response.
            mRequesting = false;
            if (parse(response)) {
                if (mRequestListener != null) {
                    try {
                        // A relative path is prefixed with the service base URL; a missing apiData
                        // object throws, which is caught below and the listener is not called.
                        String hlsUrl = Config.SERVICE_URL
                                + getDataObject().optJSONObject("apiData").optString("hlsLiveUrl", "");
                        // The listener gets the full URL with a 0 code; the failure branch below
                        // hands it the server message instead.
                        mRequestListener.onComplete(true,
                                hlsUrl,
                                0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // If user is not logged in then redirect them to login screen
                if (mErrorCode == UNAUTHORIZED && mContext != null) {
                    // 4201 means the session is gone: all activities close and login opens, with
                    // no listener callback.
                    BaseActivity.finishAllAndStartLogin(mContext);
                    return;
                }
                if (mRequestListener != null) {
                    mRequestListener.onComplete(false, getMessage(), 0);
                }
            }
        }
    }

    @Override
    public void setActivityStatus(boolean status) {
        // While false, getHlsLiveStreamUrl starts no call and the connector withholds answers, so
        // onResponse is not reached.
        mActivityLive = status;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    protected boolean parse(String response) {
        // Success requires both the base parse and the response success flag; no data is stored
        // here.
        return super.parse("login", response, mContext) && isSuccess();
    }
}
