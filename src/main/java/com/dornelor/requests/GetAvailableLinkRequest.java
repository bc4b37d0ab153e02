package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.model.DownloadLinkModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

import java.util.ArrayList;

/**
 * Fetches the local download history of records.
 */
public class GetAvailableLinkRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    private HttpConnector mHttpConnector;
    private boolean mRequesting;
    private Context mContext;
    private static final int REQ_CODE_AVAILABLE_LINKS = 1;
    private ArrayList<DownloadLinkModel> mDownloadLinkList = new ArrayList<>();
    private DownloadLinkModel mUser;
    /**
     * The tag is taken from GetGenerateLinkRequest, so log lines from both classes share one tag.
     */
    public static final String TAG = GetGenerateLinkRequest.class.getSimpleName();

    /**
     * Constructor method to initialize context and HttpConnector
     *
     * @param context
     */
    public GetAvailableLinkRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }


    public void getAvailableLinkRequestServer() {
        // Repeat calls while a request is pending are only logged, not queued.
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // Always runs with the progress dialog, since background mode is fixed to false here.
            mHttpConnector.executeAsync("/api/units/records/getLocalDownloadHistory/", REQ_CODE_AVAILABLE_LINKS, "get", false, null, null, HttpConnector.UrlType.SERVICE);
        } else {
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


    /**
     * This method has handled callback response of the download history request
     *
     * @param requestCode
     * @param responseCode
     * @param response     response object
     */
    @Override
    public void onResponse(int requestCode, int responseCode, String response) {
        if (requestCode == REQ_CODE_AVAILABLE_LINKS) {
            // Cleared before parsing so a failed parse does not leave the instance stuck as busy.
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

        // The list is replaced only on success; after a failure the previous list is kept.
        if (super.parse("/api/login", response, mContext) && isSuccess()) {

            // Here we parse the response of success
            mDownloadLinkList = DownloadLinkModel.getList(getmApiDataArray());
            return true;
        }

        return false;
    }

}
