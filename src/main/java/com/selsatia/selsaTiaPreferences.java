/*
 * Stores the app's settings in a private SharedPreferences file opened from the application
 * context. Each setting is a fixed key with a getter that returns a default when the key is
 * absent. Setters write with commit, so the write finishes before they return; the EULA flag is
 * the exception and is written with apply. The two static alert-count methods open the same file
 * by name through the Activity they are given, so they share keys with the instance methods.
 */
package com.selsatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.selsatia.constant.Constant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class selsaTiaPreferences {

    /**
     * Name of the file that holds every key read or written below.
     */
    private static final String SHARED_PREFERENCE_NAME = "v5SystemsPreferences";

    private static final String SHARED_PREFERENCE_NAME_TUTORIAL = "v5SystemsPreferencesTutorial";

    private static final String eula_accepted = "eula_accepted";


    private SharedPreferences sharedPreferences;
    private SharedPreferences sharedPreferencesTutorial;

    public selsaTiaPreferences(Context context) {
        // The passed-in context is ignored, and every instance reads from the application context.
        sharedPreferences = V5Application.getAppContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPreferencesTutorial = V5Application.getAppContext().getSharedPreferences(SHARED_PREFERENCE_NAME_TUTORIAL,Context.MODE_PRIVATE);
    }


    /**
     * Removes every key in the main file, including the cipher key and the EULA flag; the tutorial
     * file is untouched.
     */
    public void setClearPrefrence(){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.commit();
    }

    public void setactiveTab(int activeTab){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("activeTab",activeTab);
        edit.commit();
    }

    public int getactiveTab(){
        // Returns 1 when no tab has been saved.
        return sharedPreferences.getInt("activeTab",1);
    }

    /**
     * Stored as a set, so order and duplicates are not kept.
     */
    public void setHistoryLengthList(Set<String> historyLengthList){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("HistoryLength",historyLengthList);
        edit.commit();
    }

    /**
     * Always returns the same four labels and does not read the set saved by setHistoryLengthList.
     */
    public ArrayList<String> getHistoryLengthList(){
        ArrayList<String> HistoryLengthList = new ArrayList<>();
        HistoryLengthList.add("2 Minutes");
        HistoryLengthList.add("5 Minutes");
        HistoryLengthList.add("10 Minutes");
        HistoryLengthList.add("20 Minutes");
        return  HistoryLengthList;
    }

    public void sethttpUrlList(Set<String> httpUrlList){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("httpUrlList",httpUrlList);
        edit.commit();
    }

    public Set<String> gethttpUrlList(){
        // When nothing is stored, a fresh empty HashSet is returned, never null.
        return sharedPreferences.getStringSet("httpUrlList", new HashSet<String>());
    }

    public void settempserverAddress(String tempserverAddress){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("tempserverAddress",tempserverAddress);
        edit.commit();
    }

    public String gettempserverAddress(){
        // An empty string means no temporary address has been saved.
        return sharedPreferences.getString("tempserverAddress","");
    }

    public void setserverAddress(String serverAddress){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("serverAddress",serverAddress);
        edit.commit();
    }
    public String getserverAddress(){
        return sharedPreferences.getString("serverAddress","");
    }

    public void sethistoryLength(String historyLength){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("historyLength",historyLength);
        edit.commit();
    }

    public String gethistoryLength(){
        // The default "5 Minutes" is one of the labels in getHistoryLengthList.
        return sharedPreferences.getString("historyLength","5 Minutes");
    }

    public void setnumAlerts(String numAlerts){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("numAlerts",numAlerts);
        edit.commit();
    }

    public String getnumAlerts(){
        return sharedPreferences.getString("numAlerts","");
    }

    public void setStream(String stream){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("stream",stream);
        edit.commit();
    }

    public String getstream(){
        // Returns "RTSP" when no stream type has been chosen.
        return sharedPreferences.getString("stream","RTSP");
    }

    public void setselection(String selection){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("selection",selection);
        edit.commit();
    }

    public String getselection(){
        return sharedPreferences.getString("selection","");
    }

    /**
     * Static so it can be called with just an Activity; it opens the same file by name, so
     * instance getters elsewhere see this value.
     */
    public static void setAlertCount(Activity context,int alertCount){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("alertCount",alertCount);
        edit.commit();
    }
    public static int getAlertCount(Activity context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Falls back to Constant.DEFAULT_ALERT_COUNT when no count has been saved.
        return sharedPreferences.getInt("alertCount",Constant.DEFAULT_ALERT_COUNT);
    }

    public void setUnitLabel(String unitID,String unitLabel){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Each unit gets its own key from a prefix; unit "7" is stored under "UnitID_7", and an
        // unknown unit reads back "".
        edit.putString("UnitID_" + unitID,unitLabel);
        edit.commit();
    }

    public String getUnitLabel(String unitID){
        return sharedPreferences.getString("UnitID_" + unitID,"");
    }

    public void saveserverAddress(boolean saveServerAddress){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("saveurl",saveServerAddress);
        edit.commit();
    }
    public boolean getSaveServerAddress(){
        // Defaults to true, so addresses are saved unless this is turned off.
        return sharedPreferences.getBoolean("saveurl",true);
    }

    // The AES key of PasswordCipher, Base64, made on first use.
    public void setCipherKey(String cipherKey){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("cipherKey",cipherKey);
        edit.commit();
    }
    public String getCipherKey(){
        // An empty string means no key has been stored yet.
        return sharedPreferences.getString("cipherKey","");
    }

    public void setEULA_accept_state(boolean accept_state){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(eula_accepted, accept_state);
        // apply writes in the background and returns at once, unlike the commit used by the other
        // setters.
        editor.apply();
    }
    public boolean getEULA_accept_state(){
        // The EULA counts as unaccepted until it is set to true.
        return sharedPreferences.getBoolean(eula_accepted, false);
    }

}
