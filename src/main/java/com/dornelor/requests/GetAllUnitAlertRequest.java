package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.model.AlertFilterModel;
import com.selsatia.model.User;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to fetch alerts and events of a unit.
 */

public class GetAllUnitAlertRequest extends BaseRequest implements HttpConnector.HttpResponseListener  {
    private HttpConnector mHttpConnector;
    private boolean mRequesting;
    private Context mContext;
    private static final int REQ_CODE_ALERTS = 1;
    public static final String TAG = "GetAllUnitAlertRequest";
    private boolean mRunInBg = false;
    private List<ALertUnitModel> mALertUnitModel;
    /**
     * Formats request times as "yyyyMMdd HHmmss" in GMT, for example 20240105 093000; the zone is
     * set in the constructor.
     */
    SimpleDateFormat UTCDateFormatter = new SimpleDateFormat("yyyyMMdd HHmmss");
    /**
     * Constructor method to initialize context and HttpConnector
     * @param context
     */
    public GetAllUnitAlertRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
        // Without this the formatter would use the device zone and the server would receive local
        // times.
        UTCDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Method to make GetAlertRecords to API
     */
    public void getAlertsFromServer(String unitId, int startIndex, int alertRecordCount) {
        // Only one call runs at a time per instance; mRequesting is cleared in onResponse, so a
        // second call before the reply is dropped silently.
        if (!mRequesting && mActivityLive) {
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // Path is built by concatenation, so unitId goes in unescaped; with startIndex 20 and
            // alertRecordCount 10 the path ends in /GetAlertRecords/20/10.
            mHttpConnector.executeAsync("/api/units/" + unitId + "/GetAlertRecords/" + startIndex + "/" + alertRecordCount, REQ_CODE_ALERTS, "get", mRunInBg, "", null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * Method to make getEvents call to API
     */
    public void getAlertEventsFromGetEventsAPI(String unitId, List<String> eventTypes, String attrType, String eventId, Integer eventCount) {
        if (!mRequesting && mActivityLive) {
            // Build request body from the given parameters
            String params = formPostBodyForEventsAPI(unitId, eventTypes, attrType, eventId, eventCount);
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            mHttpConnector.executeAsync("/v5api/punits/getEvents", REQ_CODE_ALERTS, "post", mRunInBg, params, null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * Make an event API request with the filter model object
     * @param filterModel Filter model object
     */
    public void getAlertEventsFromAlertFilter(AlertFilterModel filterModel) {
        if (!mRequesting && mActivityLive) {
            // Get data from filter
            String params = getJSONPostBodyString(filterModel);
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            mHttpConnector.executeAsync("/v5api/punits/getEvents", REQ_CODE_ALERTS, "post", mRunInBg, params, null, HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * Take a filter model object and converts it to JSON string to be sent to the API
     * @param filterModel Filter model object to be converted into JSON string
     * @return JSON string of filter model
     */
    public String getJSONPostBodyString (AlertFilterModel filterModel) {
        // An empty string is returned if building the JSON throws, and that empty body is still
        // posted.
        String paramsString = "";
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("unitId", filterModel.getUnitId());
            // Event types are always sent, unlike formPostBodyForEventsAPI, which omits an empty
            // or null list.
            jsonBody.put("eventType", new JSONArray(filterModel.getEventTypes()));
            jsonBody.put("attrType", filterModel.getAttrType());
            jsonBody.put("eventCount", filterModel.getEventCount());

            // Only one of timeBefore or timeAfter is sent; any type other than BEFORE is treated
            // as after.
            if (filterModel.isTimeFilterSetByUser()) {
                // Check the time filter applied by user for before or after
                // as per which the time param needs to be set
                if (filterModel.getTimeFilterType() == AlertFilterModel.AlertTimeFilterType.BEFORE) {
                    jsonBody.put("timeBefore", UTCDateFormatter.format(filterModel.getEventTime()));
                }
                else {
                    jsonBody.put("timeAfter", UTCDateFormatter.format(filterModel.getEventTime()));
                }
            }
            paramsString = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramsString;
    }

    /**
     * Builds the getEvents body, leaving out optional keys that are null, empty or not positive,
     * so eventCount 0 is not sent at all.
     */
    public String formPostBodyForEventsAPI (String unitId,
                                                   List<String> eventType,
                                                   String attrType,
                                                   String eventId,
                                                   Integer eventCount) {
        String params = "";

        try {
            JSONObject json = new JSONObject();
            json.put("unitId", unitId);
            // Under org.json a null attrType removes the key, so it is absent rather than null.
            json.put("attrType", attrType);

            if (eventType != null && eventType.size() > 0) {
                json.put("eventType", new JSONArray(eventType));
            }

            if (eventId != null && eventId.length() > 0) {
                json.put("eventId", eventId);
            }

            if (eventCount != null && eventCount > 0) {
                json.put("eventCount", eventCount.intValue());
            }

            params = json.toString();
        } catch (JSONException e) {
            Log.e("ERROR", e.getStackTrace().toString());
        }

        return params;

    }

    /**
     * This method is used for handle loader
     * @param loader
     */
    public void setLoader(View loader) {
        mHttpConnector.setLoader(loader);
        // A null loader switches the request to background mode, which is passed to executeAsync
        // on the next call.
        mRunInBg = loader == null;
    }

    @Override
    public void onCancel(boolean isBackPressed) {

    }

    @Override
    public void onProgressChange(int percentage) {

    }

    /**
     * This method has handled callback response of GetAlertRequest
     *
     * @param requestCode
     * @param responseCode
     * @param response     response object
     */
    @Override
    public void onResponse(int requestCode, int responseCode, String response) {
        if (requestCode == REQ_CODE_ALERTS) {
            // The busy flag is cleared before parsing so a new request can start even if handling
            // below fails.
            mRequesting = false;
            if (parse(response)) {
                if (mRequestListener != null) {
                    try {
                        Log.v(TAG, "onResponse "+response);
                        JSONObject jSonObject = new JSONObject(response);
                        JSONObject apiData = jSonObject.optJSONObject("apiData");
                        String ver = User.getServerAPIVersion(mContext);
                        // The response shape depends on the stored server API version: v5api
                        // returns apiData as an array, otherwise apiData is an object holding
                        // alertObjList and alertObjCount.
                        if("v5api".equals(ver)){
                            mALertUnitModel = ALertUnitModel.getListFromEventsAPIResponse(jSonObject.optJSONArray("apiData"));
                            mRequestListener.onComplete(true,
                                    mALertUnitModel,
                                    mALertUnitModel.size());
                        }
                        else {
                            mALertUnitModel = ALertUnitModel.getList(apiData.optJSONArray("alertObjList"));
                            mRequestListener.onComplete(true,
                                    mALertUnitModel,
                                    apiData.optInt("alertObjCount", 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // If user is not logged in then redirect them to login screen
                if (mErrorCode == UNAUTHORIZED && mContext != null) {
                    BaseActivity.finishAllAndStartLogin(mContext);
                    return;
                }
                if (mRequestListener != null) {
                    // Failures always report a count of 0 and the server message.
                    mRequestListener.onComplete(false, getMessage(), 0);
                }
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
        // Success needs both a valid base parse and the success flag from the response.
        return super.parse("login", response, mContext) && isSuccess();
    }
}
