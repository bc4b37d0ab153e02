/*
 * Shows the user's content units from the server, with live search, A–Z/Z–A reversal,
 * pull-to-refresh, a bottom tab bar whose selection lives in preferences, and a "more" menu for
 * admin, settings, logout and about. onCreate builds the view holder, header, tab state and
 * adapter before loadUnitList, which picks a request type by server API version. Each successful
 * fetch fills masterUnitsList, the unfiltered copy the search filters from, and contentUnitList,
 * which is sorted and handed to the adapter. Logout goes through a confirmation dialog. With push
 * support, it waits for a broadcast that push unregistration finished, then sends the logout
 * request and clears stored login data.
 */
package com.selsatia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.Utility.GenericUtility;
import com.selsatia.Utility.PushNotificationUtils;
import com.selsatia.adapter.ContentListAdapter;
import com.selsatia.base.BaseActivity;
import com.selsatia.constant.Constant;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.SortUnitsWrapper;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.GetAllConnectedUnitRequest;
import com.dornelor.requests.GetPUnitRequest;
import com.dornelor.requests.LogOutRequest;
import com.dornelor.server.BaseRequest;

import java.util.ArrayList;
import java.util.Collections;

public class ContentListActivity extends BaseActivity implements View.OnClickListener {

    private int offset = 0;
    /**
     * List currently given to the adapter; replaced by each fetch and each search change, and
     * reversed in place by the sort icon.
     */
    private ArrayList<ContentUnitModel> contentUnitList;
    private ContentListAdapter contentListAdapter;
    private LayoutNotificationViewHolder layoutNotificationViewHolder;
    private Context context;
    private AlertDialog.Builder logOutConfirmationDialog;
    private DialogInterface logoutDialogInterface;
    private User mUser;
    private PushTokenRegistrationReceiver pushTokenRegistrationReceiver;
    private HeaderLayout mHeaderLayout;

    private RelativeLayout headerLayout;
    private SearchView searchView;
    private ImageView sortImage;
    private ImageView backIcon;
    /**
     * Unfiltered units from the last successful fetch, copied before sorting, so it keeps the
     * server's order.
     */
    private ArrayList<ContentUnitModel> masterUnitsList;
    /**
     * Static, so the flag is shared by every instance of this activity; each non-empty fetch
     * resets it to true.
     */
    private static boolean sortAtoZ = true;
    private String searchString;

    //Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_notification_activity);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        context = this;
        mUser = new User(context);

        mFirebaseAnalytics.setCurrentScreen(null, "units_list", "units_list");
        // The holder is built before activateTab, setAdapter and loadUnitList because all of them
        // use its views; the adapter must exist before loadUnitList, whose callbacks write to it.
        layoutNotificationViewHolder = new LayoutNotificationViewHolder(findViewById(R.id.container_rl), this);
        initializeCustomFields();
        setHeader();
        activateTab();
        setAdapter();
        loadUnitList();

    }

    private void initializeCustomFields() {
        headerLayout = findViewById(R.id.header_rl);
        backIcon = headerLayout.findViewById(R.id.left_ib_click);
        sortImage = headerLayout.findViewById(R.id.sort_icon);
        // INVISIBLE rather than GONE, so the icon still takes its space in the header.
        backIcon.setVisibility(View.INVISIBLE);
        searchView = findViewById(R.id.search_units);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search Units");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mFirebaseAnalytics.logEvent("units_list_search", null);

                // Each change starts a new list, so matches from the previous query never carry
                // over.
                contentUnitList = new ArrayList<>();
                // Query and labels are both trimmed and lowercased, so matching is a
                // case-insensitive substring test; for example "  Pump" becomes "pump" and matches
                // a label "Main PUMP 2".
                searchString = newText.trim().toLowerCase();
                if (searchString == null || searchString.length() < 1) {
                    // Empty query restores the full list
                    if (masterUnitsList != null && masterUnitsList.size() >= 1) {
                        // Restored entries come back in server order, because masterUnitsList was
                        // copied before the fetched list was sorted.
                        contentUnitList.addAll(masterUnitsList);
                        contentListAdapter.setViewAllContentList(contentUnitList);
                        contentListAdapter.notifyDataSetChanged();
                    }
                    return true;
                } else {
                    if (masterUnitsList != null && masterUnitsList.size() > 0) {
                        for (ContentUnitModel unit : masterUnitsList
                        ) {
                            if (unit.getmLabel().toLowerCase().trim().contains(searchString)) {
                                contentUnitList.add(unit);
                                // The adapter is handed the list after every entry, match or not,
                                // so after the loop it holds all matches, or an empty list when
                                // nothing matched.
                                contentListAdapter.setViewAllContentList(contentUnitList);
                                contentListAdapter.notifyDataSetChanged();
                            } else {
                                contentListAdapter.setViewAllContentList(contentUnitList);
                                contentListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return false;
            }
        });

        sortImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("sort_units_tapped", null);
                // Reverses the current list in place rather than re-sorting it, so it only yields
                // Z–A when the list was in A–Z order, as it is right after a fetch; a filtered
                // list, which is in server order, is simply flipped.
                Collections.reverse(contentUnitList);
                sortAtoZ = !sortAtoZ;
                if (sortAtoZ) {
                    sortImage.setImageResource(R.drawable.sort_a_to_z);
                } else {
                    sortImage.setImageResource(R.drawable.sort_z_to_a);
                }
                contentListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed here and never reaches the default key handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-applies the tab highlight from preferences each time the activity comes back from
        // being stopped.
        activateTab();
    }

    private void activateTab() {
        // All four tabs are cleared first, so at most one is selected; a stored value outside 1–4
        // leaves none selected.
        layoutNotificationViewHolder.mLiveTv.setSelected(false);
        layoutNotificationViewHolder.mHistoryTv.setSelected(false);
        layoutNotificationViewHolder.mAlertTv.setSelected(false);
        layoutNotificationViewHolder.mMoreTv.setSelected(false);

        int activeTab = new selsaTiaPreferences(context).getactiveTab();

        switch (activeTab) {
            case 1:
                layoutNotificationViewHolder.mLiveTv.setSelected(true);
                break;
            case 2:
                layoutNotificationViewHolder.mHistoryTv.setSelected(true);
                break;
            case 3:
                layoutNotificationViewHolder.mAlertTv.setSelected(true);
                break;
            case 4:
                layoutNotificationViewHolder.mMoreTv.setSelected(true);
                break;
        }

        //Add All Tabs event on Firebase Analytics
        Bundle bundlePlayAnalytics = new Bundle();
        // Logged on every call, including from onCreate and onRestart, not only on tab taps.
        bundlePlayAnalytics.putInt("tab_index", activeTab);
        mFirebaseAnalytics.logEvent("activate_tab_tapped", bundlePlayAnalytics);

    }

    private void getPUnits() {
        GetPUnitRequest allUnitRequest = new GetPUnitRequest(this);
        // During a pull-to-refresh the swipe spinner is already visible, so no progress bar is
        // passed to the request.
        allUnitRequest.setLoader(layoutNotificationViewHolder.mPullToRefreshSrl.isRefreshing() ? null
                : layoutNotificationViewHolder.mLoadingPb);
        allUnitRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object data, int errorCode) {
                if (success) {
                    // The master copy is taken before sorting; the shown list is then sorted by
                    // label ascending, and the icon and sortAtoZ are reset to match that order.
                    contentUnitList = (ArrayList<ContentUnitModel>) data;
                    masterUnitsList = new ArrayList();
                    masterUnitsList.addAll(contentUnitList);
                    if (contentUnitList.size() > 0) {
                        searchView.setVisibility(View.VISIBLE);
                        sortImage.setImageResource(R.drawable.sort_a_to_z);
                        sortImage.setVisibility(View.VISIBLE);
                        Collections.sort(contentUnitList, new SortUnitsWrapper().new SortUnitsByUnitLabelAsc());
                        sortAtoZ = true;
                    }

                    // The adapter gets the list even when it is empty, and the empty text is shown
                    // only when the adapter count is zero.
                    contentListAdapter.setViewAllContentList(contentUnitList);
                    if (layoutNotificationViewHolder != null && layoutNotificationViewHolder.mPullToRefreshSrl != null) {
                        layoutNotificationViewHolder.mPullToRefreshSrl.setRefreshing(false);
                        layoutNotificationViewHolder.mEmptyTv.setVisibility(contentListAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                    }
                } else {
                    // On failure the adapter keeps whatever contentUnitList held before (last
                    // fetch or search result), and the empty view's text is replaced; later
                    // successes only toggle its visibility, so that text remains.
                    contentListAdapter.setViewAllContentList(contentUnitList);
                    layoutNotificationViewHolder.mPullToRefreshSrl.setRefreshing(false);
                    layoutNotificationViewHolder.mEmptyTv.setVisibility(View.VISIBLE);
                    layoutNotificationViewHolder.mEmptyTv.setText("Unable to list units");
                }
            }
        });

        // Sent only after the listener is attached, so the callback is in place for the response.
        allUnitRequest.getConnectedUnitsInServer();

    }

    /**
     * Same flow and callback as getPUnits, but built on GetAllConnectedUnitRequest.
     */
    private void getAllConnectedUnits() {
        GetAllConnectedUnitRequest allUnitRequest = new GetAllConnectedUnitRequest(this);
        allUnitRequest.setLoader(layoutNotificationViewHolder.mPullToRefreshSrl.isRefreshing() ? null
                : layoutNotificationViewHolder.mLoadingPb);
        allUnitRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object data, int errorCode) {
                if (success) {
                    contentUnitList = (ArrayList<ContentUnitModel>) data;
                    masterUnitsList = new ArrayList();
                    masterUnitsList.addAll(contentUnitList);
                    if (contentUnitList.size() > 0) {
                        searchView.setVisibility(View.VISIBLE);
                        sortImage.setImageResource(R.drawable.sort_a_to_z);
                        sortImage.setVisibility(View.VISIBLE);
                        Collections.sort(contentUnitList, new SortUnitsWrapper().new SortUnitsByUnitLabelAsc());
                        sortAtoZ = true;
                    }

                    contentListAdapter.setViewAllContentList(contentUnitList);
                    if (layoutNotificationViewHolder != null && layoutNotificationViewHolder.mPullToRefreshSrl != null) {
                        layoutNotificationViewHolder.mPullToRefreshSrl.setRefreshing(false);
                        layoutNotificationViewHolder.mEmptyTv.setVisibility(contentListAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                    }
                } else {
                    contentListAdapter.setViewAllContentList(contentUnitList);
                    layoutNotificationViewHolder.mPullToRefreshSrl.setRefreshing(false);
                    layoutNotificationViewHolder.mEmptyTv.setVisibility(View.VISIBLE);
                    layoutNotificationViewHolder.mEmptyTv.setText("Unable to list units");
                }
            }
        });

        allUnitRequest.getConnectedUnitsInServer();

    }

    private void setHeader() {
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        // Title is the logged-in domain, with an alerts icon on the right.
        mHeaderLayout.setHeaderWithRightHasIcon(0, Constant.LOGGED_IN_DOMAIN, R.drawable.ic_alerts_hover);
        // The left button goes back; the right one logs an event and opens the full alert list.
        mHeaderLayout.setListener(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("all_alerts_button_tapped", null);
                startActivity(AllAlertListActivity.getIntent(ContentListActivity.this));

            }
        });
    }

    private void setAdapter() {
        contentListAdapter = new ContentListAdapter(context);
        layoutNotificationViewHolder.mNotificationListLv.setAdapter(contentListAdapter);
    }

    /**
     * Picks the request by server API version: "v5api" selects getPUnits.
     */
    private void loadUnitList(){
        // Any other value, including null, falls through to getAllConnectedUnits; pull-to-refresh
        // also comes through here.
        if("v5api".equals(User.getServerAPIVersion(context))){
            getPUnits();
        }else {
            getAllConnectedUnits();
        }
    }


    /**
     * Finds the list screen's views under the root container, connects pull-to-refresh to
     * loadUnitList, and sends taps on the four tabs, the container and the header to the
     * activity's onClick.
     */
    public class LayoutNotificationViewHolder {

        public RelativeLayout mContainerRl;

        public RelativeLayout mHeaderRl;

        public ListView mNotificationListLv;

        private final TextView mLiveTv;

        private final TextView mHistoryTv;

        private final TextView mAlertTv;

        private final TextView mMoreTv;

        private TextView mEmptyTv;

        private ProgressBar mLoadingPb;

        private SwipeRefreshLayout mPullToRefreshSrl;

        public LayoutNotificationViewHolder(View view, View.OnClickListener listener) {

            // The view passed in is container_rl itself, and findViewById matches a view's own id,
            // so this returns that same view.
            mContainerRl = view.findViewById(R.id.container_rl);

            mHeaderRl = view.findViewById(R.id.header_rl);

            mNotificationListLv = view.findViewById(R.id.notification_list_lv);

            mLiveTv = view.findViewById(R.id.live_tv);
            mHistoryTv = view.findViewById(R.id.history_tv);
            mAlertTv = view.findViewById(R.id.alert_tv);
            mMoreTv = view.findViewById(R.id.more_tv);
            mLoadingPb = view.findViewById(R.id.loading_pb);
            mEmptyTv = view.findViewById(R.id.empty_tv);
            mPullToRefreshSrl = view.findViewById(R.id.pull_to_refresh_srl);
            mPullToRefreshSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mFirebaseAnalytics.logEvent("units_list_refresh", null);
                    loadUnitList();
                }
            });

            mLiveTv.setOnClickListener(listener);
            mHistoryTv.setOnClickListener(listener);
            mAlertTv.setOnClickListener(listener);
            mMoreTv.setOnClickListener(listener);
            // Container and header taps have no case of their own in onClick and reach
            // BaseActivity.onClick through the default branch.
            mContainerRl.setOnClickListener(listener);
            mHeaderRl.setOnClickListener(listener);
        }
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, ContentListActivity.class);
    }

    public void onClick(View view) {
        // A tab tap writes the preference and calls activateTab only when that tab is not already
        // selected, so repeat taps log no event.
        switch (view.getId()) {

            case R.id.live_tv:
                if (!layoutNotificationViewHolder.mLiveTv.isSelected()){
                    new selsaTiaPreferences(context).setactiveTab(1);
                    activateTab();
                }
                break;
            case R.id.history_tv:
                if (!layoutNotificationViewHolder.mHistoryTv.isSelected()){
                    new selsaTiaPreferences(context).setactiveTab(2);
                activateTab();
            }
                break;
            case R.id.alert_tv:
                if (!layoutNotificationViewHolder.mAlertTv.isSelected()){
                    new selsaTiaPreferences(context).setactiveTab(3);
                    activateTab();
                }
                break;

            case R.id.more_tv:
                // The more tab never changes the selection; it only opens the popup menu.
                onMoreClick(view);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void onMoreClick(View view) {
        //Add Menu Tapped On Firebase Analytics
        mFirebaseAnalytics.logEvent("menu_tapped", null);
        PopupMenu popup = new PopupMenu(this, view);
        Menu popupMenu = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.more_menu, popupMenu);
        boolean isAdmin = mUser.isAdmin();
        // The item with id zero is visible only to admins; the click handler below matches items
        // by title, not by id.
        popupMenu.findItem(R.id.zero).setVisible(isAdmin);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Titles are compared case-insensitively with string resources; an item matching
                // none of them returns false, leaving the click unhandled.
                if (getString(R.string.Admin).equalsIgnoreCase(item.getTitle().toString())) {
                    //Add Admin Tapped On Firebase Analytics
                    mFirebaseAnalytics.logEvent("admin_tapped", null);
                    ArrayList<ContentUnitModel> unitList = contentListAdapter.getUnits(false);
                    // The units the adapter reports are passed to the admin screen inside the
                    // intent.
                    startActivityWithAnim(AdminActivity.getIntent(ContentListActivity.this, unitList));
                    return true;
                }
                if (getString(R.string.Settings).equalsIgnoreCase(item.getTitle().toString())) {
                    //Add Settings Tapped On Firebase Analytics
                    mFirebaseAnalytics.logEvent("settings_tapped", null);
                    startActivityWithAnim(SettingsActivity.getIntent(ContentListActivity.this));
                    return true;
                }

                if (getString(R.string.Logout).equalsIgnoreCase(item.getTitle().toString())) {
                    //Add Log Out Tapped On Firebase Analytics
                    mFirebaseAnalytics.logEvent("logout_tapped", null);
                    // Runs before the confirmation dialog appears, so the stored password for the
                    // current server is removed even when the user then cancels.
                    new DbHandler(V5Application.getAppContext(), null, null, 1).removePasswordFromDb(new selsaTiaPreferences(context).getserverAddress());

                    showLogoutConfirmationDialog();
                    return true;
                }

                if (getString(R.string.ABOUT_APP).equalsIgnoreCase(item.getTitle().toString())) {
                    //Add About App Tapped On Firebase Analytics
                    mFirebaseAnalytics.logEvent("about_app_tapped", null);
                    startActivityWithAnim(AboutAppActivity.getIntent(ContentListActivity.this));
                    return true;
                }

                return false;
            }
        });

        popup.show();


    }

    private void showLogoutConfirmationDialog() {
        logOutConfirmationDialog = new AlertDialog.Builder(this);
        logOutConfirmationDialog.setIcon(null);
        logOutConfirmationDialog.setTitle(R.string.Log_Out);
        String message = getString(R.string.are_you_sure);
        if (mUser.isPushSupport()) {
            // The push warning is appended only when push is supported, matching the two logout
            // paths below.
            message += "\n\n" + getString(R.string.you_will_not_receive_push);
        }
        logOutConfirmationDialog.setMessage(message);
        logOutConfirmationDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is kept so clearDataAndShowLogin can dismiss it later, possibly from
                // the broadcast receiver.
                logoutDialogInterface = dialog;
                mFirebaseAnalytics.logEvent("logout_tapped", null);
                String serverAddress = new selsaTiaPreferences(context).getserverAddress();

                if (mUser.isPushSupport()) {
                    // With push, logout waits for the unregister broadcast. The receiver is
                    // registered before unregistration starts so that broadcast can be delivered
                    // to it. Without push, logout proceeds at once.
                    pushTokenRegistrationReceiver = new PushTokenRegistrationReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(getString(R.string.PUSH_TOKEN_UN_REGISTER_INTENT_FILTER));
                    registerReceiver(pushTokenRegistrationReceiver, intentFilter);
                    PushNotificationUtils.unRegisterFromPushNotification(serverAddress, context);
                } else {
                    clearDataAndShowLogin();
                }

            }
        });
        logOutConfirmationDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        logOutConfirmationDialog.show();
    }

    private void clearDataAndShowLogin() {

        if (logoutDialogInterface != null) {
            logoutDialogInterface.cancel();
        }

        // The receiver is unregistered and nulled, so a second call does not try to unregister it
        // again.
        if (pushTokenRegistrationReceiver != null) {
            unregisterReceiver(pushTokenRegistrationReceiver);
            pushTokenRegistrationReceiver = null;
        }

        LogOutRequest logOutRequest = new LogOutRequest(context);
        logOutRequest.LogOutRequestServer();
        // On completion the success flag is not checked: the password, user data and cookies are
        // cleared, and every activity is finished in favour of the login screen.
        logOutRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object data, int errorCode) {
                new DbHandler(V5Application.getAppContext(), null, null, 1).removePasswordFromDb(new selsaTiaPreferences(context).getserverAddress());
                User.clear(ContentListActivity.this);
                GenericUtility.clearCookies();
                finishAllAndStartLogin(ContentListActivity.this);
            }
        });

    }

    /**
     * Listens for the push-unregister action registered during logout and then finishes the logout
     * through clearDataAndShowLogin.
     */
    public class PushTokenRegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getString(R.string.PUSH_TOKEN_UN_REGISTER_INTENT_FILTER))) {
                clearDataAndShowLogin();
            }
        }
    }

}
