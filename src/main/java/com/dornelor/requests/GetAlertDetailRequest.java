/*
 * Requests alert or event data for a unit from one of two server APIs, chosen by the user's stored
 * server API version. getAlertDetailRequestServer first fills in the service address and cookie
 * globals when needed, then either POSTs a JSON body to the v5api getEvents endpoint or GETs the
 * legacy getAlert path. getAlertEventsFromAlertFilter POSTs a body built from a filter model.
 * Every path uses one request code, so onResponse treats each answer the same way; the busy and
 * activity-live flags gate only the two guarded entry points.
 */
package com.dornelor.requests;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selsatia.base.BaseActivity;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.model.AlertFilterModel;
import com.selsatia.model.User;
import com.selsatia.selsaTiaPreferences;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.server.HttpConnector;
import com.dornelor.utility.DialogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads alert details or filtered event lists and hands the raw JSON response (v5api) or the
 * alert list (legacy) to the listener.
 */
public class GetAlertDetailRequest extends BaseRequest implements HttpConnector.HttpResponseListener {

    private static final int REQ_CODE_ALERT_DETAIL = 1;
    /**
     * Set by the two guarded entry points and cleared in onResponse; the public API helpers below
     * never touch it.
     */
    private boolean mRequesting;
    private Context mContext;
    private HttpConnector mHttpConnector;
    public static final String TAG = GetGenerateLinkRequest.class.getSimpleName();
    private List<ALertUnitModel> mALertUnitModel;

    public GetAlertDetailRequest(Context context) {
        mContext = context;
        mRequesting = false;
        mHttpConnector = new HttpConnector(context);
        mHttpConnector.setHttpResponseListener(this);
    }

    public void getAlertDetailRequestServer(String unitID, String alertAttr) {

        if (!mRequesting && mActivityLive) {
            // Config fields are shared globals; the address is read from preferences only when
            // nothing has set it yet.
            if (Config.SERVICE_URL == null) {
                selsaTiaPreferences selsatiaPreferences = new selsaTiaPreferences(mContext);
                Config.SERVICE_URL = selsatiaPreferences.getserverAddress();
            }
            // With a saved user, the stored cookie values are copied into Config before the call;
            // otherwise Config keeps whatever it held.
            if (!User.isEmpty(mContext)) {
                Config.COOKIES = User.getCookie(mContext);
                Config.setCookieHeader = User.getSetCookieHeader(mContext);
            }
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            // v5api servers get a POST with this alert as eventId, attrType "full", a count of 500
            // and no event-type filter; any other version uses the legacy GET.
            if ("v5api".equals(User.getServerAPIVersion(mContext))) {
                getAlertDetailsFromGetEventsAPI(unitID, null, alertAttr, "full", 500);
            } else {
                getAlertDetailsFromGetAlertAPI(unitID, alertAttr);
            }
        } else {
            // Reached when busy or not live; nothing is sent, and the listener is not called.
            Log.v(TAG, "You Already Login....");
        }
    }

    @Deprecated
    public void getAlertDetailsFromGetAlertAPI(String unitID, String alertAttr) {

        // Unit "7" and attr "a9" give /api/units/getAlert/7/a9.
        String url = "/api/units/getAlert/" + unitID + "/" + alertAttr;

        // Sets neither mRequesting nor a dialog itself; getAlertDetailRequestServer does both
        // before calling it.
        mHttpConnector.executeAsync(url, REQ_CODE_ALERT_DETAIL, "get", false, null, null, HttpConnector.UrlType.SERVICE);

    }

    /**
     * Does not check or set mRequesting, so callers outside getAlertDetailRequestServer can run
     * it concurrently.
     */
    public void getAlertDetailsFromGetEventsAPI(String unitID, List<String> filterByEventType, String eventId, String attrType, int eventCount) {
        // formPostBodyForEventsAPI takes attrType before eventId, so the two are passed in the
        // callee's order, the reverse of this method's parameters.
        String param = formPostBodyForEventsAPI(unitID, filterByEventType, attrType, eventId, eventCount);
        mHttpConnector.executeAsync("/v5api/punits/getEvents", REQ_CODE_ALERT_DETAIL, "post", false, param, null, HttpConnector.UrlType.SERVICE);
    }

    public void getAlertEventsFromAlertFilter(AlertFilterModel alertFilter) {

        // Unlike getAlertDetailRequestServer, this path does not refresh Config.SERVICE_URL or the
        // cookies first.
        if (!mRequesting && mActivityLive) {
            String param = getJSONPostBodyString(alertFilter);
            mRequesting = true;
            mHttpConnector.setDialog(DialogUtil.createProgressDialogDefaultWithMessage(mContext, mMsgResId));
            mHttpConnector.executeAsync("/v5api/punits/getEvents", REQ_CODE_ALERT_DETAIL, "post", false, param, null,
                    HttpConnector.UrlType.SERVICE);
        }
    }

    /**
     * Always writes unitId, eventType, attrType and eventCount, and adds a time bound only when
     * the user set one. On a JSONException it returns an empty string, which
     * getAlertEventsFromAlertFilter still sends as the body.
     */
    public String getJSONPostBodyString(AlertFilterModel alertFilter) {
        String retStr = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("unitId", alertFilter.getUnitId());
            JSONArray jarr = new JSONArray(alertFilter.getEventTypes());
            jobj.put("eventType", jarr);
            jobj.put("attrType", alertFilter.getAttrType());
            jobj.put("eventCount", alertFilter.getEventCount());

            if (alertFilter.isTimeFilterSetByUser()) {
                // BEFORE writes the event time as timeBefore; any other type writes it as
                // timeAfter, never both.
                if (alertFilter.getTimeFilterType() == AlertFilterModel.AlertTimeFilterType.BEFORE)
                    jobj.put("timeBefore", alertFilter.getEventTime());
                else
                    jobj.put("timeAfter", alertFilter.getEventTime());
            }
            retStr = jobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /**
     * Adds only what is given: eventType when the list is non-empty, eventId when non-empty,
     * eventCount when not null. For example, unit "7", no types, attrType "full", eventId "a9" and
     * count 500 yield unitId, attrType, eventId and eventCount, with no eventType key.
     */
    public String formPostBodyForEventsAPI(String unitId, List<String> eventTypes, String attrType, String eventId, Integer eventCount) {

        String param = "";
        JSONObject object = new JSONObject();
        try {
            object.put("unitId", unitId);
            object.put("attrType", attrType);
            if(eventTypes != null && eventTypes.size() > 0) {
                object.put("eventType", new JSONArray(eventTypes));
            }
            if(eventId != null && eventId.length() > 0) {
                object.put("eventId", eventId);
            }
            if(eventCount != null) {
                object.put("eventCount", eventCount.intValue());
            }

            param = object.toString();

        } catch (JSONException e) {
            // After a failure, the empty string set above is returned.
            Log.e("ERROR", e.getStackTrace().toString());
        }
        return param;

    }

    public void setLoader(View view) {
        mHttpConnector.setLoader(view);
    }

    @Override
    public void onProgressChange(int changedValue) {
    }

    @Override
    public void onCancel(boolean isUserCancelled) {
    }

    @Override
    public void onResponse(int responseID, int errorCode, String response) {
        if (responseID == REQ_CODE_ALERT_DETAIL) {
            // Cleared first, so a parse failure or a listener exception does not leave later
            // requests blocked.
            mRequesting = false;
            if (parse(response)) {
                Log.v(TAG, "onResponse ");
                if (mRequestListener != null) {
                    try {
                        Log.v(TAG, "onResponse " + response);
                        // The response is parsed again only to read the count; a malformed string
                        // throws into the catch below, and no callback is sent.
                        JSONObject obj = new JSONObject(response);
                        // The third callback argument is alertObjCount from the top-level
                        // response, 0 when absent. The legacy answer goes out as its alert list.
                        mRequestListener.onComplete(true, "v5api".equals(User.getServerAPIVersion(mContext)) ? response : ALertUnitModel.getList(getAPIDataObject().optJSONArray("alertObjList")), obj.optInt("alertObjCount", 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // 4201: the session is gone, so every screen closes and login opens.
                if (mErrorCode == UNAUTHORIZED && mContext != null) {
                    BaseActivity.finishAllAndStartLogin(mContext);
                    return;
                }
                if (mRequestListener != null) {
                    // Failures here pass mErrorCode as the third value rather than 0.
                    mRequestListener.onComplete(false, getMessage(), mErrorCode);
                }
            }
        }
    }

    @Override
    public void setActivityStatus(boolean status) {
        // Keeps the connector's live flag in step with this request's flag.
        mActivityLive = status;
        mHttpConnector.setActivityStatus(mActivityLive);
    }

    @Override
    protected boolean parse(String response) {
        // Passes "/api/login" to the base parse, where the other requests here pass "login";
        // success also needs isSuccess().
        return super.parse("/api/login", response, mContext) && isSuccess();
    }
}
