/*
 * Keeps a user's login profile in public fields and moves it between a JSON login response, the
 * private "UserPref" SharedPreferences file and the object itself. One constructor fills fields
 * from JSON, another reloads them from preferences, and persist writes them back under the keys
 * the preference constructor reads. A persist followed by new LoginModel(context) therefore brings
 * the stored fields back. The other helpers read or write single values in that same file, and
 * removeUserData wipes the whole file, including those values.
 */
package com.selsatia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

public class LoginModel {

	/**
	 * mLatitude, mLongitude and status are filled only by the JSON constructor and persist does
	 * not write them, so a model reloaded from preferences never has them.
	 */
	public String mUserGUID, mLoginSessionKey, mUserProfileURL, mUserName,
			mFirstName, mLastName, mEmail, mUserPicURL, mUserGender, mLatitude,
			mLongitude, mUserDOB, isPaidCoach, isEvaluator, status;
	public int mUserType;
	public int mUserStatusId;
	/**
	 * The JSON constructor sets only isProfileSetUp here, so a model built from a response has
	 * mLoginStatus and isPasswordChanged false.
	 */
	public boolean mLoginStatus, isProfileSetUp = false,
			isPasswordChanged = false, isFirstInstall = true;

	private static final String PREF_NAME = "UserPref";

	public static String IsVisitAlbumDetail = "IsVisitAlbumDetail";

	public LoginModel() {

	}

	public LoginModel(Context context) {

		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		 mUserGUID = pref.getString("mUserGUID", "");
		 mLoginSessionKey = pref.getString("mLoginSessionKey", "");
		// The fallback is this field itself, which is still null here, so an absent key gives null
		// rather than the empty string the other reads use.
		mUserProfileURL = pref.getString("mUserProfileURL", mUserProfileURL);
		mUserName = pref.getString("Username", "");
		mFirstName = pref.getString("FirstName", "");
		mLastName = pref.getString("LastName", "");
		mEmail = pref.getString("mEmail", "");
		mUserPicURL = pref.getString("mUserProfilePicture", "");
		// Defaults apply when nothing is stored: user type 3 and status 1, and below, password
		// changed true and coach and evaluator "0".
		mUserType = pref.getInt("mUserType", 3);
		mUserStatusId = pref.getInt("mUserStatusId", 1);
		mUserGender = pref.getString("Gender", "");
		isPasswordChanged = pref.getBoolean("isPasswordChanged", true);
		isProfileSetUp = pref.getBoolean("isProfileSetUp", false);
		mLoginStatus = pref.getBoolean("mLoginStatus", false);
		mUserDOB = pref.getString("mUserDOB", "");
		isPaidCoach = pref.getString("isPaidCoach", "0");
		isEvaluator = pref.getString("isEvaluator", "0");

	}

	public LoginModel(JSONObject loginData) {
		if (loginData != null) {

			mUserGUID = loginData.optString("UserGUID", "");
			mLoginSessionKey = loginData.optString("LoginSessionKey", "");
			mFirstName = loginData.optString("FirstName", "");
			mLastName = loginData.optString("LastName", "");
			mEmail = loginData.optString("Email", "");
			mLatitude = loginData.optString("Latitude", "");
			mLongitude = loginData.optString("Longitude", "");
			mUserPicURL = loginData.optString("ProfilePicture", "");
			// optString with no fallback gives "" for a missing key, which maps to status id 0. A
			// non-numeric value such as "abc" makes parseInt throw NumberFormatException out of
			// the constructor.
			status = loginData.optString("StatusID");
			if (TextUtils.isEmpty(status))
				mUserStatusId = 0;
			else
				mUserStatusId = Integer.parseInt(status);
			// Only the exact string "1" counts as set up, so "true", "01" or a missing key all
			// give false.
			if (loginData.optString("IsProfileSetup").equals("1")) {
				isProfileSetUp = true;
			} else {
				isProfileSetUp = false;
			}
			
		}
	}

	public void persist(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("mUserGUID", mUserGUID);
		editor.putString("mLoginSessionKey", mLoginSessionKey);
		editor.putString("Username", mUserName);
		editor.putString("FirstName", mFirstName);
		editor.putString("LastName", mLastName);
		editor.putString("mEmail", mEmail);
		editor.putString("mUserDOB", mUserDOB);
		editor.putString("Gender", mUserGender);
		editor.putString("mUserProfilePicture", mUserPicURL);
		editor.putString("mUserProfileURL", mUserProfileURL);
		editor.putInt("mUserType", mUserType);
		editor.putInt("mUserStatusId", mUserStatusId);
		editor.putBoolean("isPasswordChanged", isPasswordChanged);
		editor.putBoolean("isProfileSetUp", isProfileSetUp);
		editor.putString("isPaidCoach", isPaidCoach);
		editor.putString("isEvaluator", isEvaluator);
		// commit writes synchronously, and its success result is ignored.
		editor.commit();
	}

	/**
	 * Writes any boolean flag into the same file as the profile, so removeUserData erases it too.
	 */
	public void setIsVisitScreen(Context context, String pref_name, boolean val) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(pref_name, val);
		editor.commit();
	}

	public boolean getIsVisitScreen(Context context, String pref_name) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		return pref.getBoolean(pref_name, false);
	}

	public void updatePreference(Context context, String key, boolean value) {

		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(key, value);
		editor.commit();

	}

	/**
	 * Static, so it can store a string under any key without a loaded model. A key that persist
	 * also writes, such as "FirstName", is replaced by the next persist.
	 */
	public static void updatePreferenceString(Context context, String key,
			String value) {

		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();

	}

	public void removeUserData(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * Treats the user as absent when no mUserGUID is stored or when the stored value is "".
	 */
	public static boolean isEmptyPreferance(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

		String check = pref.getString("mUserGUID", "");

		if (check.equals(""))
			return true;
		else
			return false;
	}
}
