/*
 * Shows one unit's alerts in a paged, searchable list and keeps it in step with server responses
 * from GetAllUnitAlertRequest. Pull-to-refresh, a return from the filter screen and reloadIfNeeded
 * all reset mStart to 0 and fetch the first page. Scrolling to the list end advances mStart by
 * mCount and appends the next page. Each successful response fills aLertUnitModels with every
 * loaded alert and also fills searchFilteredAlertUnitModels, which the search box later rebuilds
 * from it. A handler loop started by updateTimeElapsed redraws the rows every five seconds until
 * stopTimer cancels it.
 */
package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.Utility.GenericUtility;
import com.selsatia.adapter.AlertUnitAdapter;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.model.AlertFilterModel;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.User;
import com.dornelor.requests.GetAllUnitAlertRequest;
import com.dornelor.server.BaseRequest;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AlertFragment extends BaseTabFragment implements View.OnClickListener {

    public static final String TAG = AlertFragment.class.getSimpleName();
    private ListView mAlertListView;
    private AlertUnitAdapter mAlertUnitAdapter;
    private SwipeRefreshLayout mPullToRefreshSrl;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressBar mLoadingPb;
    private TextView mEmptyTv;

    /**
     * Every alert loaded so far, across all pages; search results are always rebuilt from this
     * list.
     */
    private ArrayList<ALertUnitModel> aLertUnitModels = new ArrayList<>();
    /**
     * Alerts matching the current search; item clicks look up their position in this list.
     */
    private ArrayList<ALertUnitModel> searchFilteredAlertUnitModels = new ArrayList<>();

    private SearchView alertSearchView;
    private LinearLayout filterSummaryLL;
    private TextView alertFilterSummaryTv;
    /**
     * Filter that the "v5api" server path sends and the filter bar summarizes; getAlertsFromServer
     * replaces it with a fresh one when it is null or belongs to another unit.
     */
    private AlertFilterModel alertFilterModel = null;

    private String mUnitId = null;
    private View mFooterView;
    /**
     * Offset of the next page to request; 0 means the first page, whose response replaces the
     * loaded lists.
     */
    public int mStart=0;
    /**
     * Page size, used both as the request count and to judge whether more pages remain.
     */
    public int mCount=0;
    /**
     * Starts true, so scrolling cannot request a further page until a first response has set it.
     */
    private boolean mFetchedAll = true;

    DateFormat userLocalDateFormat, userLocaltimeFormatter;

    /**
     * getContext returns this field instead of the host's context, so it holds a value only when
     * the fragment is built through newInstance.
     */
    private Context context;
    private Handler notifyTimeElapsedHandler;
    /**
     * The single pending redraw task; stopTimer removes it by reference.
     */
    private Runnable timeCallBack;

    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context mContext) {
        this.context = mContext;
    }
    /**
     * The content model must be set before the view is created, because onViewCreated reads the
     * unit id from it.
     */
    public static AlertFragment newInstance(Context mContext, ContentUnitModel contentModel) {
        AlertFragment alertFragment = new AlertFragment();
        alertFragment.setContext(mContext);
        alertFragment.mContentUnitModel = contentModel;
        return alertFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStart=0;
        // Page size comes from stored preferences each time the fragment is created.
        mCount=mv5SystemsPreferences.getAlertCount(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_fragment, container, false);
        // Inflated without a parent because the ListView attaches it as a footer in onViewCreated.
        mFooterView = inflater.inflate(R.layout.footer_loader_layout, null);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        userLocalDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        userLocaltimeFormatter = android.text.format.DateFormat.getTimeFormat(getContext());
        mAlertListView = (ListView) view.findViewById(R.id.alert_lv);
        mAlertListView.setFooterDividersEnabled(false);
        // The footer is added here, before setAdapter() runs at the end of onViewCreated. It stays
        // hidden until a response shows that more pages exist, and a tap on it selects no alert.
        mAlertListView.addFooterView(mFooterView, null, false);
        mFooterView.setVisibility(View.GONE);
        alertSearchView = (SearchView) view.findViewById(R.id.search_alerts);
        mLoadingPb = (ProgressBar) view.findViewById(R.id.loading_pb);
        mEmptyTv = (TextView) view.findViewById(R.id.empty_tv);
        alertFilterSummaryTv = (TextView) view.findViewById(R.id.alert_filter_summary_tv);
        mPullToRefreshSrl = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_srl);
        filterSummaryLL = (LinearLayout) view.findViewById(R.id.filter_optionsll);
        filterSummaryLL.setOnClickListener(this);
        filterSummaryLL.setVisibility(View.GONE);
        // Taken from the content model here, which overwrites any value given earlier through
        // setmUnitId.
        mUnitId = mContentUnitModel.getmUnitId();

        // A filter in the host activity's extras, under the same key that onClick uses, replaces
        // the default, but only if its unit matches mUnitId when the fetch runs.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            alertFilterModel = bundle.getParcelable("alterFilterObject");
        }
        mPullToRefreshSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The offset is reset so that the response clears the lists instead of appending
                // to them.
                mStart=0;
                getAlertsFromServer(true);
            }
        });
        mAlertListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean bReachedListEnd;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Log.d(TAG, "onScrollStateChanged bReachedListEnd=" + bReachedListEnd + ", mFetchedAll=" + mFetchedAll + ", scrollState=" + scrollState);
                // The offset moves forward once each time the list end is reached while more pages
                // exist. Setting mFetchedAll to true blocks a second move until the next response
                // recomputes it. Example: with mCount 20, mStart goes from 0 to 20. The page at the
                // new offset is then fetched.
                if (bReachedListEnd && !mFetchedAll) {
                    mFetchedAll = true;
                    mStart = mStart + mCount;
                    getAlertsFromServer(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer row: with 10 alerts plus the footer the total
                // is 11, so firstVisibleItem 5 with 6 visible rows gives 11 and marks the end.
                bReachedListEnd = firstVisibleItem + visibleItemCount == totalItemCount;
                Log.d(TAG, "onScroll bReachedListEnd=" + bReachedListEnd + ", firstVisibleItem=" + firstVisibleItem + ", visibleItemCount=" + visibleItemCount + ", totalItemCount=" + totalItemCount);
                if(bReachedListEnd)
                {
                    // The first-page progress bar is hidden as soon as the end of the list is
                    // visible.
                    mLoadingPb.setVisibility(View.INVISIBLE);
                }

            }
        });

        alertSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An analytics event is logged on every keystroke, including when the query is
                // cleared.
                mFirebaseAnalytics.logEvent("units_list_search", null);
                searchFilteredAlertUnitModels.clear();
                // The query and the fields are both lowercased and trimmed, so matching ignores
                // case and surrounding spaces.
                String searchQuery = s.trim().toLowerCase();
                // With nothing loaded, the adapter is left untouched.
                if (aLertUnitModels == null || aLertUnitModels.size() < 1) {
                    return true;
                } else {
                    // An empty query restores the full loaded list.
                    if (searchQuery == null || searchQuery.length() < 1) {
                        searchFilteredAlertUnitModels.addAll(aLertUnitModels);
                        mAlertUnitAdapter.setViewAllContentList(searchFilteredAlertUnitModels);
                        mAlertUnitAdapter.notifyDataSetChanged();
                    } else {
                        for (ALertUnitModel alertUnit : aLertUnitModels) {
                            // An alert matches when any of the five fields contains the query as a
                            // substring; for example, "door" matches the unit label "Front Door".
                            if (alertUnit.getmStartTime().toString().toLowerCase().trim().contains(searchQuery) ||
                                    (alertUnit.getUnitLabel() != null && alertUnit.getUnitLabel().toLowerCase().trim().contains(searchQuery)) ||
                                    alertUnit.getmIncidentId().toLowerCase().trim().contains(searchQuery) ||
                                    alertUnit.getmObject().toLowerCase().trim().contains(searchQuery) ||
                                    alertUnit.getmActivity().toLowerCase().trim().contains(searchQuery)) {
                                searchFilteredAlertUnitModels.add(alertUnit);
                            }
                        }

                        mAlertUnitAdapter.setViewAllContentList(searchFilteredAlertUnitModels);
                        mAlertUnitAdapter.notifyDataSetChanged();
                    }
                }
                // Returning false leaves the SearchView to carry out its default handling as well.
                return false;
            }
        });

        setAdapter();
    }

    private void setAdapter() {
        mAlertUnitAdapter = new AlertUnitAdapter(getActivity());
        mAlertListView.setAdapter(mAlertUnitAdapter);
        mAlertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the search-filtered list.
                ALertUnitModel model = searchFilteredAlertUnitModels.get(i);
                startActivity(MapsActivity.getIntent(getActivity(), model));
            }
        });
    }

    public void reloadIfNeeded() {
        mStart = 0;
        // Fetches as a refresh, so the rows already shown stay in place until the response
        // replaces them.
        getAlertsFromServer(true);
    }

    public void getAlertsFromServer(final boolean isPullToRefresh) {
        String unitId = mUnitId;

        // Unit ids are compared ignoring case.
        if (alertFilterModel == null || !alertFilterModel.getUnitId().equalsIgnoreCase(mUnitId))
            alertFilterModel = new AlertFilterModel(unitId);


        mPullToRefreshSrl.setRefreshing(true);

        GetAllUnitAlertRequest getAllUnitAlertRequest = new GetAllUnitAlertRequest(getActivity());
        // The loader is none while the swipe spinner is refreshing, the footer for later pages and
        // the progress bar for the first page.
        getAllUnitAlertRequest.setLoader(mPullToRefreshSrl.isRefreshing() ? null : (mStart > 0 ? mFooterView : mLoadingPb));
        getAllUnitAlertRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean isSuccess, Object object, int subscriptionId) {
                if (isSuccess) {
                    // A failure hands over the server message, so the list is read only here.
                    List<ALertUnitModel> result = (List<ALertUnitModel>) object;

                    // The summary is formatted in the unit's zone, built by appending its zone
                    // value to "GMT".
                    alertFilterSummaryTv.setText(GenericUtility.getAlertFilterSummary(alertFilterModel, context, TimeZone.getTimeZone("GMT" + mContentUnitModel.getmTimeZone())));
                    filterSummaryLL.setVisibility(View.VISIBLE);

                    if (mStart == 0 && isPullToRefresh)
                        aLertUnitModels.clear();

                    // With mCount 20, a page of 12 ends paging; a full page of 20 keeps it open,
                    // so one more fetch may return an empty page.
                    mFetchedAll = result.size() < mCount;

                    // The first page replaces the loaded lists; a later page is appended to them.
                    if (mStart == 0) {
                        aLertUnitModels.clear();
                        searchFilteredAlertUnitModels.clear();
                    }

                    aLertUnitModels.addAll(result);
                    searchFilteredAlertUnitModels.addAll(result);
                    // The adapter shows the full loaded list, not the search-filtered one.
                    mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);

                    if (mPullToRefreshSrl == null) {
                        return;
                    }

                    mPullToRefreshSrl.setRefreshing(false);

                    // The empty notice depends on the adapter's row count after the new rows are
                    // set.
                    mEmptyTv.setVisibility(mAlertUnitAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    // The footer shows only while more pages may remain.
                    mFooterView.setVisibility(mFetchedAll ? View.GONE : View.VISIBLE);
                } else if (mPullToRefreshSrl != null) {
                    // On failure the spinner stops and paging UI hides, but the loaded lists are
                    // left as they were.
                    mPullToRefreshSrl.setRefreshing(false);
                    mFooterView.setVisibility(View.GONE);
                }

            }
        });

        // The "v5api" server is queried with the whole filter object, so its answer is always the
        // first page. Other servers are paged with mStart and mCount.
        if ("v5api".equals(User.getServerAPIVersion(getContext()))) {
            mStart = 0;
            getAllUnitAlertRequest.getAlertEventsFromAlertFilter(alertFilterModel);
            // Until the answer arrives, the empty notice and footer are hidden and the adapter is
            // rebound to the current list.
            mEmptyTv.setVisibility(View.GONE);
            mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);
            mFooterView.setVisibility(View.GONE);
        } else {
            getAllUnitAlertRequest.getAlertsFromServer(unitId, mStart, mCount);
            mEmptyTv.setVisibility(View.GONE);

            // A first-page fetch that is not a refresh clears the rows at once; a refresh keeps
            // the old rows until the response arrives.
            if (mStart == 0 && !isPullToRefresh) {
                aLertUnitModels.clear();
                mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);
                mFooterView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_optionsll:

                Intent intent = new Intent(context, AlertFilterActivity.class);
                Bundle bundle = new Bundle();
                // Same key that onViewCreated and onActivityResult read the filter from.
                bundle.putParcelable("alterFilterObject", alertFilterModel);
                bundle.putParcelable("contentUnitModel", mContentUnitModel);
                intent.putExtras(bundle);
                // Request code 0 is not checked in onActivityResult, so any result leads to a
                // reload.
                startActivityForResult(intent, 0);
                break;
        }
    }

    /**
     * Any return from the filter screen reloads from the first page. When no data comes back, the
     * previous filter is kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // An intent without the extra yields null, which getAlertsFromServer then replaces
            // with a fresh filter for the unit.
            alertFilterModel = data.getParcelableExtra("alterFilterObject");
        }
        aLertUnitModels.clear();
        searchFilteredAlertUnitModels.clear();
        mAlertUnitAdapter.setViewAllContentList(aLertUnitModels);
        mPullToRefreshSrl.setRefreshing(true);
        // The summary stays hidden until a successful response sets it again.
        filterSummaryLL.setVisibility(View.GONE);
        mStart = 0;
        getAlertsFromServer(true);
    }

    public String getmUnitId() {
        return mUnitId;
    }

    public void setmUnitId(String mUnitId) {
        this.mUnitId = mUnitId;
    }

    /**
     * Each call replaces both the handler and the runnable, so stopTimer cancels only the loop
     * from the most recent call.
     */
    public void updateTimeElapsed() {

        notifyTimeElapsedHandler = new Handler();
        timeCallBack = new Runnable() {
            @Override
            public void run() {
                mAlertUnitAdapter.notifyDataSetChanged();
                // The runnable reposts itself, so it keeps redrawing the rows every 5000 ms until
                // it is removed.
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
