/*
 * Shows a pull-to-refresh list of unit alerts loaded from the server, and opens an alert detail
 * screen when a row is tapped. onCreate reads the "path" and "UNITID" extras, then builds the view
 * holder, the header and the adapter, and starts the first fetch. A swipe runs that same fetch
 * again. Each successful response replaces the shared aLertUnitModels field, which both the
 * adapter and the row-click handler read. Every completed request stops the refresh spinner.
 */
package com.selsatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsatia.adapter.AlertUnitAdapter;
import com.selsatia.model.ALertUnitModel;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetAllUnitAlertRequest;
import com.dornelor.server.BaseRequest;

import java.util.ArrayList;

/**
 * Implements OnClickListener so the activity can be handed to the header as a listener. Its
 * onClick body is empty.
 */
public class RequestListActivity extends Activity implements View.OnClickListener {

    private Context context;
    private static final String TAG = "RequestListActivity";
    private AlertUnitAdapter mAlertUnitAdapter;

    /**
     * Null until the first successful response, and set to null again in onDestroy. Row clicks
     * index into it by list position.
     */
    private ArrayList<ALertUnitModel> aLertUnitModels;
    private HeaderLayout mHeaderLayout;
    /**
     * onCreate overwrites this default with the "UNITID" extra, which becomes null when the extra
     * is absent.
     */
    private String mUnitID = "0";
    private String mPath;

    private PlayerViewHolder playerViewHolder;
    /**
     * Builds an explicit intent for this screen. Callers can add the "path" and "UNITID" extras
     * that onCreate reads.
     */
    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, RequestListActivity.class);
    }

    /**
     * Declared as an inner, non-static class so its refresh listener can call the activity's
     * getAlertsFromServer. Only five of its fields are assigned in the constructor.
     */
    public class PlayerViewHolder {
        private final ListView mAlertListView;

        public RelativeLayout mOptionAlertLl;

        public TextView mAlertTv;

        public RelativeLayout mOptionHistoryLl;

        public TextView mLiveTv;

        public RelativeLayout mOptionLiveLl;

        public TextView mHistoryTv;

        public LinearLayout mLayoutOptionLl;
        public LinearLayout mBottomLayoutOptLl;
        private final RelativeLayout mLayoutAlertLL;
        public TextView mDateSelectionTv;
        public TextView mFixedTimeSelectionTv;
        private ProgressBar mLoadingPb;
        private TextView mEmptyTv;
        private SwipeRefreshLayout mPullToRefreshSrl;
        public View mLiveView;
        public View mHistoryView;
        public View mAlertView;

        /**
         * Looks up views under the given root. The root must contain these ids, or findViewById
         * returns null and the setOnRefreshListener call below throws.
         */
        public PlayerViewHolder(View view, View.OnClickListener listener){
            mAlertListView = (ListView) view.findViewById(R.id.alert_lv);
            mLayoutAlertLL = (RelativeLayout)view.findViewById(R.id.alert_ll);
            mLoadingPb     = (ProgressBar) view.findViewById(R.id.loading_pb);
            mEmptyTv = (TextView)view.findViewById(R.id.empty_tv);
            mPullToRefreshSrl  = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_srl);
            mPullToRefreshSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // When this runs, the layout already reports isRefreshing() as true, so the
                    // fetch uses the swipe spinner instead of the progress bar.
                    getAlertsFromServer();

                }
            });

        }
    }

    private void setHeader() {

        // The two listener slots given `this` reach the empty onClick, so only the back icon does
        // anything.
        mHeaderLayout   = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "New units", R.drawable.notification_icon);
        mHeaderLayout.setListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        }, this);


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_activity);
        context = this;

        // Built first because setAdapter and getAlertsFromServer both read the holder's fields.
        playerViewHolder = new PlayerViewHolder(findViewById(R.id.container_rl), this);
        mPath =getIntent().getStringExtra("path");
        mUnitID = getIntent().getStringExtra("UNITID");
        setHeader();
        // Must come before the first fetch, because the completion callback writes into
        // mAlertUnitAdapter.
        setAdapter();
        getAlertsFromServer();
    }

    private void setAdapter() {
        mAlertUnitAdapter = new AlertUnitAdapter(context);
        playerViewHolder.mAlertListView.setAdapter(mAlertUnitAdapter);
        playerViewHolder.mAlertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // A tap at position p opens the model at aLertUnitModels.get(p), not a row
                        // read back from the adapter.
                        ALertUnitModel mAlertData= aLertUnitModels.get(position);
                        startActivity(AlertsActivity.getIntent(RequestListActivity.this, mAlertData));

                    }
                });
    }

    private void getAlertsFromServer() {
        // Each call builds a new request object, whether it comes from onCreate or from a swipe.
        GetAllUnitAlertRequest getAllUnitAlertRequest = new GetAllUnitAlertRequest(this);
        SwipeRefreshLayout pullToRefreshSrl = playerViewHolder.mPullToRefreshSrl;

        // The pull-to-refresh spinner already shows progress while refreshing
        if (!pullToRefreshSrl.isRefreshing()) {
            getAllUnitAlertRequest.setLoader(playerViewHolder.mLoadingPb);
        } else {
            getAllUnitAlertRequest.setLoader(null);
        }
        // The arguments are the same on every call, so a refresh asks for the same data as the
        // first load.
        getAllUnitAlertRequest.getAlertsFromServer("0", 0, 32);
        getAllUnitAlertRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object objResponse, int requestId) {
                Log.d("OnCOmplete",String.valueOf(objResponse));
                // A success is cast straight to a list of alert models and kept in the field,
                // because item clicks index into this same list. Rows and models stay aligned only
                // while the adapter holds exactly this list. A failure hands over the server
                // message and leaves the list as it was.
                if (success) {
                    aLertUnitModels=(ArrayList<ALertUnitModel>)objResponse;

                    mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);
                }
                // Runs after both success and failure, so the swipe spinner always stops. When no
                // refresh was in progress, the call changes nothing.
                playerViewHolder.mPullToRefreshSrl.setRefreshing(false);

            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the activity's reference to the last response list.
        aLertUnitModels=null;

    }



}
