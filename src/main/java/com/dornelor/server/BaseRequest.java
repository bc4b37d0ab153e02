/*
 * Parses a server JSON reply into state that callers read afterwards: the raw object, an apiStatus
 * block giving response code, error code and message, and an apiData payload held either as an
 * object or as an array. A parse call must come before isSuccess, getMessage or the data getters,
 * which otherwise return their defaults or null. The session key is static and shared by every
 * request.
 */
package com.dornelor.server;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selsatia.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    protected RequestListener mRequestListener;

    /**
     * Compared as text with responseStatus, so only the exact text 4201 counts as unauthorized.
     */
    public static final int UNAUTHORIZED = 4201;

    public interface RequestListener<T> {
        void onComplete(boolean success, T object, int requestType);
    }

    public interface GetREsponseCodeListener {
        void responseCode(int responseCode);
    }

    /**
     * getMessage returns this when no parse reaches an apiStatus message, for example after an
     * empty reply or an unauthorized one.
     */
    private String mMessage = "Can not connect to server!";
    public String mResponseCode = "0";
    public int mErrorCode = 0;
    private JSONObject mApiDataJSONObject;
    private JSONObject mRespJSONObject = null;
    private JSONArray mApiDataArray = null;
    protected int mMsgResId = R.string.Please_wait;
    protected boolean mActivityLive = true;

    /**
     * Returns true once the reply is a JSON object, whether or not it holds apiStatus. Returns
     * false for null, empty or non-object text, and for any exception while reading it. The
     * context is used only to broadcast the unauthorized notice.
     */
    public boolean parse(String url, String resp, Context con) {
        try {
            // Null or empty text skips this check and falls through to the final return false.
            if (resp != null && resp.length() > 0) {
                // Validates that the response is a JSON object
                new JSONObject(resp);
            }
        } catch (JSONException e) {
            Log.e("MIS", "" + resp);
            e.printStackTrace();
            return false;
        }
        if (!TextUtils.isEmpty(resp)) {
            try {
                mRespJSONObject = new JSONObject(resp);
                if (mRespJSONObject != null) {
                    final JSONObject jsonApiObject = mRespJSONObject
                            .optJSONObject("apiStatus");
                    if (jsonApiObject != null) {
                        mResponseCode = jsonApiObject.optString("responseStatus",
                                "Response code not found");
                        // An unauthorized code outside the login URL broadcasts a notice instead
                        // of reading errorCode and message, so those keep their earlier values. A
                        // null url throws here, is caught below and gives false.
                        if (mResponseCode.equalsIgnoreCase(UNAUTHORIZED + "") && !url.contains("/api/login")) {
                            Intent intent = new Intent();
                            intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
                            con.sendBroadcast(intent);
                        } else {
                            mErrorCode = jsonApiObject.optInt("errorCode", 0);
                            mMessage = jsonApiObject.optString("message",
                                    "Message not found");
                        }
                    }
                    // Both lookups use the same key, and each opt call returns null for a
                    // mismatched type. So at most one of the two fields is non-null, and both are
                    // null when apiData is missing.
                    mApiDataJSONObject = mRespJSONObject
                            .optJSONObject("apiData");
                    mApiDataArray = mRespJSONObject.optJSONArray("apiData");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same steps as the overload above, except that no context is taken and the unauthorized
     * branch only builds an intent.
     */
    public boolean parse(String url, String resp) {

        try {
            if (resp != null && resp.length() > 0) {
                // Validates that the response is a JSON object
                new JSONObject(resp);
            }
        } catch (JSONException e) {
            Log.e("MIS", "" + resp);
            e.printStackTrace();
            return false;
        }
        if (!TextUtils.isEmpty(resp)) {
            try {
                mRespJSONObject = new JSONObject(resp);
                if (mRespJSONObject != null) {
                    final JSONObject jsonApiObject = mRespJSONObject
                            .optJSONObject("apiStatus");
                    if (jsonApiObject != null) {
                        mResponseCode = jsonApiObject.optString("responseStatus",
                                "Response code not found");
                        if (mResponseCode.equalsIgnoreCase(UNAUTHORIZED + "") && !url.contains("/api/login")) {
                            Intent intent = new Intent();
                            intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
                        } else {
                            mErrorCode = jsonApiObject.optInt("errorCode", 0);
                            mMessage = jsonApiObject.optString("message",
                                    "Message not found");
                        }
                    }
                    mApiDataJSONObject = mRespJSONObject
                            .optJSONObject("apiData");
                    mApiDataArray = mRespJSONObject.optJSONArray("apiData");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    protected JSONObject getDataObject() {
        return mRespJSONObject;
    }

    protected JSONObject getAPIDataObject() {
        return mApiDataJSONObject;
    }

    public JSONArray getmApiDataArray() {
        return mApiDataArray;
    }

    /**
     * True only for responseStatus "status_ok" in any letter case; the defaults "0" and "Response
     * code not found" both give false.
     */
    public boolean isSuccess() {
        return "status_ok".equalsIgnoreCase(mResponseCode);
    }

    public String getResponseCode() {
        return mResponseCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setRequestListener(RequestListener requestListener) {
        mRequestListener = requestListener;
    }

    public void setLoadingMsg(int resId) {
        mMsgResId = resId;
    }

    /**
     * Static, so one value is seen by every request instance.
     */
    private static String sLoginSessionKey;

    public static void setLoginSessionKey(String loginSessionKey) {
        sLoginSessionKey = loginSessionKey;
    }

    public static String getLoginSessionKey() {
        return sLoginSessionKey;
    }

    protected abstract boolean parse(String json);

    public abstract void setActivityStatus(boolean isLive);

}
