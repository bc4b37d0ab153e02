/*
 * Holds a signed-in user's state (login flag, ids, roles, admin permissions, push support and
 * time-zone preference) and stores it in the private "User" SharedPreferences file. A model is
 * built either from a login JSON response or from that file. persist writes it back under the keys
 * the file constructor reads, with adminPerms kept as a JSON object string. Static helpers keep a
 * cookie, Set-Cookie headers and a server URL in the same file without a model, and clear() erases
 * all of them along with the user.
 */
package com.selsatia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsatia.Utility.V5DateUtils;
import com.selsatia.enums.TimeZonePrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private static final String PREF_NAME = "User";

    public boolean loginState = false;
    public String userId;
    public String companyName;
    public Set<String> roles;
    public Map<String, String> adminPerms;
    public String domainId;
    public boolean pushSupport = false;
    /**
     * Null after the JSON constructor. persist then skips this key, and the file constructor falls
     * back to the app-wide default.
     */
    public TimeZonePrefs timeZonePrefs;

    public TimeZonePrefs getTimeZonePrefs() {
		return timeZonePrefs;
	}

	public void setTimeZonePrefs(TimeZonePrefs timeZonePrefs) {
		this.timeZonePrefs = timeZonePrefs;
	}

	public boolean isPushSupport() {
        return pushSupport;
    }

    public void setPushSupport(boolean pushSupport) {
        this.pushSupport = pushSupport;
    }

    public static String getPrefName() {
        return PREF_NAME;
    }

    public boolean isLoginState() {
        return loginState;
    }

    public void setLoginState(boolean loginState) {
        this.loginState = loginState;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public Map<String, String> getAdminPerms() {
        return adminPerms;
    }

    public void setAdminPerms(Map<String, String> adminPerms) {
        this.adminPerms = adminPerms;
    }

    public void setDomainId(String id) {
        this.domainId = id;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public User(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.loginState = pref.getBoolean("loginState", false);
        this.userId = pref.getString("userId", "");
        this.companyName = pref.getString("companyName", "");
        // The getStringSet contract says the returned set must not be modified, and roles holds
        // that same set when loaded here.
        this.roles = pref.getStringSet("roles", new HashSet<>());
        this.domainId = pref.getString("domainId", "");
        this.pushSupport = pref.getBoolean("pushSupport", false);
        this.adminPerms = new HashMap<>();
        // Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
        // TimeZonePrefs constant, and that exception leaves this constructor.
        this.timeZonePrefs = TimeZonePrefs.valueOf(pref.getString("timeZonePrefs", V5DateUtils.appWideTimePref.toString()));
        // A missing adminPerms string parses from "{}" to no entries, and a malformed one is
        // caught as a JSONException, so the map stays empty in both cases.
        String adminPermsStr = pref.getString("adminPerms", "{}");
        try {
            getAdminParams(new JSONObject(adminPermsStr), adminPerms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects loginState and pushSupport at the top level and the user's fields under "user". With
     * no user object, userId, companyName and domainId stay null rather than "", and roles and
     * adminPerms stay empty.
     */
    public User(JSONObject loginData) {
        loginState = false;
        pushSupport = false;
        roles = new HashSet<>();
        adminPerms = new HashMap<>();
        if (loginData != null) {
            loginState = loginData.optBoolean("loginState", false);
            pushSupport = loginData.optBoolean("pushSupport", false);
            JSONObject user = loginData.optJSONObject("user");
            if (user != null) {
                userId = user.optString("userId", "");
                companyName = user.optString("companyName", "");
                domainId = user.optString("domainId", "");
                JSONArray rolesArr = user.optJSONArray("roles");
                if (rolesArr != null) {
                    for (int i = 0; i < rolesArr.length(); i++) {
                        try {
                            // Duplicate role names collapse into a single set entry.
                            roles.add(rolesArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                getAdminParams(user.optJSONObject("adminPerms"), adminPerms);
            }
        }
    }

    /**
     * Copies each key of json into out as a string, with getString turning numbers and booleans
     * into text, and adds nothing when json is null. Entries go into the caller's map, so an
     * existing key with the same name is overwritten.
     */
    private void getAdminParams(JSONObject json, Map<String, String> out) {
        if (out == null) out = new HashMap<>();

        if (json != null) {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                try {
                    out.put(key, json.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs adminPerms to be non-null, which both constructors ensure. The cookie, Set-Cookie and
     * server URL keys are left alone, so persisting keeps the session data.
     */
    public void persist(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("loginState", this.loginState);
        editor.putString("userId", this.userId);
        editor.putString("companyName", this.companyName);
        editor.putString("domainId", this.domainId);
        editor.putStringSet("roles", this.roles);
        editor.putBoolean("pushSupport", this.pushSupport);
        if(timeZonePrefs != null)
        	editor.putString("timeZonePrefs", this.timeZonePrefs.toString());

        JSONObject jsonObject = new JSONObject();
        // The map is written out as a JSON object so the file constructor can parse it back; for
        // example, a single entry users to rw is stored as {"users":"rw"}.
        Iterator<Map.Entry<String, String>> iter = adminPerms.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putString("adminPerms", jsonObject.toString());
        editor.commit();
    }

    public static void persistCookie(Context context, String cookie){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cookie",cookie);
        editor.commit();
    }

    /**
     * A null list stores an empty set. Duplicate headers collapse and their order is lost, because
     * a HashSet is stored.
     */
    public static void persistSetCookieHeader(Context context, ArrayList<String> headers){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Set<String> set = new HashSet<String>();
        set.addAll(headers == null ? new ArrayList<String>() : headers);
        editor.putStringSet("set-cookie", set);
        editor.commit();
    }

    /**
     * Returns a new list, which is empty when nothing is stored or when the key holds a non-set
     * value; that non-set case raises the logged ClassCastException.
     */
    public static ArrayList<String> getSetCookieHeader(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            Set<String> set = pref.getStringSet("set-cookie", new HashSet<String>());
            arrayList.addAll(set);
            return arrayList;
        }catch (ClassCastException ce){
            Log.e("ERROR",ce.toString());
            return arrayList;
        }catch (Throwable t){
            return arrayList;
        }
    }

    public static String getCookie(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString("cookie", "");
    }

    public static void persistServerUrl(Context context, String serverUrl){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("serverUrl",serverUrl);
        editor.commit();
    }

    public static String getServerUrl(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString("serverUrl", "");
    }

    /**
     * Removes every key in the file, including the cookie, the Set-Cookie headers and the server
     * URL, not only the user fields.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.clear();
        editor.commit();
    }


    /**
     * A domainId that is missing or only whitespace counts as no user; for example, two spaces
     * returns true.
     */
    public static boolean isEmpty(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String domainId = pref.getString("domainId", "");
        if((domainId == null) || (domainId.trim().length() == 0)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Both role checks return false when roles is null, as after setRoles(null).
     */
    public boolean isV5Root() {
        return null != roles ? roles.contains("v5root"):false;
    }

    /**
     * Any one of v5admin, v5root or v5manager makes the user an admin, so every root user is also
     * an admin.
     */
    public boolean isAdmin() {
        return null != roles ? (roles.contains("v5admin") || roles.contains("v5root") || roles.contains("v5manager")):false;
    }

    /**
     * Checks the length without trimming, so a domainId of spaces returns "v5api" even though
     * isEmpty reports no user.
     */
    public static String getServerAPIVersion(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String domainId = pref.getString("domainId", "");
        int length = domainId.length();
        if(length > 0)
            return "v5api";
        else
            return "";
    }

    /**
     * Leaves domainId, pushSupport and timeZonePrefs out of the output.
     */
    @Override
    public String toString() {
        return "User{" +
                "loginState=" + loginState +
                ", userId='" + userId + '\'' +
                ", companyName='" + companyName + '\'' +
                ", roles=" + roles +
                ", adminPerms=" + adminPerms +
                '}';
    }
}
