/*
 * Carries a push device's token, UUID, gateway URL, token type and a JSON description of the
 * device, and toJsonString turns them into one JSON string.
 */
package com.selsatia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDeviceInfoModel {

    public PushDeviceInfoModel(String deviceToken, String deviceUUID, String gwURL, JSONObject deviceInfoJson, String tokenType) {
        this.deviceToken = deviceToken;
        this.deviceUUID = deviceUUID;
        this.gwURL = gwURL;
        this.deviceInfo = deviceInfoJson;
        this.tokenType = tokenType;
    }

    private String deviceToken;
    private String deviceUUID;
    private String gwURL;
    private JSONObject deviceInfo;
    private String tokenType;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getGwURL() {
        return gwURL;
    }

    public void setGwURL(String gwURL) {
        this.gwURL = gwURL;
    }

    public JSONObject getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(JSONObject deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * deviceInfo is nested as its string form, not as an object, so a reader must parse that value
     * again. A null deviceInfo throws NullPointerException, which the JSONException handler does
     * not catch.
     */
    public String toJsonString() {
        JSONObject deviceInfoModelAsJson = new JSONObject();

        try {
            // A null string field makes put leave that key out rather than store a JSON null.
            deviceInfoModelAsJson.put("deviceToken", deviceToken);
            deviceInfoModelAsJson.put("deviceUUID", deviceUUID);
            deviceInfoModelAsJson.put("gwURL", gwURL);
            deviceInfoModelAsJson.put("tokenType", tokenType);
            deviceInfoModelAsJson.put("deviceInfo", deviceInfo.toString());
        } catch (JSONException e) {
            // If a put fails, the keys written before it are still returned.
            e.printStackTrace();
        }

        return deviceInfoModelAsJson.toString();
    }
}
