package com.selsatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatia.model.ExistsServerUser;
import com.selsatia.model.UserAccount;

import java.util.Set;

/**
 * AddServerActivity filled in with a saved account, given as "userAccount" or else looked up by
 * its "url". Saving replaces that account instead of adding another.
 */
public class EditServerUrlActivity extends AddServerActivity {

    // URL and domain of the account being edited, which name its row in the database.
    private String mUrl;
    private String mDomainId;

    public static Intent getIntent(Context context) {
        return new Intent(context, EditServerUrlActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.header_rl).findViewById(R.id.title_tv)).setText("Edit Gateway");

        // Always taken from the intent, also when a userAccount is given.
        mUrl = getIntent().getStringExtra("url");
        UserAccount userAccount = (UserAccount) getIntent().getSerializableExtra("userAccount");
        ExistsServerUser account;
        if (userAccount != null) {
            // The account list holds the password as stored, encoded.
            String password = userAccount.getPassword();
            if (password != null && password.length() > 0) {
                // An empty password stays empty; dec returns text it cannot decode unchanged.
                password = new PasswordCipher().dec(password);
            }
            account = new ExistsServerUser(userAccount.getUserName(), password, userAccount.getDomainId());
        } else {
            // Looked up by URL alone; when nothing is found the user and password fields stay
            // blank.
            account = new DbHandler(V5Application.getAppContext(), null, null, 1).CheckIsDataAlreadyInDBorNot(mUrl);
        }

        ((EditText) findViewById(R.id.http_url)).setText(mUrl);
        // Empty rather than null when there is no domain, so saveAccountToDb compares against "".
        mDomainId = "";
        if (account != null) {
            ((EditText) findViewById(R.id.email_et)).setText(account.getmUser());
            ((EditText) findViewById(R.id.password_et)).setText(account.getmPassword());
            if (account.getmDomain() != null) {
                mDomainId = account.getmDomain();
            }
        }
        ((EditText) findViewById(R.id.domain_et)).setText(mDomainId);
    }

    /**
     * With the same URL and domain, AddServerActivity updates the row in place. A changed URL or
     * domain names another row, so the old one is removed first, and its URL leaves the saved host
     * list once no account uses it.
     */
    @Override
    protected void saveAccountToDb(String url) {
        String domainId = ((EditText) findViewById(R.id.domain_et)).getText().toString();
        selsaTiaPreferences preferences = new selsaTiaPreferences(this);
        // When addresses are not saved, nothing is deleted and only the parent's save runs.
        if (preferences.getSaveServerAddress() && !(url.equals(mUrl) && domainId.equals(mDomainId))) {
            DbHandler db = new DbHandler(V5Application.getAppContext(), null, null, 1);
            db.deleteAccount(mUrl, mDomainId);
            // Only on a URL change: after a domain change the new row still uses the old URL. Null
            // means no account is left for it.
            if (!url.equals(mUrl) && db.getDomainListForUrl(mUrl) == null) {
                Set<String> urls = preferences.gethttpUrlList();
                if (urls != null) {
                    urls.remove(mUrl);
                    preferences.sethttpUrlList(urls);
                }
            }
            db.close();
        }
        // Runs after the delete, so the row written here is not removed with the old one.
        super.saveAccountToDb(url);
    }
}
