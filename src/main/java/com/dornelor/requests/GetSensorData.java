/*
 * Requests recent sensor readings for one unit and delivers the raw server response to the request
 * listener. getSensorDataForUnit builds a JSON body with formPostBodyForSensorDataAPI and posts it
 * through HttpConnector, which calls onResponse here when done. mRequesting and the activity
 * status gate new calls, so only one request runs at a time. A successful parse passes the
 * unparsed response text on, leaving the caller to read it, while an unauthorized failure sends
 * the app to login instead.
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

import org.json.JSONException;
import org.json.JSONObject;

public class GetSensorData extends BaseRequest implements HttpConnector.HttpResponseListener {
    public static final String TAG = GetSensorData.class
            .getSimpleName();
    private boolean mRequesting;
    private HttpConnector mHttpConnector;
    private Context mContext;
    private ContentUnitModel mLogedInUserModel;

    private static final int REQ_CODE_SENSOR_DATA = 1;

    public GetSensorData(Context context) {
        this.mContext = context;
        mRequesting = false;

        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void getSensorDataForUnit(String unitID, String sensorTypeLabel, int unitSensorId,int dataCount,String typeOfActivity) {
        // Silently ignored when a request is pending, the activity is inactive, or unitID is null
        // or empty.
        if (!mRequesting && mActivityLive && unitID != null
                && unitID.length() >= 1) {
            mRequesting = true;
            String postBody = formPostBodyForSensorDataAPI(unitID,sensorTypeLabel,unitSensorId,dataCount,typeOfActivity);
            mHttpConnector.setDialog(DialogUtil
                    .createProgressDialogDefaultWithMessage(mContext,
                            mMsgResId));
            mHttpConnector.executeAsync("/v5api/punits/getSensorData",
                    REQ_CODE_SENSOR_DATA, "post", false, postBody, null,
                    HttpConnector.UrlType.SERVICE);
        }

    }

    /**
     * Builds a body such as {"unitId":"u1","sensorType":"temp","dataCount":10}; a JSONException
     * leaves the returned body empty.
     */
    public String formPostBodyForSensorDataAPI(String unitID,String unitSensorType,int unitSensorID,int dataCount,String type)
    {

        String postBody = "";

            JSONObject jsObject = new JSONObject();

            try {
                jsObject.put("unitId", unitID);
                jsObject.put("sensorType", unitSensorType);
                jsObject.put("dataCount", dataCount);
                postBody = jsObject.toString();

            } catch (JSONException e) {
                Log.e("ERROR", e.getStackTrace().toString());
            }

        return postBody;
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
            case REQ_CODE_SENSOR_DATA:
                // Reset before parsing so a failed or unauthorized response still allows the next
                // request.
                mRequesting = false;

                if (parse(response)) {
                    if (mRequestListener != null) {
                        try {
                            // The raw response string is passed on, not the parsed data object.
                            mRequestListener.onComplete(true, response, 0);


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                } else {
                    // Unauthorized responses restart at login and skip the listener.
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
        // Success needs both the base parse of the body and a success status in it.
        if (super.parse("login", response,mContext) && isSuccess()) {
            return true;
        }
        return false;
    }
}
