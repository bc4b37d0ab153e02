/*
 * Builds the request URL from Config.SERVICE_URL, runs the request in an AsyncTask and hands the
 * status and body to one listener on the main thread. Each call makes its own RequestTask, which
 * owns its connection, its progress view and the cookies it collects. The connector itself holds
 * only the listener, the views and the live flag, and the task reads these when it delivers. Any
 * Set-Cookie values in an answer replace Config's shared cookie fields in onPostExecute.
 */
package com.dornelor.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.dornelor.requests.HttpUrlConnectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one API call off the main thread and hands the answer back on the main thread.
 */
public class HttpConnector {

    private static final String TAG = "HttpConnector";
    /**
     * Used for both the connect timeout and the read timeout, so a stalled server can take up to
     * 30 s in each phase before the call fails as NETWORK_ERROR.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * errorCode given to onResponse when no answer came back.
     */
    public static final int NETWORK_ERROR = -1;

    private Context mContext;
    private HttpResponseListener mHttpResponseListener;
    private ProgressDialog mDialog;
    private View mLoader;
    /**
     * Read in onPostExecute, not when the call starts, so turning it off while a request is
     * running still drops that answer.
     */
    private boolean mActivityLive = true;

    public enum UrlType {
        SERVICE
    }

    public interface HttpResponseListener {
        void onProgressChange(int progress);

        /**
         * errorCode is the HTTP status of the answer, or NETWORK_ERROR with a null response.
         */
        void onResponse(int requestCode, int errorCode, String response);

        void onCancel(boolean isManually);
    }

    public HttpConnector(Context context) {
        mContext = context;
    }

    public void setHttpResponseListener(HttpResponseListener listener) {
        mHttpResponseListener = listener;
    }

    public void setDialog(ProgressDialog dialog) {
        mDialog = dialog;
    }

    public void setLoader(View loader) {
        mLoader = loader;
    }

    /**
     * While false, answers are not delivered to the listener.
     */
    public void setActivityStatus(boolean isLive) {
        mActivityLive = isLive;
    }

    /**
     * Calls Config.SERVICE_URL + path with the session cookies. The loader, or else the dialog,
     * shows while the call runs unless runInBg is set.
     */
    public void executeAsync(String path, int requestCode, String method, boolean runInBg,
                             String body, Map<String, String> headers, UrlType urlType) {
        // SERVICE is the only kind of URL.
        String url = Config.SERVICE_URL + path;
        Log.v(TAG, method + " " + url);
        // Upper-casing with Locale.US lets callers pass "post" and still reach the POST branch,
        // whatever the device language. With runInBg both views are passed as null, so nothing is
        // shown or hidden.
        new RequestTask(url, requestCode, method.toUpperCase(Locale.US), body, headers,
                runInBg ? null : mDialog, runInBg ? null : mLoader).execute();
    }

    private class RequestTask extends AsyncTask<Void, Void, String> {
        private String mUrl;
        private int mRequestCode;
        private String mMethod;
        private String mBody;
        private Map<String, String> mHeaders;
        private ProgressDialog mProgressDialog;
        private View mLoaderView;
        private HttpURLConnection mConnection;
        /**
         * Stays NETWORK_ERROR unless getResponseCode returns, so a null connection or an exception
         * before the status arrives is reported as -1.
         */
        private int mStatus = NETWORK_ERROR;
        /**
         * Filled on the worker thread and read only in onPostExecute, after doInBackground has
         * finished.
         */
        private ArrayList<String> mCookies = new ArrayList<String>();

        RequestTask(String url, int requestCode, String method, String body,
                    Map<String, String> headers, ProgressDialog dialog, View loader) {
            mUrl = url;
            mRequestCode = requestCode;
            mMethod = method;
            mBody = body;
            mHeaders = headers;
            mProgressDialog = dialog;
            mLoaderView = loader;
        }

        @Override
        protected void onPreExecute() {
            // The loader takes the place of the dialog when both are set.
            if (mLoaderView != null) {
                mLoaderView.setVisibility(View.VISIBLE);
            } else if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            // Opened here, on the main thread. Opening does not connect yet.
            mConnection = HttpUrlConnectionUtil.getInstance(mUrl);
        }

        @Override
        protected String doInBackground(Void... params) {
            // No connection: the result is null and the status stays NETWORK_ERROR.
            if (mConnection == null) {
                return null;
            }
            try {
                mConnection.setConnectTimeout(TIMEOUT_MILLIS);
                mConnection.setReadTimeout(TIMEOUT_MILLIS);
                mConnection.setRequestMethod(mMethod);
                if (mHeaders != null) {
                    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                        mConnection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Content-Type is set after the caller's headers, so for POST it overrides any
                // Content-Type they gave. Every property has to be set before getOutputStream,
                // which opens the connection. A null body sends zero bytes.
                if ("POST".equals(mMethod)) {
                    mConnection.setDoOutput(true);
                    mConnection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = mConnection.getOutputStream();
                    out.write((mBody == null ? "" : mBody).getBytes("UTF-8"));
                    out.close();
                }
                // For methods other than POST, this call is what sends the request.
                mStatus = mConnection.getResponseCode();

                // The status line's entry has a null key, which equalsIgnoreCase rejects. For
                // example, "sid=abc; Path=/" is kept as "sid=abc".
                for (Map.Entry<String, List<String>> header : mConnection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        for (String value : header.getValue()) {
                            // Only "name=value" is sent back; attributes such as Path are dropped.
                            mCookies.add(value.split(";")[0].trim());
                        }
                    }
                }

                // A status of 400 or more carries its body on the error stream, and getInputStream
                // would throw there. A null stream gives an empty string, so a null response only
                // ever means failure.
                InputStream in = mStatus >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
                String response = "";
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    in.close();
                    response = bytes.toString("UTF-8");
                }
                return response;
            } catch (Exception e) {
                Log.e(TAG, mUrl + " failed: " + e);
                // Any failure, even one after the status was read, reports NETWORK_ERROR with a
                // null body. Cookies already collected are still stored in onPostExecute.
                mStatus = NETWORK_ERROR;
                return null;
            } finally {
                // mConnection cannot be null here, because the null case returned before the try.
                mConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // An answer without Set-Cookie leaves the earlier session cookies in place. For
            // example, sid=abc and lang=en give COOKIES "sid=abc;lang=en;", and this task's own
            // list becomes Config.setCookieHeader.
            if (mCookies.size() > 0) {
                StringBuilder cookies = new StringBuilder();
                for (String cookie : mCookies) {
                    cookies.append(cookie).append(";");
                }
                Config.setCookieHeader = mCookies;
                Config.COOKIES = cookies.toString();
            }

            // Hidden whether or not the answer is delivered, using the same loader-before-dialog
            // choice as onPreExecute. The isShowing check skips dismissing a dialog that is not
            // up.
            if (mLoaderView != null) {
                mLoaderView.setVisibility(View.GONE);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // With no listener, or with the activity marked not live, the answer is dropped
            // without notice.
            if (mActivityLive && mHttpResponseListener != null) {
                mHttpResponseListener.onResponse(mRequestCode, mStatus, response);
            }
        }
    }
}
