/*
 * Shows a list of alert events fetched from the server, with live search, a filter screen,
 * pull-to-refresh and a repaint every 5 seconds. Each successful request copies its result into
 * two lists: aLertUnitModels holds everything fetched, and searchFilteredAlertUnitModels is the
 * list the adapter draws and item clicks index. The search bar rebuilds the shown list from the
 * full list on every keystroke. Returning from the filter screen clears both lists and fetches
 * again with the chosen AlertFilterModel. onCreate must call setAdapter before
 * getAlertsFromServer, because the request path writes to mAlertUnitAdapter. The repaint timer
 * runs only between onResume and onPause.
 */
package com.selsatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.Utility.GenericUtility;
import com.selsatia.adapter.AlertUnitAdapter;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.model.AlertFilterModel;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetAllUnitAlertRequest;
import com.dornelor.server.BaseRequest;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AllAlertListActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "PlayerActivity";
	private String mUnitID = "0";
	private LinearLayout alertFilterOptionsLl;
    private Context context;
    /**
     * Full result of the last fetch; the search reads from it. onDestroy sets it to null, which
     * the request listener checks to drop late answers.
     */
    private ArrayList<ALertUnitModel> aLertUnitModels = new ArrayList<ALertUnitModel>();
	/**
	 * Rows the adapter currently shows, so a click position on the list indexes this list.
	 */
	private ArrayList<ALertUnitModel> searchFilteredAlertUnitModels = new ArrayList<ALertUnitModel>();
	private View mFooterView;
	private AlertUnitAdapter mAlertUnitAdapter;
	DateFormat userLocalDateFormat;
	DateFormat userLocalTimeFormat;
	private selsaTiaPreferences mv5SystemsPreferences;
	private Handler notifyTimeElapsedHandler;
	private Runnable timeCallBack;
	private PlayerViewHolder playerViewHolder;
	private TextView alertFilterSummaryTv;
	/**
	 * Filter passed in the launch extras under "alterFilterObject". The filter screen replaces it,
	 * and getAlertsFromServer creates a default one when it is null.
	 */
	private AlertFilterModel alertFilterModel=null;
	/**
	 * Builds a launch intent with no extras, so the path, unit id and filter all start as null.
	 */
	public static Intent getIntent(Context context) {
		return new Intent(context, AllAlertListActivity.class);
	}
	private HeaderLayout mHeaderLayout;
	private FirebaseAnalytics mFirebaseAnalytics;
	private String mPath;
	protected ProgressBar mLoadingPb;
	/**
	 * Builds the normal header with a search icon. Tapping the icon switches to a header with a
	 * done label and opens the search bar. Done hides the bar and calls this method again to
	 * restore the icon and its listener, but the shown list keeps whatever the last query left in
	 * it.
	 */
	private void setHeader() {
		mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
		mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "All Events", R.drawable.search_icon_white);
		// searchIconScaleX and searchIconScaleY are declared further down, but field initializers
		// run before onCreate, so both are already 0.8 here.
		mHeaderLayout.rescaleImage(searchIconScaleX, searchIconScaleY); 
		mHeaderLayout.setListener(this,new OnBackPressedHandler(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing 0 clears the search icon before the done label is set.
				mHeaderLayout.setHeaderWithRightHasIcon(R.drawable.back_arrow, "All Events", 0);
				mHeaderLayout.setHeader(R.drawable.back_arrow, "All Events", R.string.done);
				final LinearLayout alertSearchViewWrapperLL = (LinearLayout) findViewById(R.id.search_view_wrapper_ll);
				alertSearchViewWrapperLL.setVisibility(View.VISIBLE);
				final SearchView searchView = (SearchView) findViewById(R.id.search_alerts);

				searchView.setVisibility(View.VISIBLE);
				searchView.setFocusable(true);
				searchView.setIconified(false);
				searchView.requestFocusFromTouch();
				// The last argument, written as this inside this anonymous listener, is the
				// listener itself and not the activity.
				mHeaderLayout.setListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertSearchViewWrapperLL.setVisibility(View.GONE);
						setHeader();
					}
				}, new OnBackPressedHandler(), this);
				
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
			    {
					
			      @Override
			      public boolean onQueryTextSubmit(String arg0) {
			         // Returning false leaves submit to the SearchView's default handling;
			         // filtering already happens on each text change.
			         return false;
			      }

			      @Override
			      public boolean onQueryTextChange(String arg0) 
			      {
						// Logs an analytics event for every change of the query text.
						mFirebaseAnalytics.logEvent("units_list_search", null);
						// Clearing first means no stale matches survive. When nothing was fetched,
						// the shown list stays empty and the adapter is not notified.
						searchFilteredAlertUnitModels.clear();
			    	  if(aLertUnitModels == null || aLertUnitModels.size() < 1){
			    		 //TODO: decide what to display if no data 
			    		  return true; 
			    	  }
			    	  // Matching is a case-insensitive substring test: a query of "  Car " becomes
			    	  // "car" and matches "Parked car". A blank query restores the full list.
			    	  String filterString = arg0.trim().toLowerCase();
			    	  if(filterString == null || filterString.length() < 1){
			    		  searchFilteredAlertUnitModels.addAll(aLertUnitModels);
			    		  mAlertUnitAdapter.setViewAllContentList(searchFilteredAlertUnitModels);
						  mAlertUnitAdapter.notifyDataSetChanged();
			    		  return false;
			    	  }
			    	  
			    	  // Matches keep the order of the full list.
			    	  for(ALertUnitModel alertUnit:aLertUnitModels){

			    		// A row matches when the query appears in its start time, unit label,
			    		// incident id, object or activity. Legacy alerts have no unit label; a null
			    		// value in any of the other fields would throw here.
			    		if((alertUnit.getmStartTime().toString().toLowerCase().trim().contains(filterString) || 
								(alertUnit.getUnitLabel() != null && alertUnit.getUnitLabel().toLowerCase().trim().contains(filterString)) || alertUnit.getmIncidentId().toLowerCase().trim().contains(filterString) || alertUnit.getmObject().toLowerCase().trim().contains(filterString) || alertUnit.getmActivity().toLowerCase().trim().contains(filterString))){
			    			searchFilteredAlertUnitModels.add(alertUnit);
			    		}
			    		
			    	  }
					  // The adapter gets the same list object each time; notifyDataSetChanged
					  // makes it redraw.
					  mAlertUnitAdapter.setViewAllContentList(searchFilteredAlertUnitModels);
			    		mAlertUnitAdapter.notifyDataSetChanged();
			         
			         return false;
			       }
			    });
				
			}
		});

	}
	
	
	/**
	 * The footer loader is shown after a successful fetch only while this is false.
	 */
	private boolean mFetchedAll = true;
	/**
	 * Offset of the paged request. At 0 the list is cleared before the request, and no footer
	 * loader is passed.
	 */
	private int mStart = 0;
	/**
	 * Page size for the paged request, read from preferences in onCreate.
	 */
	private int mCount = 0;
	private float searchIconScaleX = 0.8f;
	private float searchIconScaleY = 0.8f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity);
		context = this;
        // Both formats are set to GMT, the same zone the filter summaries use.
        userLocalDateFormat = android.text.format.DateFormat.getDateFormat(context);
		userLocalTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		userLocalTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		userLocalDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		mv5SystemsPreferences = new selsaTiaPreferences(context);
		mStart = 0;
		mCount=mv5SystemsPreferences.getAlertCount(AllAlertListActivity.this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		playerViewHolder= new PlayerViewHolder(findViewById(R.id.container_rl), this);
		// The footer is added before setAdapter, as older Android versions require for ListView
		// footers. It starts hidden.
		mFooterView = getLayoutInflater().inflate(R.layout.footer_loader_layout, null);
		playerViewHolder.mAlertListView.setFooterDividersEnabled(false);
		playerViewHolder.mAlertListView.addFooterView(mFooterView);
		mFooterView.setVisibility(View.GONE);
		alertFilterOptionsLl = (LinearLayout) findViewById(R.id.filter_optionsll);
		alertFilterOptionsLl.setOnClickListener(this);
		mPath = getIntent().getStringExtra("path");
		// getStringExtra returns null when the extra is missing, which replaces the "0" default.
		mUnitID = getIntent().getStringExtra("UNITID");
		mLoadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		final Bundle mBundle = getIntent().getExtras();
		alertFilterSummaryTv = (TextView)findViewById(R.id.alert_filter_summary_tv);
		if(mBundle!=null){
			alertFilterModel = mBundle.getParcelable("alterFilterObject");
		}
		
		// Only records whether the last row is visible and logs it. For example, first=10,
		// visible=5, total=15 gives true.
		playerViewHolder.mAlertListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean bReachedListEnd ;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "onScrollStateChanged bReachedListEnd="+bReachedListEnd+", mFetchedAll="+mFetchedAll+", scrollState="+scrollState);
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				bReachedListEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
				Log.d(TAG, "onScroll bReachedListEnd="+bReachedListEnd+", firstVisibleItem="+ firstVisibleItem+", visibleItemCount="+visibleItemCount+", totalItemCount="+totalItemCount);
				
			}
		});
		
		// setAdapter must run before getAlertsFromServer, because the request path calls
		// mAlertUnitAdapter.
		setHeader();
		setAdapter();
		getAlertsFromServer();

	}
	private void setAdapter() {
		mAlertUnitAdapter= new AlertUnitAdapter(context);
		playerViewHolder.mAlertListView.setAdapter(mAlertUnitAdapter);
		playerViewHolder.mAlertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The position indexes the shown list, which is the one the adapter was given.
				ALertUnitModel mAlertUnitModel = searchFilteredAlertUnitModels.get(position);
				startActivity(MapsActivity.getIntent(AllAlertListActivity.this,mAlertUnitModel));

				
			}
		});
	}
	
	//to call web service to get all events list
	private void getAlertsFromServer() {
		GetAllUnitAlertRequest alertUnitRequest= new GetAllUnitAlertRequest(this);
		alertUnitRequest.setRequestListener(new BaseRequest.RequestListener() {
			
			@Override
			public void onComplete(boolean status, Object result, int error) {
				// The answer may arrive after onDestroy has dropped the list.
				if (aLertUnitModels == null) return;
				// On success, the list is made visible again, because a pull-to-refresh hides it.
				if (status) {
					playerViewHolder.mAlertListView.setVisibility(View.VISIBLE);
					// The result is cast unchecked to the list type.
					List<ALertUnitModel> returnAlertUnitModels= (List<ALertUnitModel>)result;

					alertFilterSummaryTv.setText(GenericUtility.getAlertFilterSummary(alertFilterModel,context, TimeZone.getTimeZone("GMT")));
					alertFilterOptionsLl.setVisibility(View.VISIBLE);
					// Both lists are replaced, so any search query in effect no longer applies
					// until the text changes again.
					aLertUnitModels.clear();
					searchFilteredAlertUnitModels.clear();
					aLertUnitModels.addAll(returnAlertUnitModels);
					searchFilteredAlertUnitModels.addAll(returnAlertUnitModels);

					mAlertUnitAdapter.setViewAllContentList(searchFilteredAlertUnitModels);
					if (playerViewHolder != null && playerViewHolder.mPullToRefreshSrl != null) {
						playerViewHolder.mPullToRefreshSrl.setRefreshing(false);
						// The empty message appears only when the adapter has no rows.
						playerViewHolder.mEmptyTv.setVisibility(mAlertUnitAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
						playerViewHolder.mEmptyTv.setText(R.string.No_Alerts_Found);

						mFooterView.setVisibility(mFetchedAll? View.GONE: View.VISIBLE);
						mLoadingPb.setVisibility(View.INVISIBLE);
					}


				} else {
					// On failure, the error text, a visible list and a stopped spinner leave the
					// screen usable.
					playerViewHolder.mEmptyTv.setVisibility(View.VISIBLE);
					playerViewHolder.mEmptyTv.setText(R.string.UNABLE_TO_FETCH_EVENTS);
					mLoadingPb.setVisibility(View.INVISIBLE);
					playerViewHolder.mPullToRefreshSrl.setRefreshing(false);
					playerViewHolder.mAlertListView.setVisibility(View.VISIBLE);
				}
			}
		});
		// The footer acts as the loader only for a later page that was not started by
		// pull-to-refresh; otherwise no loader is passed.
		alertUnitRequest.setLoader( !(playerViewHolder.mPullToRefreshSrl.isRefreshing()) && mStart>0?mFooterView:null);

		// On the "v5api" server, the request is built from the filter and the summary is set
		// before the answer arrives. Other servers use the paged request.
		if("v5api".equals(User.getServerAPIVersion(context))){
			if(this.alertFilterModel!= null) {
				AlertFilterModel filter = this.alertFilterModel;
				alertUnitRequest.getAlertEventsFromAlertFilter(filter);
				alertFilterSummaryTv.setText(GenericUtility.getAlertFilterSummary(filter,context, TimeZone.getTimeZone("GMT")));
			}else{
				AlertFilterModel filter = new AlertFilterModel();
				// The new default filter is stored, so the summary and the filter screen read the
				// same object.
				this.alertFilterModel = filter;
				alertUnitRequest.getAlertEventsFromAlertFilter(filter);
				alertFilterSummaryTv.setText(GenericUtility.getAlertFilterSummary(filter, context,TimeZone.getTimeZone("GMT")));
			}
		}else {
			// The paged request takes no filter, but the summary and the filter screen read one.
			if (this.alertFilterModel == null) this.alertFilterModel = new AlertFilterModel();
			alertUnitRequest.getAlertsFromServer("0", mStart, mCount);
			// At offset 0 only the full list is cleared, and the adapter is pointed at it until
			// the answer arrives.
			if (mStart == 0) {
				aLertUnitModels.clear();
				mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);
				mFooterView.setVisibility(View.GONE);

			}
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		
		// Opens the filter screen with the current filter. Its answer arrives in onActivityResult
		// with request code 0.
		case R.id.filter_optionsll:
			
			Intent intent = new Intent(context, AlertFilterActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("alterFilterObject", alertFilterModel);
			intent.putExtras(mBundle);
			startActivityForResult(intent,0);
			break;

		default:
			break;
		}
		
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A late answer finds the list gone and is dropped.
		aLertUnitModels = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new timer starts on each resume; onPause stops it.
		updateTimeElapsed();
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		stopTimer();
	}
	/**
	 * Sends the header's back button to the activity's normal back handling.
	 */
	public class OnBackPressedHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}
	
	
	/**
	 * Looks up the list, the empty text and the swipe layout inside the container, and hooks up
	 * pull-to-refresh.
	 */
	public class PlayerViewHolder {
		public View mLiveView;
		public View mHistoryView;
		public View mAlertView;
		private final ListView mAlertListView;
		private final RelativeLayout mLayoutAlertRl;
		public RelativeLayout mOptionLiveLl;
		public RelativeLayout mOptionHistoryLl;
		public RelativeLayout mOptionAlertLl;
		public LinearLayout mLayoutOptionLl;
		public LinearLayout mBottomLayoutOptLl;
		public TextView mLiveTv;
		public TextView mHistoryTv;
		public TextView mAlertTv;
		public TextView mDateSelectionTv;
		public TextView mFixedTimeSelectionTv;
		private TextView mEmptyTv;
		public SwipeRefreshLayout mPullToRefreshSrl;
		
		public PlayerViewHolder(View containerView, View.OnClickListener listener) {	
			mAlertListView = (ListView) containerView.findViewById(R.id.alert_lv);
			mLayoutAlertRl = (RelativeLayout) containerView.findViewById(R.id.alert_ll);
			mEmptyTv = (TextView) containerView.findViewById(R.id.empty_tv);
			mPullToRefreshSrl = (SwipeRefreshLayout) containerView.findViewById(R.id.pull_to_refresh_srl);	
			// Pull-to-refresh hides the list and fetches again. Both branches of the request
			// listener show the list again and stop the spinner.
			mPullToRefreshSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {	
					PlayerViewHolder.this.mPullToRefreshSrl.setRefreshing(true);
					PlayerViewHolder.this.mAlertListView.setVisibility(View.INVISIBLE);
					getAlertsFromServer();
				}
			});
			mPullToRefreshSrl.setRefreshing(false);
			mPullToRefreshSrl.setEnabled(true);
		}	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the filter screen returns no data, the previous filter is kept, but the list is
		// still cleared and fetched again.
		if(data!=null) {
			alertFilterModel = data.getParcelableExtra("alterFilterObject");
		}
		aLertUnitModels.clear();
		searchFilteredAlertUnitModels.clear();
		mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);
		// The refresh spinner stays on until the request completes.
		playerViewHolder.mPullToRefreshSrl.setRefreshing(true);
		// The filter row stays hidden until a successful answer shows it again.
		alertFilterOptionsLl.setVisibility(View.GONE);
		getAlertsFromServer();
	}
	//refresh the list every 5 seconds so elapsed times stay current
	public void updateTimeElapsed() {
		// Each call makes a new Handler; stopTimer removes the callback from it.
		notifyTimeElapsedHandler=new Handler();
		timeCallBack = new Runnable() {
			@Override
			public void run() {
				mAlertUnitAdapter.notifyDataSetChanged();
				// The runnable posts itself again, so the list redraws every 5000 ms until it is
				// removed.
				notifyTimeElapsedHandler.postDelayed(this, 5000);		
			}
		};
		notifyTimeElapsedHandler.postDelayed(timeCallBack, 5000);
		
	}
	public void stopTimer() {
        if (notifyTimeElapsedHandler != null) {
			notifyTimeElapsedHandler.removeCallbacks(timeCallBack);
			notifyTimeElapsedHandler.removeCallbacks(null);
        }
    }

	
}
