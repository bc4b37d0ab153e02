/*
 * Holds one clip download record parsed from JSON, and getList maps each array element to one
 * record. Missing keys become "" or 0. The times clipStartTime, clipEndTime and created are kept
 * as raw strings and converted to Date by AppUtil.getDateFromStringZ on each getter call;
 * downloadTime and updated are returned as raw strings. An Android View can be attached and read
 * back, but neither constructor sets it.
 */
package com.selsatia.model;

import android.view.View;

import com.dornelor.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadLinkModel {


    /**
     * Null until setmView is called. It is not part of the JSON data.
     */
    private View mView;

    private String id;
    private String unitId;
    private int videoType;
    private String downloadFilePath;
    private String downloadTime;
    private String clipStartTime;
    private String clipEndTime;
    private String downloadAttempts;
    private String downloadSuccessFlag;
    private String clipUrl;
    private String description;
    private String attrInfo;
    private String created;
    private String updated;
    public DownloadLinkModel(String id, String unitId, int videoType, String downloadFilePath, String downloadTime, String clipStartTime, String clipEndTime, String downloadAttempts, String downloadSuccessFlag, String clipUrl, String description, String attrInfo, String created, String updated) {
        this.id = id;
        this.unitId = unitId;
        this.videoType = videoType;
        this.downloadFilePath = downloadFilePath;
        this.downloadTime = downloadTime;
        this.clipStartTime = clipStartTime;
        this.clipEndTime = clipEndTime;
        this.downloadAttempts = downloadAttempts;
        this.downloadSuccessFlag = downloadSuccessFlag;
        this.clipUrl = clipUrl;
        this.description = description;
        this.attrInfo = attrInfo;
        this.created = created;
        this.updated = updated;
    }

    /**
     * jsonObject must be non-null. getList passes optJSONObject results, so every array element
     * must be a JSON object.
     */
    public DownloadLinkModel(JSONObject jsonObject) {
        this.id = jsonObject.optString("id", "");
        this.unitId = jsonObject.optString("unitId", "");
        this.videoType = jsonObject.optInt("videoType", 0);
        this.downloadFilePath = jsonObject.optString("downloadFilePath", "");
        this.downloadTime = jsonObject.optString("downloadTime", "");
        this.clipStartTime = jsonObject.optString("clipStartTime", "");
        this.clipEndTime = jsonObject.optString("clipEndTime", "");
        this.downloadAttempts = jsonObject.optString("downloadAttempts", "");
        this.downloadSuccessFlag = jsonObject.optString("downloadSuccessFlag", "");
        this.clipUrl = jsonObject.optString("clipUrl", "");
        this.description = jsonObject.optString("description", "");
        // attrInfo is kept as a string, so a nested object arrives as its JSON text rather than
        // being parsed.
        this.attrInfo = jsonObject.optString("attrInfo", "");
        this.created = jsonObject.optString("created", "");
        this.updated = jsonObject.optString("updated", "");
    }

    /**
     * Keeps every element in array order and applies no filtering.
     */
    public static ArrayList<DownloadLinkModel> getList(JSONArray array) {
        ArrayList<DownloadLinkModel> modelArrayList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            modelArrayList.add(new DownloadLinkModel(jsonObject));
        }
        return modelArrayList;
    }

    public String getAttrInfo() {
        return attrInfo;
    }

    public String getClipUrl() {
        return clipUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadAttempts() {
        return downloadAttempts;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public String getDownloadSuccessFlag() {
        return downloadSuccessFlag;
    }

    public String getDownloadTime() {
        return downloadTime;
    }

    public String getId() {
        return id;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * The string is converted on every call and no Date is cached.
     */
    public Date getClipEndTime() {
        return AppUtil.getDateFromStringZ(clipEndTime);
    }

    public Date getClipStartTime() {
        return AppUtil.getDateFromStringZ(clipStartTime);
    }

    public int getVideoType() {
        return videoType;
    }

    public void setmView(View mView) {
        this.mView = mView;
    }

    public View getmView() {
        return mView;
    }

    public Date getCreated() {
        return AppUtil.getDateFromStringZ(created);
    }
}
