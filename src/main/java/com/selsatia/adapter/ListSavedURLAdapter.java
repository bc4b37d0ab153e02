/*
 * Lists saved user accounts, showing each user name (with the domain appended when present) and
 * server URL, and marks the account that is currently logged in. setListUserAccount with a context
 * must run before the list is shown, because it stores the accounts and context and reads the
 * logged-in user id, domain and server URL from shared preferences. getView builds each row from
 * scratch. Its edit icon opens EditServerUrlActivity with the account and URL, except on the
 * logged-in account, where the icon becomes a tick and a tap only shows a toast.
 */
package com.selsatia.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatia.EditServerUrlActivity;
import com.selsatia.R;
import com.selsatia.V5Application;
import com.selsatia.model.User;
import com.selsatia.model.UserAccount;

import java.util.List;

public class ListSavedURLAdapter extends BaseAdapter implements View.OnClickListener {
    
    private Context context;
    /**
     * getCount reads the size directly, so the list must be set before the adapter is attached to
     * a view.
     */
    List<UserAccount> listUserAccount;
    private String loggedInUserName;
    private String userDomain;
    private String loggedURL;
    
    public void setListUserAccount(List<UserAccount> list ,Context contexts) {
        this.listUserAccount = list;
        this.context = contexts;
        // Reads the private preferences file named after the User class; a missing key comes back
        // as an empty string.
        SharedPreferences sharedPref = context.getSharedPreferences(User.class.getSimpleName(), Context.MODE_PRIVATE);
        loggedInUserName = sharedPref.getString("userId", "");
        userDomain = sharedPref.getString("domainId", "");
        loggedURL = sharedPref.getString("serverUrl", "");
    }

    @Override
    public int getCount() {
        return listUserAccount.size();
    }

    @Override
    public Object getItem(int position) {
        return listUserAccount.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The inflater comes from the application context, not the hosting activity.
        LayoutInflater mInflater = (LayoutInflater) V5Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused: every call inflates a new row and creates a new holder, which
        // is never stored as a tag.
        final View rowView = mInflater.inflate(R.layout.saved_url_row_view, parent, false);
        String userName;
        String domainId;
        final UserAccount userAccount = listUserAccount.get(position);
         userName = userAccount.getUserName();
         domainId = userAccount.getDomainId();
                 SavedURlViewHolder savedURlViewHolder = new SavedURlViewHolder();
                 savedURlViewHolder.userNameView = (TextView) rowView.findViewById(R.id.user_domainTV);
         savedURlViewHolder.urlView = (TextView) rowView.findViewById(R.id.url_tv);
         savedURlViewHolder.urlListContainer = (LinearLayout) rowView.findViewById(R.id.urlListContainer);
         
         // User "user1" with domain "d1" shows "user1@d1"; a null or empty domain shows only
         // "user1".
         if(domainId!= null &&  domainId.length() > 0)
         {
             savedURlViewHolder.userNameView.setText(userName+"@"+domainId);
         }else
         {
             savedURlViewHolder.userNameView.setText(userName);
         }
         savedURlViewHolder.urlView.setText(userAccount.getServer_url());
         savedURlViewHolder.editURlImageView = (ImageView)rowView.findViewById(R.id.edit_server_iv);
         // The position is stored in the tag and read back when the icon is tapped, to look up the
         // account.
         savedURlViewHolder.editURlImageView.setTag(position);
         // The URL is read back from the text view just set, so it equals the account's server
         // URL.
         final String url = savedURlViewHolder.urlView.getText().toString();
         savedURlViewHolder.editURlImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                final UserAccount userAccount = listUserAccount.get(pos);
                
                Intent intent = EditServerUrlActivity.getIntent(context);
                intent.putExtra("userAccount", userAccount);
                intent.putExtra("url",url);
                context.startActivity(intent);
            }
        });
         // Name and URL are compared ignoring case, so both must be non-null. The account then
         // also matches if its domain is null or equals the stored domain.
         if(userAccount.getUserName().equalsIgnoreCase(loggedInUserName) && userAccount.getServer_url().equalsIgnoreCase(loggedURL))
        {
             if(userAccount.getDomainId() == null || userDomain.equalsIgnoreCase(userAccount.getDomainId()))
             {
                 savedURlViewHolder.editURlImageView.setImageResource(R.drawable.green_circle_tick);
                 // This replaces the edit listener set above, so the logged-in account cannot be
                 // opened for editing from this row.
                 savedURlViewHolder.editURlImageView.setOnClickListener(new View.OnClickListener() {
                     
                     @Override
                     public void onClick(View arg0) {
                         Toast.makeText(context, "Already Logged In",Toast.LENGTH_SHORT).show();
                     }
                 });
             }
        }
        return rowView ;
    }
    
    @Override
    public void onClick(View v) {
        int containerId = v.getId();
        switch (containerId) {
        }
    }
    
    private class longClickListener implements View.OnLongClickListener{
        
        @Override
        public boolean onLongClick(View v) {
            Toast.makeText(context, "Long tap delette", Toast.LENGTH_LONG).show();
            return false;
        }
        
    }
    
    class SavedURlViewHolder {
        TextView urlView;
        TextView userNameView;
        LinearLayout urlListContainer;
        ImageView editURlImageView;
    }
    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }
    /**
     * @param context the context to set
     */
    public void setContext(Context context) {
        // This setter and the ones below change only fields and refresh nothing. New values are
        // seen the next time getView runs or a click handler reads them.
        this.context = context;
    }
    /**
     * @return the loggedInUserName
     */
    public String getLoggedInUserName() {
        return loggedInUserName;
    }
    /**
     * @param loggedInUserName the loggedInUserName to set
     */
    public void setLoggedInUserName(String loggedInUserName) {
        this.loggedInUserName = loggedInUserName;
    }
    /**
     * @return the userDomain
     */
    public String getUserDomain() {
        return userDomain;
    }
    /**
     * @param userDomain the userDomain to set
     */
    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }
    /**
     * @return the loggedURL
     */
    public String getLoggedURL() {
        return loggedURL;
    }
    /**
     * @param loggedURL the loggedURL to set
     */
    public void setLoggedURL(String loggedURL) {
        this.loggedURL = loggedURL;
    }
    /**
     * @return the listUserAccount
     */
    public List<UserAccount> getListUserAccount() {
        return listUserAccount;
    }
    /**
     * @param listUserAccount the listUserAccount to set
     */
    public void setListUserAccount(List<UserAccount> listUserAccount) {
        // Unlike the two-argument setter, this one neither takes a context nor reloads the
        // logged-in values from preferences.
        this.listUserAccount = listUserAccount;
    }


}
