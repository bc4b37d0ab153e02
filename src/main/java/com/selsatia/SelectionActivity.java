/*
 * Lets the user pick one value from a list and applies it: a host URL, a live-streaming protocol
 * or a history length, chosen by the int "TYPE" extra. onCreate copies every server URL stored in
 * the database into preferences. onStart then rebuilds the adapter, fills it for the current type
 * and draws the header, whose title comes from that fill. Picking a host clears the current user
 * and stores the address. If the database holds a non-empty user and password for that host, the
 * screen logs in and opens the content list; otherwise it returns to the login screen. For the
 * other types, a pick only records DefaultValue, and the header's save action writes it to
 * preferences and closes the screen.
 */
package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selsatia.Utility.PushNotificationUtils;
import com.selsatia.adapter.SelectionsettingAdapter;
import com.selsatia.base.BaseActivity;
import com.selsatia.base.BaseAnimation;
import com.selsatia.constant.Constant;
import com.selsatia.interfaces.EditSelectionListner;
import com.selsatia.interfaces.SelectionSettingListener;
import com.selsatia.model.ExistsServerUser;
import com.selsatia.model.User;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.LoginRequest;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionActivity extends BaseActivity {

    private Context                         context;
    private SelectionsettingAdapter         selectionAdapter;

    private SelectionViewHolder selectionViewHolder;

    /**
     * The list type, read from the "TYPE" extra. Defaults to Constant.SERVER_ADDRESS when the
     * extra is absent.
     */
    private int                             mComingFrom;
    /**
     * Assigned in setAdapterList, so setHeader must run after it; onStart keeps that order.
     */
    private String                          mWindowTitle;
    private HeaderLayout                    mHeaderLayout;
    private int                             mSportId = 0;
    /**
     * The last non-host pick. It stays null until a row is chosen, and saving while it is null
     * rewrites the value already stored.
     */
    private String                          DefaultValue;



    /**
     * A host pick acts at once. Any other type only remembers the chosen string until the user
     * saves.
     */
    SelectionSettingListener selectionSettingListener = new SelectionSettingListener() {
        @Override
        public void onSettingSelection(int settingType, String selectedUrl) {

            if (settingType == Constant.SERVER_ADDRESS) {

                // The current user is cleared before the new address is stored and before any
                // login attempt.
                User.clear(SelectionActivity.this);
                new selsaTiaPreferences(context).setserverAddress(selectedUrl);

                DbHandler dbHandler = new DbHandler(V5Application.getAppContext(), null, null, 3);
                // Auto-login needs a database match with both a non-empty user and a non-empty
                // password. For example, a stored user "a" with an empty password goes to the
                // login screen instead.
                if (dbHandler.CheckIsDataAlreadyInDBorNot(selectedUrl) != null) {
                    ExistsServerUser existsServerUser = dbHandler.CheckIsDataAlreadyInDBorNot(selectedUrl);
                    if (existsServerUser.getmUser().length() > 0 && existsServerUser.getmPassword().length() > 0) {

                        loginRequest(existsServerUser.getmUser(), existsServerUser.getmPassword(), selectedUrl, existsServerUser.getmDomain());
                    } else {
                        finishAllAndStartLogin(SelectionActivity.this);
                        finish();
                    }
                } else {
                    finishAllAndStartLogin(SelectionActivity.this);
                    finish();
                }
            } else {
                DefaultValue = selectedUrl;
            }
        }
    };



    /**
     * After a delete, the adapter is rebuilt and refilled so the list shows the entries that
     * remain.
     */
    private SelectionsettingAdapter.ItemDeleteListener mItemDeleteListener = new SelectionsettingAdapter.ItemDeleteListener() {
        @Override
        public void onItemDelete() {
            setAdapter();
            setAdapterList();
        }
    };


    private EditSelectionListner mEditSelectionListner = new EditSelectionListner() {
        @Override
        public void onSettingSelection(int type, String selectedUrl) {

                Intent intent = EditServerUrlActivity.getIntent(context);
                intent.putExtra("url", selectedUrl);
                // REORDER_TO_FRONT brings an existing instance of the edit screen forward instead
                // of stacking a new one. Request code 101 is the same one the add screen uses.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityWithResultAnim(intent, 101);

        }
    };
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.selection_activity);
        context = this;

        mComingFrom = getIntent().getIntExtra("TYPE",Constant.SERVER_ADDRESS);
        DbHandler dbHandler=new DbHandler(V5Application.getAppContext(),null,null,1);
        // The database URLs replace the stored preference list on every create. The HashSet
        // collapses duplicate rows, so two rows with the same URL become one entry.
        Set< String > mHashSet = new HashSet< String >();
        mHashSet.addAll(dbHandler.getAllServerUrl());
        new selsaTiaPreferences(context).sethttpUrlList(mHashSet);

        // Built once per create. The click listener is this activity, whose onClick does not act
        // on the view.
        selectionViewHolder = new SelectionViewHolder(findViewById(R.id.container_rl), this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        setAdapter();
        setAdapterList();
        setHeader();
    }

    private void setAdapterList() {
        List<String> selectionList = new ArrayList<>();

        // For a type not matched below, the list stays empty and mWindowTitle keeps its previous
        // value, which is null on the first pass.
        switch (mComingFrom) {
            case Constant.SERVER_ADDRESS:
            // Copies the stored set, so the row order is whatever that set yields, not insertion
            // order.
            selectionList = new ArrayList<String>(new selsaTiaPreferences(context).gethttpUrlList());
                mWindowTitle = "Host URLs";
                break;

            case Constant.PREFERD_STREAM:
                mWindowTitle = "Preferred Live Streaming";
                selectionList.add("RTSP");
                selectionList.add("HLS");
                break;

            case Constant.HISTORY_LENGTH:
                mWindowTitle = "History Play";
                selectionList = new ArrayList<>(new selsaTiaPreferences(context).getHistoryLengthList());
                break;
        }
        // Called with the newly built adapter each time. Setting it on the ListView afterwards
        // makes the rows show up.
        selectionAdapter.setList(selectionList, mComingFrom);
        selectionViewHolder.mSelectionLv.setAdapter(selectionAdapter);


    }


    /**
     * Each call makes a new adapter wired to the select, delete and edit listeners, dropping any
     * earlier adapter and its list.
     */
    private void setAdapter() {
        selectionAdapter = new SelectionsettingAdapter(context,
                selectionSettingListener, mItemDeleteListener, mEditSelectionListner);

    }

    /**
     * Builds an explicit intent for this screen. Callers choose the list through the int "TYPE"
     * extra.
     */
    public static Intent getIntent(Context packageContext) {
        return new Intent(packageContext, SelectionActivity.class);
    }

    private void setHeader() {
        mHeaderLayout   = new HeaderLayout(findViewById(R.id.header_rl));
        // The right-hand label is ADD for the host list and SAVE for every other list type.
        mHeaderLayout.setHeader(R.drawable.back_arrow, mWindowTitle, (mComingFrom==Constant.SERVER_ADDRESS)?R.string.ADD:R.string.SAVE);
        // The first listener adds or saves, the second cancels and goes back, and the third does
        // nothing.
        mHeaderLayout.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Host list: open the add-server screen; other lists: save the chosen value
                if (mComingFrom == Constant.SERVER_ADDRESS) {
                    Intent intent = AddServerActivity.getIntent(SelectionActivity.this);
                    intent.putExtra("TYPE", Constant.SERVER_ADDRESS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityWithResultAnim(intent, 101);
                } else {

                    switch (mComingFrom) {
                        case Constant.SERVER_ADDRESS:
                            new selsaTiaPreferences(context).setserverAddress(DefaultValue);
                            Config.SERVICE_URL = DefaultValue;
                            break;

                        case Constant.PREFERD_STREAM:
                            // A null DefaultValue writes back the stream already stored, so saving
                            // without a pick leaves the setting unchanged.
                            new selsaTiaPreferences(context).setStream(DefaultValue == null
                                    ? new selsaTiaPreferences(context).getstream()
                                    : DefaultValue);
                            break;

                        case Constant.HISTORY_LENGTH:
                            // Works the same way as the stream case: with no pick, the current
                            // history length is written back unchanged.
                            new selsaTiaPreferences(context).sethistoryLength(DefaultValue == null
                                    ? new selsaTiaPreferences(context).gethistoryLength()
                                    : DefaultValue);
                            break;
                    }

                    // Reports RESULT_OK to the caller only on this save path. The cancel listener
                    // below reports RESULT_CANCELED.
                    setResult(RESULT_OK);
                    onBackPressed();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    public class SelectionViewHolder {
        public RelativeLayout       mContainerRl;
        public RelativeLayout       mHeaderRl;

        public ListView mSelectionLv;
        public SelectionViewHolder(View view, View.OnClickListener listener) {
            // All three ids are looked up under the passed root view. The container and header get
            // the given listener.
            mContainerRl = (RelativeLayout) view.findViewById(R.id.container_rl);
            mHeaderRl = (RelativeLayout) view.findViewById(R.id.header_rl);
            mSelectionLv = (ListView) view.findViewById(R.id.league_lv);

            mContainerRl.setOnClickListener(listener);
            mHeaderRl.setOnClickListener(listener);
        }
    }


    private void loginRequest(String username, String password, final String mHTTPStr, String domain) {

        if (!URLUtil.isValidUrl(mHTTPStr)) {

            Toast.makeText(context, "Please enter valid host url", Toast.LENGTH_LONG).show();
        }
        // The global service URL is switched to the chosen host before the login request is built.
        Config.SERVICE_URL = mHTTPStr;
        LoginRequest loginRequest = new LoginRequest(this);
        loginRequest.LoginRequestServer(username, password, domain);




        loginRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean success, Object objResponse, int requestId) {
                // On success, the user, cookies, Set-Cookie header and server URL are persisted,
                // and the host is added to the stored URL list. A push token is registered only if
                // the user supports push. Any failure sends the app back to the login screen.
                if (success) {
                    User user = (User) objResponse;
                    user.persist(SelectionActivity.this);
                    User.persistCookie(SelectionActivity.this, Config.COOKIES);
                    User.persistSetCookieHeader(SelectionActivity.this, Config.setCookieHeader);
                    User.persistServerUrl(SelectionActivity.this, mHTTPStr);
                    addHttpUrlintoPreference(mHTTPStr);
                    if (user.isPushSupport())
                        PushNotificationUtils.registerFCMTokenToServer(mHTTPStr, context);

                    startActivityWithAnim(
                            ContentListActivity.getIntent(context),
                            BaseAnimation.EFFECT_TYPE.TAB_SLIDE);
                    finishActivityWithAnim();
                    // Still runs after finishActivityWithAnim, because finishing does not stop the
                    // rest of this callback.
                    new selsaTiaPreferences(context).setserverAddress(mHTTPStr);

                } else {
                    finishAllAndStartLogin(SelectionActivity.this);
                }
            }
        });
    }



    private void addHttpUrlintoPreference(String alUrl) {
        Set< String > mHashSet = new selsaTiaPreferences(context).gethttpUrlList();
        // A missing stored set becomes an empty one. Adding a URL already present leaves the set's
        // size unchanged.
        if (mHashSet == null)
            mHashSet = new HashSet< String >();
        mHashSet.add(alUrl);
        new selsaTiaPreferences(context).sethttpUrlList(mHashSet);


    }
}
