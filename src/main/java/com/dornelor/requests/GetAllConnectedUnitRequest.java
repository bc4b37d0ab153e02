/*
 * Fetches the units connected to the account and hands them to the request listener as
 * ContentUnitModel objects. getConnectedUnitsInServer sends one guarded asynchronous GET. parse
 * both checks the answer and fills mContentUnitModels from the apiData array, and onResponse then
 * passes that field on. setLoader sets the background flag used by the next request, so it has to
 * be called before getConnectedUnitsInServer.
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

public class GetAllConnectedUnitRequest extends BaseRequest implements HttpConnector.HttpResponseListener
{

    private static final int REQ_CODE_CONNECTED_UNITS = 1;
    private boolean mRequesting;
    /**
     * Passed as executeAsync's fourth argument; it stays false until setLoader(null) turns it on.
     */
    private boolean mRunInBg = false;
    private Context mContext;
    private HttpConnector mHttpConnector;
    /**
     * Filled by parse on a successful answer and handed out by onResponse right after; it keeps
     * the last good list between requests.
     */
    private ArrayList<ContentUnitModel> mContentUnitModels;
    public static final String TAG = GetAllConnectedUnitRequest.class.getSimpleName();

    public GetAllConnectedUnitRequest(Context context)
    {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void getConnectedUnitsInServer()
    {
        if (!mRequesting && mActivityLive)
        {
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            mHttpConnector.executeAsync("/api/units/getAllConnectedUnits", REQ_CODE_CONNECTED_UNITS, "get", mRunInBg, "", null, HttpConnector.UrlType.SERVICE);
        }
    }

    public void setLoader(View view)
    {
        mHttpConnector.setLoader(view);
        // A null view turns the flag on for later requests, and any non-null view turns it off.
        mRunInBg = view == null;
    }

    @Override
    public void onProgressChange(int changedValue) {
    }

    @Override
    public void onCancel(boolean isUserCancelled) {
    }

    @Override
    public void onResponse(int responseID, int errorCode, String response) {
        if (responseID == REQ_CODE_CONNECTED_UNITS) {
            try {
                // Cleared before parsing, so a failed answer still lets the next request go out.
                mRequesting = false;
                if (parse(response)) {
                    if (mRequestListener != null) {
                        try {
                            // Relies on parse having just set mContentUnitModels for this same
                            // response.
                            mRequestListener.onComplete(true, mContentUnitModels, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (mErrorCode == UNAUTHORIZED && mContext != null) {
                        BaseActivity.finishAllAndStartLogin(mContext);
                    } else {
                        if (mRequestListener != null)
                            mRequestListener.onComplete(false, getMessage(), 0);
                    }
                }
            } catch (Exception e) {
                // This outer catch also covers exceptions thrown by the listener on the failure
                // path.
                e.printStackTrace();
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
        try {
            Log.e("MIS", "getAllConnectedUnits" + response);
            // A null response, a rejection by the base parse or an unsuccessful status returns
            // false without touching the cached list.
            if (response == null || !super.parse("getAllConnectedUnits", response, mContext) || !isSuccess())
                return false;
            else {
                // Here apiData is read as an array of units, not as an object.
                mContentUnitModels = ContentUnitModel
                        .getList(getDataObject().optJSONArray("apiData"));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the list counts as failure, so onResponse takes the
            // error branch.
            return false;
        }

    }
}
