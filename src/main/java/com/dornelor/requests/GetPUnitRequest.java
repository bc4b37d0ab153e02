/*
 * Fetches the list of connected punits with a POST to the getPunits endpoint, turns the "apiData"
 * array of the reply into ContentUnitModel objects and hands them to mRequestListener. A call is
 * sent only while no earlier call is pending and the activity is marked live through
 * setActivityStatus. An unauthorized reply sends the user back to login instead of calling the
 * listener.
 */
package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

import java.util.ArrayList;

/**
 * This class is used to fetch the list of punits.
 */

public class GetPUnitRequest extends BaseRequest implements HttpConnector.HttpResponseListener{

    private HttpConnector mHttpConnector;
    /**
     * Set when a call is sent and cleared in onResponse; while it is set, further calls to
     * getConnectedUnitsInServer are dropped without any callback.
     */
    private boolean mRequesting;
    private Context mContext;
    private static final int REQ_CODE_PUNITS = 1;
    private ArrayList<ContentUnitModel> mContentUnitModels;
    public static final String TAG = "GetPUnitRequest";
    /**
     * Passed to executeAsync as the background flag; it is true only after setLoader(null).
     */
    private boolean mRunInBg = false;

    /**
     * Constructor method to initialize context and HttpConnector
     * @param context
     */
    public GetPUnitRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    /**
     * Method to make getPunits call to API
     *
     */
    public void getConnectedUnitsInServer() {
        // If either check fails, nothing is sent and the listener is never told.
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // The POST body is an empty string.
            mHttpConnector.executeAsync("/v5api/punits/getPunits", REQ_CODE_PUNITS, "post", mRunInBg,"", null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * This method is used for handle loader
     * @param loader
     */
    public void setLoader(View loader) {
        mHttpConnector.setLoader(loader);
        // A null loader switches later calls to background mode, and any non-null view switches it
        // back off.
        mRunInBg = loader == null;
    }

    @Override
    public void onCancel(boolean isBackPressed) {

    }

    @Override
    public void onProgressChange(int percentage) {

    }

    /**
     * This method has handled callback response of GetPUnitRequest
     *
     * @param requestCode
     * @param responseCode
     * @param response     response object
     */
    @Override
    public void onResponse(int requestCode, int responseCode, String response) {
        if (requestCode == REQ_CODE_PUNITS) {
            try {
                // Cleared before parsing so that a failed or throwing parse still allows a new
                // call.
                mRequesting = false;
                if (parse(response)) {
                    if (mRequestListener != null) {
                        try {
                            // On success the count argument is always 0, not the list size.
                            mRequestListener.onComplete(true,
                                    mContentUnitModels,
                                    0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // If user is not logged in then redirect them to login screen
                    if (mErrorCode == UNAUTHORIZED && mContext != null) {
                        // Returns without calling the listener, so callers get no failure callback
                        // for an unauthorized reply.
                        BaseActivity.finishAllAndStartLogin(mContext);
                        return;
                    }
                    if (mRequestListener != null) {
                        mRequestListener.onComplete(false, getMessage(), 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is used for update activity status
     *
     * @param status
     */
    @Override
    public void setActivityStatus(boolean status) {
        mActivityLive = status;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    protected boolean parse(String response) {
        try {

            Log.e("MIS", "getAllConnectedUnits" + response);

            // A null response fails here; on failure mContentUnitModels keeps whatever list an
            // earlier call left in it.
            if (response != null && super.parse("getAllConnectedUnits", response, mContext) && isSuccess()) {
                mContentUnitModels = ContentUnitModel.getPUnitList(getDataObject().optJSONArray("apiData"));

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A parse exception becomes a plain failure, which onResponse reports with
            // getMessage().
            return false;
        }

        return false;
    }
}
