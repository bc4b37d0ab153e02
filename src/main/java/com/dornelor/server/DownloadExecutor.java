package com.dornelor.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.selsatia.constant.Constant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one file download at a time per listener setup. The cancel flag is shared by every task
 * this executor started, so cancel() stops all of them.
 */
public class DownloadExecutor {

    private static final String TAG = "DownloadExecutor";
    private Context mContext;
    private DownloadListener mDownloadListener;
    private CancelListener mCancelListener;
    private boolean mCanceled = false;
    private String mDownloadingMsg = "Downloading file. Please wait...";

    public DownloadExecutor(Context context) {
        mContext = context;
    }

    public interface DownloadListener {
        void onDownloadStart(String url);

        void onProgressChange(String url, int progress);

        // downloadedBytes is -1 when the download failed, so the file is not complete.
        void onDownloadEnd(String url, File file, long downloadedBytes);
    }

    public interface CancelListener {
        void onCancel(String url, File file);
    }

    public void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    public void setMessage(String msg) {
        mDownloadingMsg = msg;
    }

    public void cancel() {
        mCanceled = true;
    }

    /**
     * Starting new Background Async Task to Download file
     *
     * @param url            URL
     * @param toDownloadFile - This is the file to which file downloaded.
     * @param runInBg        - Whether to run it without a progress dialog
     */
    public DownloadFileFromURL start(String url, File toDownloadFile,
                                     boolean runInBg) {

        Log.w(TAG, "start url=" + url + ", toDownloadFile="
                + toDownloadFile.getPath() + ", runInBg=" + runInBg);

        // Null, empty or non-web URLs return null without starting a task, so callers must check
        // the result.
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            Log.w(TAG, "start Invalid url=" + url);
            return null;
        }

        // Cleared on each start, which also restarts any task that was being cancelled but has not
        // yet checked the flag.
        mCanceled = false;

        // Progress dialog has been created so that background thread can show
        // something and UI thread can handle user's click event for canceling
        // the task.
        DownloadFileFromURL mDownloadFileFromURL = new DownloadFileFromURL(
                url,
                toDownloadFile,
                runInBg ? null : getDialog());
        // Running Task
        mDownloadFileFromURL.execute(url);
        return mDownloadFileFromURL;
    }

    /**
     * Background Async Task to download file
     */
    public class DownloadFileFromURL extends AsyncTask<String, Integer, Long> {
        private ProgressDialog mProgressDialog;
        private String mURL;
        private int mProgress;
        private File mDownloadedFile;

        public DownloadFileFromURL(String url,
                                   File downloadedFile,
                                   ProgressDialog progressDialog) {

            mURL = url;
            mDownloadedFile = downloadedFile;
            mProgressDialog = progressDialog;
        }

        public int getProgress() {
            return mProgress;
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadStart(mURL);
            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected Long doInBackground(String... f_url) {
            int count;
            long total = 0;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(mURL);
                final HttpURLConnection conex = (HttpURLConnection) url
                        .openConnection();
                // Sends the shared cookies so the download runs in the same server session as the
                // API calls.
                conex.setRequestProperty("Cookie", Config.COOKIES);
                conex.connect();
                // Get file length
                long lenghtOfFile = conex.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(conex.getInputStream(), 8192);

                Log.w(TAG, "doInBackground using lengthOfFile=" + lenghtOfFile
                        + ", input=" + input + ", mURL="
                        + mURL);

                // Output stream to write file
                output = new FileOutputStream(mDownloadedFile);

                byte data[] = new byte[1024];

                // The flag is checked after each read, so cancelling can still leave one extra
                // buffer unwritten and the file partly written.
                while ((count = input.read(data)) != -1 && !mCanceled) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0) {
                        // Percent of the expected length, for example 512000 of 1024000 bytes
                        // gives 50. No progress is sent when the server gives no length, because
                        // getContentLength returns -1.
                        publishProgress((int) ((total * 100) / lenghtOfFile));
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                conex.getInputStream().close();
                // Any exception here, or earlier, is logged and -1 is returned, so onDownloadEnd
                // still runs and reports the failure.
                conex.disconnect();

                if (mCancelListener != null && mCanceled) {
                    mCancelListener.onCancel(mURL, mDownloadedFile);
                }


            } catch (Exception e) {
                Log.e(TAG, "doInBackground, Error: " + e.getMessage());
                total = -1;
            }
            return total;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(Integer... progress) {
            // Reaching exactly 100 clears the global download URL, which marks that download as no
            // longer current.
            mProgress = 0;
            if (progress != null && progress.length > 0) {
                // setting progress percentage
                try {
                    mProgress = progress[0];
                    if (mProgress == 100) {
                        Constant.DOWNLOAD_URL = "";
                    }
                } catch (Exception e) {
                    mProgress = 0;
                    Constant.DOWNLOAD_URL = "";

                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setProgress(mProgress);
                }

                if (mDownloadListener != null) {
                    mDownloadListener.onProgressChange(mURL, mProgress);
                }
            }
        }

        /**
         * After completing background task set appropriate result
         **/
        @Override
        protected void onPostExecute(Long result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (mDownloadListener != null) {
                mDownloadListener.onDownloadEnd(mURL, mDownloadedFile,
                        result);
            }
        }

    }

    private ProgressDialog getDialog() {
        ProgressDialog mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mDownloadingMsg);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        // Dismissing the dialog by back press cancels every running task through the shared flag.
        mProgressDialog.setCancelable(true);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
        return mProgressDialog;
    }

}
