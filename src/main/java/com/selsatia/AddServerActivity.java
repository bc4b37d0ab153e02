/*
 * Reuses the login layout as a form for adding a server account: the drop-down and version text
 * are hidden and the button reads SAVE. Pressing Save calls isValid, which copies the URL, user
 * name, password and domain fields into member fields and checks only the URL. If the check
 * passes, the URL goes into the stored URL set when it is not already there, and the account is
 * written to the database. The activity then finishes with RESULT_OK, while the header's back
 * action finishes with RESULT_CANCELED. isURLPresentInPrefs and saveAccountToDb read the member
 * fields, so isValid must run first on every save.
 */
package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.Utility.ErrorLayout;
import com.selsatia.adapter.SelectionsettingAdapter;
import com.selsatia.base.BaseActivity;
import com.selsatia.constant.Constant;
import com.selsatia.interfaces.SelectionSettingListener;
import com.selsatia.model.ExistsServerUser;
import com.dornelor.Header.HeaderLayout;

import java.util.HashSet;
import java.util.Set;

public class AddServerActivity extends BaseActivity {

    private Context context;
    private int mComingFrom;
    private ServerViewHolder serverViewHolder;
    private HeaderLayout mHeaderLayout;

    private ErrorLayout mErrorLayout;
    private ImageView dropDownImg;
    private TextView appVersionDisplayTv;
    private Button saveServerBtn;
    private RelativeLayout headerLayout;
    private String mServerUrl, mServerUserName, mServerUserPassword, mDomainIdStr;
    private PasswordCipher passwordCipher;

    SelectionSettingListener selectionSettingListener = new SelectionSettingListener() {
        @Override
        public void onSettingSelection(int id, String settingName) {
        }
    };
    private SelectionsettingAdapter selectionAdapter;
    private int mSportId = 0;

    public static Intent getIntent(Context context) {
        return new Intent(context, AddServerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_new);
        context = this;

        // Falls back to Constant.SERVER_ADDRESS when the launching intent carries no "TYPE" extra.
        mComingFrom = getIntent().getIntExtra("TYPE", Constant.SERVER_ADDRESS);
        serverViewHolder = new ServerViewHolder(findViewById(R.id.main_rl), this);
        saveServerBtn = (Button) findViewById(R.id.Login_button);
        saveServerBtn.setText("SAVE");
        dropDownImg = (ImageView) findViewById(R.id.drop_down_iv);
        dropDownImg.setVisibility(View.GONE);
        headerLayout = (RelativeLayout) findViewById(R.id.header_rl);
        headerLayout.setVisibility(View.VISIBLE);
        appVersionDisplayTv = (TextView) findViewById(R.id.app_version_tv);
        appVersionDisplayTv.setVisibility(View.INVISIBLE);

        setHeader();
        setAdapter();
    }

    private void setAdapter() {
        selectionAdapter = new SelectionsettingAdapter(context, selectionSettingListener, null,
                null);
    }

    private void setHeader() {
        mErrorLayout = new ErrorLayout(findViewById(R.id.error_rl));
        mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
        mHeaderLayout.setHeader(R.drawable.back_arrow, "New Gateway", R.string.EMPTY);
        // Of the three header listeners only the second does anything, and it ends the screen
        // without saving.
        mHeaderLayout.setListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        saveServerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failed check has already shown its error inside isValid, so nothing else
                // happens and the form stays open.
                if(isValid()) {

                    // The database save below runs whether or not the URL was already stored, so
                    // saving a known URL again still adds or updates an account row.
                    if(!isURLPresentInPrefs()) {
                        addHttpUrlintoPreference(mServerUrl);
                    }
                    saveAccountToDb(mServerUrl);
                    setResult(RESULT_OK);
                    finishActivityWithAnim();

                }
            }
        });

    }

    /**
     * Reads the stored set, adds the URL and writes the set back, treating a missing set as empty;
     * for example, with nothing stored and a valid URL u, the saved set becomes {u}.
     */
    private void addHttpUrlintoPreference(String url)
    {
        selsaTiaPreferences preferences = new selsaTiaPreferences(context);
        Set<String>httpUrlSet =  preferences.gethttpUrlList();
        if(httpUrlSet == null) {
            httpUrlSet = new HashSet<String>();
        }
        httpUrlSet.add(url);
        new selsaTiaPreferences(context).sethttpUrlList(httpUrlSet);
    }

    /**
     * Looks up the URL and domain pair, encrypts the password, and then either adds a new server
     * row or updates the existing one.
     */
    protected void saveAccountToDb(String url) {
        DbHandler db = new DbHandler(V5Application.getAppContext(), null, null,
                1);

        passwordCipher = new PasswordCipher();


            ExistsServerUser ex_server_user = db.CheckIfUrlDomainComboExists(url, mDomainIdStr);

            if (mServerUserPassword != null && mServerUserPassword.length() > 0) {
                // Overwrites the member field with the encrypted value, so after this call it
                // holds ciphertext; an empty password is stored as "".
                mServerUserPassword = passwordCipher.enc(mServerUserPassword);
            } else {
                mServerUserPassword = "";
            }



            // No existing row means a new row; a row whose domain equals the entered one is
            // updated; a row returned with a different domain still leads to a new row.
            if (ex_server_user == null) {
                    db.addServer(url, mServerUserName.length() > 0 ? mServerUserName : "", mServerUserPassword, mDomainIdStr);

            } else if (mDomainIdStr.equals(ex_server_user.getmDomain())) {

                    db.updateServer(url, mServerUserName.length() > 0 ? mServerUserName : "", mServerUserPassword, mDomainIdStr);
                }else {
                    db.addServer(url, mServerUserName.length() > 0 ? mServerUserName : "", mServerUserPassword, mDomainIdStr);
                }

            db.close();
    }

    /**
     * Only the URL is checked, so the user name, password and domain may be empty.
     */
    private boolean isValid() {

        mServerUrl = serverViewHolder.mServerET.getText().toString();
        mServerUserName = serverViewHolder.mUserNameET.getText().toString();
        mServerUserPassword = serverViewHolder.mUserPasswordET.getText().toString();
        mDomainIdStr = serverViewHolder.mDomainET.getText().toString();

        if(!(URLUtil.isValidUrl(mServerUrl))) {
            mErrorLayout.showError("Please Enter Correct Host URL" , false);
            return false;
        }else {
            return true;
        }
    }

    /**
     * Uses mServerUrl, so this must be called after isValid has filled it in.
     */
    private boolean isURLPresentInPrefs()
    {
        selsaTiaPreferences preferences = new selsaTiaPreferences(context);
        Set<String>httpUrlSet =  preferences.gethttpUrlList();
        if(httpUrlSet == null) {
            return false;
        }
        // The match is on the exact string, so two URLs that differ only by a trailing slash or by
        // letter case count as different entries.
        if(httpUrlSet.contains(mServerUrl)) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Holds the four form fields, which isValid reads directly; the user name comes from the email
     * field.
     */
    public class ServerViewHolder {
        public EditText mServerET;
        public EditText mUserNameET;
        public EditText mUserPasswordET;
        public EditText mDomainET;

        public ServerViewHolder(View view, View.OnClickListener onClickListener) {
            mServerET = (EditText) view.findViewById(R.id.http_url);

            mUserNameET = (EditText) view.findViewById(R.id.email_et);
            mUserPasswordET = (EditText) view.findViewById(R.id.password_et);
            mDomainET = (EditText)view.findViewById(R.id.domain_et);

        }
    }
}
