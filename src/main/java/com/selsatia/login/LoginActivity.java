/*
 * Runs the login screen. At start it either restores a saved session from stored user data and
 * goes straight to the content list, or fills the form from saved server addresses and stored
 * credentials. Two pick-lists let the user choose a saved host URL and then one of that host's
 * domains, and each pick refills the username and password from the local database. loginRequest
 * checks the fields and sends the login. On success it stores the user, cookies, URL and encrypted
 * password, then opens the content list.
 */
package com.selsatia.login;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.ContentListActivity;
import com.selsatia.DbHandler;
import com.selsatia.R;
import com.selsatia.PasswordCipher;
import com.selsatia.Utility.ErrorLayout;
import com.selsatia.Utility.PushNotificationUtils;
import com.selsatia.Utility.V5DateUtils;
import com.selsatia.V5Application;
import com.selsatia.adapter.CustomSpinnerProfileAdapter;
import com.selsatia.base.BaseActivity;
import com.selsatia.base.BaseAnimation;
import com.selsatia.constant.Constant;
import com.selsatia.model.ExistsServerUser;
import com.selsatia.model.User;
import com.selsatia.selsaTiaPreferences;
import com.dornelor.requests.LoginRequest;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.dornelor.utility.KeyboardUtil;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class LoginActivity extends BaseActivity implements OnClickListener,

        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private EditText mEmailEt, mPasswordEt, mHTTpURLET, mDomainEt;
    /**
     * Trimmed copies of the form values taken in loginRequest; after a successful login mPassStr
     * holds the encrypted password and mDomainStr the domain id the server returned.
     */
    private String mEmailStr, mPassStr, mDomainStr, mHTTPStr;
    private ErrorLayout mErrorLayout;
    private ImageView mDropDownIv, domainDropDownIv;
    /**
     * Built only when a saved URL set exists; the URL arrow's click listener is attached only in
     * that case, so onClick never reaches this adapter while it is null.
     */
    private CustomSpinnerProfileAdapter adapter;

    private Button mLoginBtn;
    private Context mContext;
    private static SharedPreferences mSharedPreferences;
    private ArrayList<String> domainList;
    private ArrayAdapter domainListAdapter;
    private TextInputLayout passwordLayout;
    private TextView appVersionTv;
    private PasswordCipher passwordCipher;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * controlInitialization runs before the session check, so the form is set up even when the
     * screen hands over at once; the hand-over needs both stored user data and a non-empty stored
     * cookie, otherwise the filled form stays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_new);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mContext = this;
        mFirebaseAnalytics.setCurrentScreen(null, "login", "login");

        mErrorLayout = new ErrorLayout(findViewById(R.id.error_rl));
        controlInitialization();

        if (!User.isEmpty(this)) {
            // The stored cookie goes into the shared Config before any server call below uses it.
            Config.COOKIES = User.getCookie(this);
            User user = new User(this);

            Crashlytics.setString("user_name",user.getUserId());
            Crashlytics.setString("domain_id",user.getDomainId());
            Crashlytics.setString("timezone_pref ",user.getTimeZonePrefs() != null
                    ? user.getTimeZonePrefs().getTimeZonePref() : "");

            // Only a non-null stored preference replaces the app-wide V5DateUtils setting;
            // otherwise the current value is kept.
            if(user.getTimeZonePrefs()!=null){
                V5DateUtils.appWideTimePref = user.getTimeZonePrefs();
            }
            Config.setCookieHeader = User.getSetCookieHeader(this);
            if (!Config.COOKIES.equalsIgnoreCase("")) {
                Config.SERVICE_URL = User.getServerUrl(this);

                Crashlytics.setString("gw_url",Config.SERVICE_URL);

                if(user.isPushSupport()){
                    PushNotificationUtils.registerFCMTokenToServer(Config.SERVICE_URL, this);
                }
                startActivityWithAnim(ContentListActivity.getIntent(mContext), BaseAnimation.EFFECT_TYPE.TAB_SLIDE);
                finishActivityWithAnim();
            }
        }
    }

    /**
     * Finds the views and wires listeners, then fills the URL, domain, username and password from
     * preferences and the local database. The domain list and the stored user are both looked up
     * by the URL that was just placed in the field, which is why the URL is set first.
     */
    private void controlInitialization() {
        Date date = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int VERSION = cal.get(Calendar.YEAR);

        mEmailEt = (EditText) findViewById(R.id.email_et);
        mHTTpURLET = (EditText) findViewById(R.id.http_url);
        mPasswordEt = (EditText) findViewById(R.id.password_et);
        mDomainEt = (EditText) findViewById(R.id.domain_et);

        mLoginBtn = (Button) findViewById(R.id.Login_button);
        mDropDownIv = (ImageView) findViewById(R.id.drop_down_iv);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_layout);
        domainDropDownIv = (ImageView) findViewById(R.id.domain_drop_down);
        appVersionTv = (TextView) findViewById(R.id.app_version_tv);
        // The show-password toggle starts enabled; filling a stored password turns it off, and
        // onTextChangeListener turns it back on when the field is emptied.
        passwordLayout.setPasswordVisibilityToggleEnabled(true);
        mPasswordEt.addTextChangedListener(new onTextChangeListener());

        mLoginBtn.setOnClickListener(this);
        domainDropDownIv.setOnClickListener(this);

        DbHandler db = new DbHandler(V5Application.getAppContext(), null,
                null, 1);
        passwordCipher = new PasswordCipher();

        appVersionTv.setText("V5 VMS, Version " + "1.6.7" + "(" + 50 + ")");

        // GET EDIT TEXT INTIALISATION
        selsaTiaPreferences sharedPreferences = new selsaTiaPreferences(mContext);
        // With no saved URL set, no adapter is built and the URL arrow gets no click listener.
        Set<String> httpUrlSet = sharedPreferences.gethttpUrlList();
        if (httpUrlSet != null) {
            ArrayList<String> httpUrlList = new ArrayList<String>(httpUrlSet);
            adapter = new CustomSpinnerProfileAdapter<String>(mContext,
                    R.layout.layout_durationlist_row, httpUrlList, true,
                    Constant.LIVE);
            mDropDownIv.setOnClickListener(this);
        }else {
            mDropDownIv.setOnClickListener(null);
        }
        selsaTiaPreferences serverPreferences = new selsaTiaPreferences(mContext);
        String httpServerAddress = serverPreferences.getserverAddress();
        mHTTpURLET.setText(httpServerAddress);

        ExistsServerUser isAvailable = null;

        // Domains saved for the last used server; when there is at least one, the domain arrow is
        // shown and the first domain is filled in, otherwise the arrow keeps its layout
        // visibility.
        domainList = db.getDomainListForUrl(httpServerAddress);
        domainListAdapter = new CustomSpinnerProfileAdapter<String>(mContext,
                R.layout.layout_durationlist_row, domainList, true,
                Constant.LIVE);
        if(domainList!=null&&domainList.size()>0) {
            domainDropDownIv.setVisibility(View.VISIBLE);
            mDomainEt.setText(domainList.get(0));
        }
        // Stored user for that URL; the username and password are filled from it, and an empty
        // stored password leaves the toggle enabled.
        isAvailable = db.CheckIsDataAlreadyInDBorNot(httpServerAddress);
        if (isAvailable != null) {
            String pass = isAvailable.getmPassword();
            passwordLayout.setPasswordVisibilityToggleEnabled(false);
            mEmailEt.setText(isAvailable.getmUser() != null ? isAvailable
                    .getmUser() : "");
            // A null or empty stored password both become "".
            pass = (pass != null && pass.length() >= 1) ? pass : "";
            if(pass.length()<1){
                passwordLayout.setPasswordVisibilityToggleEnabled(true);
            }
            mPasswordEt.setText(pass);
        }

        // Pressing Done on the password, URL or domain keyboard submits the form the same way the
        // login button does.
        mPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideSoftKeyboard(mPasswordEt);
                    loginRequest();
                    handled = true;
                }
                return handled;
            }
        });

        mHTTpURLET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pTextView, int pI, KeyEvent pKeyEvent) {
                boolean handled = false;
                if (pI == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideSoftKeyboard(mHTTpURLET);
                    loginRequest();
                    handled = true;
                }
                return handled;
            }
        });

        mDomainEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView pTextView, int pI, KeyEvent pKeyEvent) {
                boolean handled = false;
                if (pI == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideSoftKeyboard(mHTTpURLET);
                    loginRequest();
                    handled = true;
                }
                return handled;
            }
        });

    }

    public static Intent getIntent(Context context){
        return new Intent(context,LoginActivity.class);
    }

    @Override
    public void onClick(View v) {
        // Each list dialog opens only when its adapter holds at least one entry, so tapping an
        // arrow with an empty history does nothing.
        switch (v.getId()) {
            case R.id.drop_down_iv:{
                if (adapter.getCount() > 0) {
                    showHttpSelDialog();
                }
                break;
            }
            case R.id.domain_drop_down:{
                if (domainListAdapter.getCount() > 0) {
                    showDomainList();
                }
                break;
            }
            case R.id.Login_button: {
                mFirebaseAnalytics.logEvent("login_tapped",null);
                loginRequest();
                break;
            }
        }
    }

    /**
     * Shows the domains of the current URL; picking one looks up the saved entry for the URL in
     * the field plus that domain. A match fills the username and the decrypted password, while no
     * match leaves both fields as they are and enables the toggle.
     */
    private void showDomainList() {
        final Dialog listDialog = new Dialog(this,R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
        listDialog.setCanceledOnTouchOutside(true);
        listDialog.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_main, null);

        ListView lv = (ListView) convertView.findViewById(R.id.custom_list);

        lv.setAdapter(domainListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pAdapterView, View pView, int pI, long pL) {
                String selectedDomain = (String) pAdapterView.getItemAtPosition(pI);
                DbHandler db = new DbHandler(V5Application.getAppContext(), null, null, 1);
                ExistsServerUser isAvailable = db.CheckIfUrlDomainComboExists(mHTTpURLET.getText().toString(), selectedDomain);
                if (isAvailable != null) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                    mEmailEt.setText(isAvailable.getmUser() != null ? isAvailable.getmUser() : "");
                    String enc = isAvailable.getmPassword();
                    enc = (enc != null && enc.length() >= 1) ? enc : "";
                    if(enc.length()<1){
                        passwordLayout.setPasswordVisibilityToggleEnabled(true);
                    }
                    // loginRequest stores passwords after passwordCipher.enc, so dec turns the
                    // stored text back into the typed password before it is shown.
                    String dec = passwordCipher.dec(enc);
                    mPasswordEt.setText(dec);
                    String tempDomain = isAvailable.getmDomain();
                    if (tempDomain != null && tempDomain.length() > 0) {
                        mDomainEt.setText(tempDomain);
                    }
                }else {
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }
                // Runs after either branch, so the field always ends with the picked domain, even
                // when a stored domain was written above.
                mDomainEt.setText(selectedDomain);
                listDialog.dismiss();
            }
        });

        listDialog.setContentView(convertView);
        listDialog.show();
    }

    /**
     * Shows the saved URLs; picking one refills the credentials for that URL, gives the domain
     * adapter that URL's domains, and then sets the domain field and arrow from the new list.
     */
    private void showHttpSelDialog() {

        final Dialog listDialog = new Dialog(this, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
        listDialog.setCanceledOnTouchOutside(true);
        listDialog.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_main, null);

        ListView lv = (ListView) convertView.findViewById(R.id.custom_list);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View selectedItem,
                                    int position, long pLong) {
                String selectedHttpUrl = (String) adapterView.getItemAtPosition(position);

                DbHandler db = new DbHandler(V5Application.getAppContext(),
                        null, null, 1);

                ExistsServerUser isAvailable = db.CheckIsDataAlreadyInDBorNot(selectedHttpUrl);
                if (isAvailable != null) {
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                    mEmailEt.setText(isAvailable.getmUser() != null ? isAvailable.getmUser() : "");
                    String tempPass = isAvailable.getmPassword();
                    tempPass = (tempPass != null && tempPass.length() >= 1) ? tempPass : "";
                    if(tempPass.length()<1){
                        passwordLayout.setPasswordVisibilityToggleEnabled(true);
                    }
                    mPasswordEt.setText(tempPass);
                    // The adapter is handed the new list, so the domain picker shows this URL's
                    // domains.
                    domainList = db.getDomainListForUrl(selectedHttpUrl);
                    ((CustomSpinnerProfileAdapter) domainListAdapter).setList(domainList);
                } else {
                    // With no stored user for the URL, the domain list is cleared as well, so the
                    // check below hides the arrow and empties the field.
                    domainList =null;
                    ((CustomSpinnerProfileAdapter) domainListAdapter).setList(domainList);
                    passwordLayout.setPasswordVisibilityToggleEnabled(true);
                }

                // For example, a URL with saved domains [a, b] shows the arrow and fills in a,
                // while a URL with none hides the arrow and blanks the field.
                if(domainList==null||domainList.size()<1){
                    domainDropDownIv.setVisibility(View.GONE);
                    mDomainEt.setText("");
                }else {
                    domainDropDownIv.setVisibility(View.VISIBLE);
                    mDomainEt.setText(domainList.get(0));
                }

                mHTTpURLET.setText(selectedHttpUrl);
                listDialog.dismiss();
            }
        });

        listDialog.setContentView(convertView);
        listDialog.show();

    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode,
                                    Intent pData) {
        super.onActivityResult(pRequestCode,pResultCode,pData);


    }

    /**
     * Reads and trims all four fields, then checks them in order: username, password, host URL,
     * URL format. It shows only the first failing message; for example, an empty username and an
     * empty password show just the username message. The request is sent only when every check
     * passes.
     */
    private void loginRequest() {
        mEmailStr = mEmailEt.getText().toString().trim();
        mPassStr = mPasswordEt.getText().toString().trim();

        mHTTPStr = mHTTpURLET.getText().toString().trim();
        mDomainStr = mDomainEt.getText().toString().trim();

        Crashlytics.setString("user_name",mEmailStr);
        Crashlytics.setString("gw_url",mHTTPStr);
        // Holds the app name string until a login succeeds and replaces it with the returned
        // domain id.
        Constant.LOGGED_IN_DOMAIN = mContext.getResources().getString(R.string.app_name);

        // A blank domain is still sent, as an empty string; only a non-blank one is recorded for
        // crash reports.
        if (mDomainStr != null && mDomainStr.length() >= 1) {
            Crashlytics.setString("domain_id",mDomainStr);
        } else {
            mDomainStr = "";
        }

        if (TextUtils.isEmpty(mEmailStr)) {
            mErrorLayout.showError("Please enter username", false);
        } else if (TextUtils.isEmpty(mPassStr)) {
            mErrorLayout.showError("Please enter Password", false);
        } else if (TextUtils.isEmpty(mHTTPStr)) {
            mErrorLayout.showError("Please enter host url", false);
        } else if (!URLUtil.isValidUrl(mHTTPStr)) {
            mErrorLayout.showError("Please enter valid host url", false);
        }else {

            // The entered URL replaces the shared Config.SERVICE_URL before the request object is
            // created.
            Config.SERVICE_URL = mHTTPStr;
            LoginRequest request = new LoginRequest(this);
            request.LoginRequestServer(mEmailStr, mPassStr, mDomainStr);
            request.setRequestListener(new BaseRequest.RequestListener() {
                @Override
                public void onComplete(boolean isSuccess, Object response, int requestcode) {
                    if (isSuccess) {

                        DbHandler db = new DbHandler(V5Application.getAppContext(),null,null,1);

                        // From here mPassStr holds the encrypted text, and that is what
                        // updateServer or addServer writes to the database.
                        mPassStr =passwordCipher.enc(mPassStr);

                        User user = (User) response;
                        user.persist(LoginActivity.this);

                        // The cookies, set-cookie header and URL are persisted so that onCreate
                        // can restore them on the next launch and skip this form.
                        User.persistCookie(LoginActivity.this, Config.COOKIES);
                        User.persistSetCookieHeader(LoginActivity.this, Config.setCookieHeader);
                        User.persistServerUrl(LoginActivity.this,mHTTPStr);
                        Constant.LOGGED_IN_DOMAIN = user.getDomainId();
                        CookieManager cookieManager = new java.net.CookieManager();
                        CookieHandler.setDefault( cookieManager );
                        // The saved record is keyed by the domain id the server returned, not the
                        // typed domain, so a typed value that differs is stored under the returned
                        // id.
                        mDomainStr = user.getDomainId();
                        ExistsServerUser isAvailable = db.CheckIfUrlDomainComboExists(mHTTPStr, mDomainStr);
                        // An existing URL and domain pair is updated in place and any other pair
                        // is added, so a repeat login for the same pair takes the update path.
                        if (isAvailable != null) {
                                        db.updateServer(mHTTPStr, mEmailStr, mPassStr, mDomainStr);
                        } else {
                            db.addServer(mHTTPStr, mEmailStr, mPassStr, mDomainStr);
                        }

                        // Adds the URL to the saved set that feeds the URL drop-down.
                        addHttpUrlintoPreference(mHTTPStr);

                        mFirebaseAnalytics.logEvent("login_success",null);

                        if(user.isPushSupport()){
                            PushNotificationUtils.registerFCMTokenToServer(mHTTPStr,mContext);
                        }

                        startActivityWithAnim(ContentListActivity.getIntent(mContext), BaseAnimation.EFFECT_TYPE.TAB_SLIDE);
                        finishActivityWithAnim();

                        // Saved as the last server address so controlInitialization fills it in
                        // the next time this screen opens.
                        new selsaTiaPreferences(mContext)
                                .setserverAddress(mHTTPStr);
                    } else {
                        // On failure the response's text is shown and the form is left as it was.
                        mErrorLayout.showError(response.toString(), false);
                    }
                }
            });


        }
    }

    /**
     * Reads the saved URL set, starts a new one when none is stored, adds the URL and writes the
     * set back; because it is a set, logging in again to the same URL leaves its contents
     * unchanged.
     */
    private void addHttpUrlintoPreference(String url) {
        // Addd http url into Set
        selsaTiaPreferences sharedPreferences = new selsaTiaPreferences(mContext);
        Set<String> httpUrlSet = sharedPreferences.gethttpUrlList();

        if(httpUrlSet==null){
            httpUrlSet = new HashSet<>();
        }

        httpUrlSet.add(url);

        new selsaTiaPreferences(mContext).sethttpUrlList(httpUrlSet);


    }

    /**
     * Required by the GoogleApiClient callback interfaces; these three do nothing here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult pConnectionResult) {

    }

    @Override
    public void onConnected(Bundle pBundle) {

    }

    @Override
    public void onConnectionSuspended(int pI) {

    }

    /**
     * Enables the show-password toggle again once the password field is emptied, for example after
     * the user clears a stored password that was filled in, so a newly typed one can be revealed.
     */
    public class onTextChangeListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence pCharSequence, int pI, int pI1, int pI2) {
            if(pCharSequence.length()==0){
                passwordLayout.setPasswordVisibilityToggleEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence pCharSequence, int pI, int pI1, int pI2) {

        }
        @Override
        public void afterTextChanged(Editable pEditable) {

        }
    }

}
