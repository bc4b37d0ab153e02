package com.selsatia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.dornelor.server.DownloadExecutor;
import com.dornelor.server.DownloaderService;

import java.io.File;

public class DownloaderActivity extends Activity {
    private static final String TAG = DownloaderActivity.class.getSimpleName();

    private DonutProgress mDownloadDp;
    private ImageView mCloseIv;

    private DownloaderService mDownloaderService;
    private Intent mDownloaderServiceIntent = null;

    /**
     * The "url" extra is the one download this screen tracks. Listener callbacks for any other URL
     * are ignored.
     */
    private String mUrl;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mDownloaderService = ((DownloaderService.LocalBinder)service).getService();

            // Setting the listeners replaces any listeners already on the executor. Each time this
            // activity binds, it takes over the callbacks.
            mDownloaderService.getDownloadExecutor().setDownloadListener(new DownloadExecutor.DownloadListener() {
                @Override
                public void onDownloadStart(String url) {
                }

                @Override
                public void onProgressChange(String url, int progress) {
                    // The URL is compared without regard to case, so a URL that differs only in
                    // letter case still updates this view.
                    if (mDownloadDp != null && url.equalsIgnoreCase(mUrl)) {
                        mDownloadDp.setProgress(progress);
                    }

                }

                @Override
                public void onDownloadEnd(String url, File file, long downloadedBytes) {
                    if (mDownloadDp != null && url.equalsIgnoreCase(mUrl)) {
                        // -1: the download failed.
                        mDownloadDp.setProgress(downloadedBytes < 0 ? 0 : 100);
                        // Hiding the close button after completion or cancellation leaves nothing
                        // to cancel from this screen.
                        mCloseIv.setVisibility(View.GONE);
                    }

                }
            });
            mDownloaderService.getDownloadExecutor().setCancelListener(new DownloadExecutor.CancelListener() {
                @Override
                public void onCancel(String url, File file) {
                    if (mDownloadDp != null && url.equalsIgnoreCase(mUrl)) {
                        mDownloadDp.setProgress(0);
                        mCloseIv.setVisibility(View.GONE);
                    }

                }
            });
            // When the activity rebinds during a running download, the current progress is shown
            // at once instead of waiting for the next callback.
            if (mDownloaderService.isDownloading(mUrl)) {
                int progress = mDownloaderService.getProgress(mUrl);
                mDownloadDp.setProgress(progress);
            }
            // Returns false when this URL is already downloading, so binding again does not start
            // a duplicate download.
            boolean ok = mDownloaderService.startDownload(mUrl, Uri.parse(mUrl).getLastPathSegment());
            if (ok) {
                Log.d(TAG, "onServiceConnected startDownload mUrl=" + mUrl);
            } else {
                Log.w(TAG, "onServiceConnected Already downloading mUrl=" + mUrl);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mDownloaderService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloader_activity);
        mUrl = getIntent().getStringExtra("url");

        mDownloadDp = (DonutProgress) findViewById(R.id.download_dp);
        mDownloadDp.setMax(100);
        mCloseIv = (ImageView) findViewById(R.id.close_iv);
        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the service connects, or after it disconnects, do nothing.
                if (mDownloaderService != null) {
                    mDownloaderService.stopAllDownloads();
                }
            }
        });


        mDownloaderServiceIntent = DownloaderService.getIntent(this);
        // Started as well as bound, so the download continues after onStop unbinds and the
        // activity goes away.
        startService(mDownloaderServiceIntent);
    }

    public static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, DownloaderActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keeps the two calls paired for each visible
        // period. The connection callback runs again on every return to the screen.
        bindService(DownloaderService.getIntent(this), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }
}
