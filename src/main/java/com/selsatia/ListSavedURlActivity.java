/*
 * Lists the saved server accounts from the local database and lets the user switch the login to
 * one of them or delete one. initData rebuilds the adapter on every onResume. A tap goes through
 * showLoginAlert to loginToServer, which clears the current session, points Config.SERVICE_URL at
 * the chosen server and logs in with the decrypted stored password. On success it stores the
 * session, records the server in the database and in the saved URL set, then opens
 * ContentListActivity. A long press goes through showDeleteServerAlert, which refuses the
 * logged-in account, to deleteAccount.
 */
package com.selsatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selsatia.Utility.GenericUtility;
import com.selsatia.Utility.PushNotificationUtils;
import com.selsatia.adapter.ListSavedURLAdapter;
import com.selsatia.base.BaseActivity;
import com.selsatia.base.BaseAnimation;
import com.selsatia.constant.Constant;
import com.selsatia.model.User;
import com.selsatia.model.UserAccount;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.requests.LoginRequest;
import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;

import java.util.HashSet;
import java.util.Set;

public class ListSavedURlActivity extends BaseActivity
{
	private HeaderLayout mHeaderLayout;
	public ListSavedURLAdapter listSavedURLAdapter;
	Context context;
	/**
	 * Request codes for the screens started from here; onActivityResult only forwards to super, so
	 * the list is refreshed by onResume instead.
	 */
	private final int ADDSERVER_ACTIVITY_REQ_CODE = 201;
	private final int EDIT_SERVER_ACTIVITY_REQ_CODE = 202;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_saved_url);
		setHeader();
	}

	/**
	 * Builds a fresh adapter from every account in the database each time it runs, then attaches
	 * the tap and long-press handlers.
	 */
	private void initData()
	{
		DbHandler dh = new DbHandler(V5Application.getAppContext(), null,
				null, 1);
		ListView listView = (ListView) findViewById(R.id.savedUrlList);
		listSavedURLAdapter = new ListSavedURLAdapter();
		listSavedURLAdapter.setListUserAccount(dh.getAllUserAccount(), this);
		listView.setAdapter(listSavedURLAdapter);
		listSavedURLAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new OnListItemClickListener());
		listView.setOnItemLongClickListener(new OnLongClickListener());
		// The header button and both dialogs read this field; it is usable because onResume runs
		// before any click can happen.
		context = this;

	}

	private void setHeader()
	{
		// The first listener serves the ADD action and opens AddServerActivity; the second goes
		// back; the third slot is left null.
		mHeaderLayout = new HeaderLayout(findViewById(R.id.header_rl));
		mHeaderLayout.setHeader(R.drawable.back_arrow, R.string.saved_urls,
				R.string.ADD);
		mHeaderLayout.setListener(new addServerActivityListener(),
				new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();

			}
		}, null);

	}

	private class addServerActivityListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent nextScreen = AddServerActivity.getIntent(ListSavedURlActivity.this.context);
			startActivityForResult(nextScreen,
					ADDSERVER_ACTIVITY_REQ_CODE);
		}
	}

	private class OnListItemClickListener implements
	AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id)
		{
			showLoginAlert("Login to new server", pos);
		}
	}

	private class OnLongClickListener implements
	AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
				long id)
		{
			// Returning true consumes the long press, so the plain item click does not also fire
			// and open the login dialog.
			showDeleteServerAlert("Delete server", pos);
			return true;
		}

	}

	private void showLoginAlert(String message, final int position)
	{
		final  UserAccount userAccount = (UserAccount) listSavedURLAdapter.getItem(position);

		// The logged-in account is read from the preferences file named after the User class,
		// keyed by domainId and serverUrl.
		SharedPreferences spLoggedUser = context.getSharedPreferences(User.class.getSimpleName(), Context.MODE_PRIVATE);
		final String domain = spLoggedUser.getString("domainId", "");
		final String serverUrl = spLoggedUser.getString("serverUrl", "");

		// Tapping the account that is already logged in (same domain and URL, ignoring case) does
		// nothing and shows no dialog.
		if (domain.equalsIgnoreCase(userAccount.getDomainId()) && serverUrl.equalsIgnoreCase(userAccount.getServer_url()))
		{
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Confirmation");
		builder.setMessage(message);

		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				loginToServer(userAccount);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * The old user data and cookies are cleared before the request is sent, so the new login does
	 * not carry the previous server's session.
	 */
	private void loginToServer(final UserAccount userAccount)
	{
		PasswordCipher clsEncryptDecrypt = new PasswordCipher();
		final LoginRequest mLoginRequest = new LoginRequest(ListSavedURlActivity.this);

		final String loggingUrl = userAccount.getServer_url();
		User.clear(context);
		GenericUtility.clearCookies();

		selsaTiaPreferences prefs = new selsaTiaPreferences(ListSavedURlActivity.this.context);
		prefs.setserverAddress(loggingUrl);

		// The app name is a placeholder domain only until a successful login replaces it with the
		// user's real domain.
		Constant.LOGGED_IN_DOMAIN = context.getResources().getString(R.string.app_name);
		Config.SERVICE_URL = loggingUrl;


		// The database keeps the password encrypted; only the request gets the plain form, and the
		// encrypted form is what is written back below.
		String decryptedPass = clsEncryptDecrypt.dec(userAccount.getPassword());

		mLoginRequest.LoginRequestServer(userAccount.getUserName(), decryptedPass, userAccount.getDomainId());

		mLoginRequest.setRequestListener(new BaseRequest.RequestListener()
		{
			@Override
			public void onComplete(boolean isSuccess, Object data, int status)
			{
				if (isSuccess)
				{
					DbHandler dh = new DbHandler(V5Application.getAppContext(), null,
							null, 1);
					User user = (User) data;
					user.persist(context);
					User.persistCookie(context, Config.COOKIES);
					User.persistSetCookieHeader(context, Config.setCookieHeader);
					User.persistServerUrl(context, userAccount.getServer_url());
					// This must come before the database lookup below, which checks the URL
					// against LOGGED_IN_DOMAIN and so needs the real domain.
					Constant.LOGGED_IN_DOMAIN = user.getDomainId();


					// Adds the server to the saved URL set; the set ignores a URL that is already
					// present.
					addHttpUrlintoPreference(userAccount.getServer_url());

					//setting custom keys in crashlytics for reference
					Crashlytics.setString("user_name", userAccount.getUserName());
					Crashlytics.setString("domain_id", userAccount.getDomainId());
					Crashlytics.setString("gw_url", userAccount.getServer_url());

					// if url and domain id combo exists in db then update user credentials
					if (dh.CheckIfUrlDomainComboExists(loggingUrl, Constant.LOGGED_IN_DOMAIN) != null)//update server
					{
						dh.updateServer(loggingUrl, user.getUserId(), userAccount.getPassword(), user.getDomainId());
					}
					else//add server
					{
						dh.addServer(loggingUrl, user.getUserId(), userAccount.getPassword(), user.getDomainId());
					}
					// FCM registration happens only when the server reports push support.
					if (user.isPushSupport())
					{
						PushNotificationUtils.registerFCMTokenToServer(loggingUrl, context);
					}
					startActivityWithAnim(ContentListActivity.getIntent(context), BaseAnimation.EFFECT_TYPE.TAB_SLIDE);
					finishActivityWithAnim();
				}
				else
				{
					// On failure the session is already cleared, so every screen is closed and the
					// login screen opens.
					BaseActivity.finishAllAndStartLogin(context);
				}

			}
		});
	}

	private void showDeleteServerAlert(String message, final int selectedItemPosition)
	{
		final UserAccount userAccount = (UserAccount) listSavedURLAdapter.getItem(selectedItemPosition);

		SharedPreferences spLoggedUser = context.getSharedPreferences(User.class.getSimpleName(), Context.MODE_PRIVATE);
		final String domain = spLoggedUser.getString("domainId", "");
		final String serverUrl = spLoggedUser.getString("serverUrl", "");


		// The logged-in account, matched the same way as in showLoginAlert, cannot be deleted;
		// only a toast is shown.
		if (domain.equalsIgnoreCase(userAccount.getDomainId()) && serverUrl.equalsIgnoreCase(userAccount.getServer_url()))
		{
			Toast.makeText(context, "Can not delete logged in account", Toast.LENGTH_SHORT).show();

		}
		else
		{

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Confirmation");
			builder.setMessage(message);

			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					deleteAccount(selectedItemPosition);
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			builder.show();
		}
	}

	/**
	 * Removes the row for the account's URL and domain, then drops the URL from preferences, then
	 * takes the item out of the adapter's list in memory so the list updates without a reload.
	 */
	private void deleteAccount(int selectedItemPosition)
	{
		DbHandler dh = new DbHandler(context, null,
				null, 1);
		UserAccount userAccount = (UserAccount) listSavedURLAdapter.getItem(selectedItemPosition);
		dh.deleteAccount(userAccount.getServer_url(), userAccount.getDomainId());
		// This must run after the database delete: the check inside looks for other accounts on
		// the same URL, and the row being deleted would otherwise still count.
		deleteUrlFromSharedPrefs(userAccount.getServer_url());

		listSavedURLAdapter.getListUserAccount().remove(userAccount);
		Toast.makeText(context, "Deleted URL", Toast.LENGTH_LONG).show();
		listSavedURLAdapter.notifyDataSetChanged();

	}

	/**
	 * For example, with accounts on one URL for domains A and B, deleting A leaves B's row, so the
	 * URL is kept; deleting B afterwards removes it.
	 */
	private void deleteUrlFromSharedPrefs(String serverUrl)
	{
		Set<String> prefList = new selsaTiaPreferences(context).gethttpUrlList();
		// The URL stays while another saved account still uses it.
		if (prefList == null || new DbHandler(context, null, null, 1).getDomainListForUrl(serverUrl) != null)
			return;
		 // A copy is changed and written back, as gethttpUrlList asks.
		 prefList = new HashSet<>(prefList);
		 boolean status  = prefList.remove(serverUrl);
		 new selsaTiaPreferences(context).sethttpUrlList(prefList);
		Log.d("DELETE_STATUS", status+" -> Deleted "+serverUrl);
	}


	private void addHttpUrlintoPreference(String currentLoggedUrl)
	{
		// A missing set starts empty, so the first saved server still gets stored.
		Set<String> prefList = new selsaTiaPreferences(context).gethttpUrlList();
		if(prefList == null)
		{
			prefList = new HashSet<>();
		}
		prefList.add(currentLoggedUrl);
		new selsaTiaPreferences(context).sethttpUrlList(prefList);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilding here makes an account added in AddServerActivity show up as soon as the user
		// returns to this screen.
		initData();

	}
}
