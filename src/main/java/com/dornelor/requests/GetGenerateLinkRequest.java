package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.model.DownloadLinkModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;
import com.dornelor.utility.JSONUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Requests a download link for a unit's records in a time range.
 */
public class GetGenerateLinkRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    private HttpConnector mHttpConnector;
    private boolean mRequesting;
    private Context mContext;
    private static final int REQ_CODE_GENERATE_LINK = 1;
    private ArrayList<DownloadLinkModel> mDownloadLinkList = new ArrayList<>();
    private DownloadLinkModel mUser;
    public static final String TAG = "GetGenerateLinkRequest";

    /**
     * Constructor method to initialize context and HttpConnector
     *
     * @param context
     */
    public GetGenerateLinkRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }


    /**
     * The body is built after mRequesting is set; an empty body is still sent if JSON building
     * returns null.
     */
    public void getGenerateLinkRequestServer(String unitId, String startTime, String endTime, String description) {
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            String params = getDownloadLinkJson(unitId, startTime, endTime, description);
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            mHttpConnector.executeAsync("/api/units/records/getDownloadLink", REQ_CODE_GENERATE_LINK, "post", false, params, null, HttpConnector.UrlType.SERVICE);
        } else {
            // A call made while busy or while the activity is not live is only logged.
            Log.v(TAG, "You Already Login....");
        }
    }


    /**
     * This method is used for handle loader
     *
     * @param loader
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

    private String getDownloadLinkJson(String unitId, String startTime, String endTime, String description) {
        JSONObject json = JSONUtil.getJSONObject("unitId", unitId, "startTime", startTime,
                "endTime", endTime, "description", description);
        // Empty string when JSONUtil cannot build the object, so the post goes out with no fields.
        return json == null ? "" : json.toString();
    }


    /**
     * This method has handled callback response of the download link request
     *
     * @param requestCode
     * @param responseCode
     * @param response     response object
     */
    @Override
    public void onResponse(int requestCode, int responseCode, String response) {
        if (requestCode == REQ_CODE_GENERATE_LINK) {
            // Cleared first so a new link request can start whatever the parse result.
            mRequesting = false;
            if (parse(response)) {
                // If request is succesfully execute inside this method
                Log.v(TAG, "onResponse ");
                if (mRequestListener != null) {
                    mRequestListener.onComplete(true,
                            mDownloadLinkList,
                            mErrorCode);
                }
            } else {
                // If request is not succesfully execute inside this method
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


    /**
     * This method is used for parsing the list of download links
     */
    @Override
    protected boolean parse(String response) {

        if (super.parse("/api/login", response, mContext) && isSuccess()) {

            // Here we parse the response of success
            mDownloadLinkList = DownloadLinkModel.getList(getmApiDataArray());
            return true;
        }

        return false;
    }

}
