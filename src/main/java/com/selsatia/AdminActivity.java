/*
 * Shows the admin menu. It receives the list of active units through the "activeUnits" extra, and
 * builds a header whose back action calls onBackPressed. It also binds a direct-download row whose
 * tap opens DirectDownloadActivity for a result under request code 104, passing on the same units
 * list. The static getIntent builds the launch intent with the key that onCreate reads, so callers
 * should start the screen through it.
 */
package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.Utility.DeviceDetails;
import com.selsatia.base.BaseActivity;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;

import java.util.ArrayList;

public class AdminActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private String webUrl;
    private User mUser;
    private HeaderLayout mHeaderLayout;
    private int headerString = 0;
    private int mComingFrom;
    private ArrayList<ContentUnitModel> mActiveUnits;
    private AdminViewHolder adminViewHolder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_activity);
        context = this;
        // The key must match the one used in getIntent; the list is null if the screen was started
        // without it.
        mActiveUnits = getIntent().getParcelableArrayListExtra("activeUnits");

        mUser = new User(context);
        setHeader();
        // The holder is built after setContentView because it looks up the row inside the inflated
        // layout and registers this activity as its listener.
        adminViewHolder = new AdminViewHolder(findViewById(R.id.container_rl), this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.direct_download_rl:
                checkStoragePermissionAndDownload();
                break;

        }
        // The base class's onClick runs after the switch for every click, including the
        // direct-download row.
        super.onClick(v);

    }


    private void OpenURLonBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void setHeader()
    {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeader(R.drawable.back_arrow, R.string.Admin, 0);
        mHeaderLayout.setListener(this ,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        },this);


    }

    /**
     * Puts the units list under the same key that onCreate reads, so the two must change together.
     */
    public static Intent getIntent(Context context, ArrayList<ContentUnitModel> mActiveUnits) {
        Intent intent = new Intent(context, AdminActivity.class);
        intent.putParcelableArrayListExtra("activeUnits", mActiveUnits);
        return intent;
    }

    /**
     * Whichever way the write-permission check goes, the same download screen is opened with the
     * same list and request code 104.
     */
    protected void checkStoragePermissionAndDownload() {
        if (DeviceDetails.checkWriteExternalPermission(getApplicationContext())) {
            startActivityWithResultAnim(DirectDownloadActivity.getIntent(this, mActiveUnits),
                    104);
        } else {
            startActivityWithResultAnim(DirectDownloadActivity.getIntent(this, mActiveUnits),
                    104);
        }
    }

    public class AdminViewHolder {


        public TextView mRequestTv;
        public RelativeLayout mExceptionRl;

        public RelativeLayout mDirectDownloadRl;

        /**
         * Only the direct-download row is looked up and wired to the listener, so taps on it reach
         * AdminActivity.onClick.
         */
        public AdminViewHolder(View view, View.OnClickListener listener) {

            mDirectDownloadRl = (RelativeLayout) view.findViewById(R.id.direct_download_rl);


            mDirectDownloadRl.setOnClickListener(listener);
        }

    }

}
