/*
 * Runs a bound service that starts background downloads through one DownloadExecutor and tracks
 * each started task by its URL. Clients bind through LocalBinder or read the static instance, call
 * startDownload, then poll isDownloading and getProgress with the same URL text.
 */
package com.dornelor.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Patterns;

import com.dornelor.server.DownloadExecutor.DownloadFileFromURL;
import com.dornelor.utility.FileCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloaderService extends Service {

    private static final String TAG = "DownloaderService";

    /**
     * Set in onCreate, so getServiceObject returns null until the service has been created.
     */
    private static DownloaderService mObject;

    private DownloadExecutor mDownloadExecutor;
    private FileCache mFileCache;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Keyed by the exact URL text. startDownload adds entries and no method here removes them, so
     * a URL still counts as downloading after its task ends.
     */
    private Map<String, DownloadFileFromURL> mDownloadFileFromURLs = new HashMap<String, DownloadFileFromURL>();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public DownloaderService getService() {
            // Return this instance so clients can call public methods
            return DownloaderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mObject = this;
        mDownloadExecutor = new DownloadExecutor(this);
        mFileCache = new FileCache();
    }

    public static DownloaderService getServiceObject() {
        return mObject;
    }

    public DownloadExecutor getDownloadExecutor() {
        return mDownloadExecutor;
    }

    public static Intent getIntent(Context con) {
        return new Intent(con, DownloaderService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the listener so the executor stops calling back to the departing client; running
        // tasks keep going.
        mDownloadExecutor.setDownloadListener(null);
        return super.onUnbind(intent);
    }

    public boolean startDownload(String url, String saveAsFile) {
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            return false;
        }

        DownloadFileFromURL downloadFileFromURL = mDownloadFileFromURLs
                .get(url);
        // A repeat call with the same URL reuses the stored task and still returns true, so no
        // duplicate download starts. The URL passed the same check that start applies, so start
        // does not return null here.
        if (downloadFileFromURL == null) {
            File downloadedFile = mFileCache.getDCIMFile(saveAsFile);
            downloadFileFromURL = mDownloadExecutor.start(
                    url,
                    downloadedFile, true);
            mDownloadFileFromURLs.put(url, downloadFileFromURL);
        }
        return true;
    }

    public void stopAllDownloads() {
        // Sets the executor's single cancel flag, which every running task reads; a later start
        // resets it to false.
        mDownloadExecutor.cancel();
    }

    public boolean isDownloading(String url) {
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            return false;
        }

        DownloadFileFromURL downloadFileFromURL = mDownloadFileFromURLs
                .get(url);
        if (downloadFileFromURL == null) {
            return false;
        } else {
            return true;
        }
    }

    public int getProgress(String url) {
        if (!TextUtils.isEmpty(url)) {
            DownloadFileFromURL downloadFileFromURL = mDownloadFileFromURLs
                    .get(url);
            if (downloadFileFromURL != null) {
                return downloadFileFromURL.getProgress();
            }
        }
        // Also 0 when the server sent no content length, since no progress is published then.
        return 0;
    }

}
