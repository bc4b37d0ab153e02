/*
 * Shows stored log entries in a list, either request/response logs or exception logs, chosen by
 * the "TYPELOG" int extra, which defaults to Constant.REQUEST_LOG. onCreate fixes that choice in
 * SELECTED_OPTION and then builds the header, the adapter and finally the list from DbHandler.
 * That order is needed because the header title and the adapter both read SELECTED_OPTION, and
 * loading the list hands it to the adapter. The header's clear handlers give the adapter an empty
 * list.
 */
package com.selsatia.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.DbHandler;
import com.selsatia.R;
import com.selsatia.V5Application;
import com.selsatia.adapter.LogAdapter;
import com.selsatia.constant.Constant;
import com.selsatia.model.LogModel;
import com.dornelor.Header.HeaderLayout;

import java.util.ArrayList;

public class ShowLogActivityActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "PlayerActivity";
    private Context context;
    private ArrayList<LogModel> logModels;
    private LogAdapter mLogAdapter;

    private String mUnitID = "0";
	private PlayerViewHolder playerViewHolder;

	private HeaderLayout mHeaderLayout;
    /**
     * Set once in onCreate from the intent; Constant.REQUEST_LOG selects the request log, and any
     * other value the exception log.
     */
    private int SELECTED_OPTION;
    /**
     * Static overload that adds no TYPELOG extra, so an activity started with it opens on the
     * request log; onCreate's call is Activity's own no-argument getIntent.
     */
    public static Intent getIntent(Context context) {
		return new Intent(context, ShowLogActivityActivity.class);
	}

    private void setHeader() {
        mHeaderLayout = new HeaderLayout(this.findViewById(R.id.header_rl));
        // Title "Req./Res." for the request log and "Logs" otherwise; R.string.clear labels the
        // extra action.
        mHeaderLayout.setHeader(R.drawable.back_arrow, SELECTED_OPTION == Constant.REQUEST_LOG ? "Req./Res." : "Logs", R.string.clear);
        // The first and third listeners both replace the shown list with an empty one; the second
        // one goes back.
        mHeaderLayout.setListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SELECTED_OPTION == Constant.REQUEST_LOG) {
                            logModels = new ArrayList<>();
                        } else {
                            logModels = new ArrayList<>();
                        }
                        mLogAdapter.setViewAllContentList(logModels);
                    }
                } ,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SELECTED_OPTION == Constant.REQUEST_LOG) {
                            logModels = new ArrayList<>();
                        } else {
                            logModels = new ArrayList<>();
                        }
                        mLogAdapter.setViewAllContentList(logModels);
                    }
                }
        );
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.log_activity);		
		this.context = this;
        playerViewHolder = new PlayerViewHolder(findViewById(R.id.container_rl), this);
        // Must run before setHeader and setAdapter, which both read SELECTED_OPTION.
        SELECTED_OPTION = getIntent().getIntExtra("TYPELOG",Constant.REQUEST_LOG);
        setHeader();
        setAdapter();
        getLogListFromDB();
	}

    private void setAdapter() {
        // SELECTED_OPTION is passed through so the adapter can match the kind of log being shown.
        mLogAdapter = new LogAdapter(context,SELECTED_OPTION);
        playerViewHolder.mAlertListView.setAdapter(mLogAdapter);
    }

    private void getLogListFromDB() {
        // Database Handler
        DbHandler mDB = new DbHandler(V5Application.getAppContext(),
                null, null, 1);
        // The empty list is replaced by whichever list the database returns for the selected log
        // type.
        logModels = new ArrayList<>();
        if (SELECTED_OPTION == Constant.REQUEST_LOG)
            logModels = mDB.getLogList();
        else
            logModels =  mDB.getExceptionList();

        // Needs mLogAdapter, so this step runs after setAdapter.
        mLogAdapter.setViewAllContentList(logModels);
    }

    // Views Initilization
	public class PlayerViewHolder {
		public TextView mAlertTv;
		public View mAlertView;
		private final LinearLayout mLayoutAlertLL;
		public TextView mHistoryTv;
		public View mHistoryView;
		public TextView mLiveTv;
		public View mLiveView;
		public LinearLayout mLayoutOptionLl;
		private final ListView mAlertListView;
		public LinearLayout mBottomLayoutOptLl;
		public RelativeLayout mOptionAlertLl;
		public RelativeLayout mOptionHistoryLl;
		public RelativeLayout mOptionLiveLl;
		public TextView mDateSelectionTv;
		public TextView mFixedTimeSelectionTv;

		public PlayerViewHolder(View root, View.OnClickListener clickListener) {
			// setAdapter reads this view, so log_activity must contain alert_lv under
			// container_rl.
			mAlertListView = (ListView) root.findViewById(R.id.alert_lv);

			mLayoutAlertLL = (LinearLayout) root.findViewById(R.id.alert_ll);

		}
	}
	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference to the loaded entries when the activity is destroyed.
        logModels  = null;      
    }
}
