/*
 * Models one unit taken from server JSON, which arrives in two shapes. The JSON constructor reads
 * flat keys such as "label", "timeZone" and "attrInfo". getModelFromPunitResponseJson reads
 * "unitLabel", "unitGps", "timeZone.offset" and "unitInfo.videoHistory". getList and getPUnitList
 * turn arrays into lists and drop units whose status is below zero; getPUnitList also stores every
 * parsed unit in GlobalVariables.pUnitsCache. Instances cross Android components as Parcelables.
 * The two offset readers expect different string formats: getTimezoneOffset wants a plain number,
 * and getTimeZoneOffsetInMillis wants a signed "HH:MM".
 */
package com.selsatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dornelor.server.GlobalVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentUnitModel implements Parcelable {

    public static final Creator<ContentUnitModel> CREATOR = new Creator<ContentUnitModel>() {
        @Override
        public ContentUnitModel createFromParcel(Parcel in) {
            return new ContentUnitModel(in);
        }

        @Override
        public ContentUnitModel[] newArray(int size) {
            return new ContentUnitModel[size];
        }
    };
    /**
     * This is a single shared slot, read and written only through the static accessors. The local
     * variable with the same name in getModelFromPunitResponseJson shadows it and never changes
     * it.
     */
    public static ContentUnitModel mContentUnitModel;
    /**
     * Maps a unit id to its time zone string. Both JSON paths put in only this unit's own entry.
     */
    Map<String, String> mTimeZoneMap;
    private String mUnitId = "";
    private String mLabel = "";
    private String mDisplayLabel = "";
    private String mLat = "";
    private String mLng = "";
    private String mTimeZone = "";
    private int mStatus = 0;
    private String mOwner = "";
    private String mCreated = "";
    private String mUpdated = "";
    public boolean mCollectVideo;
    /**
     * Stays null unless unitLicense.unitFeatures is a non-empty array; its entries are stored in
     * lower case.
     */
    private ArrayList<String> mUnitFeatures;

    public ContentUnitModel() {
        mTimeZoneMap = new HashMap<>();
    }

    public ContentUnitModel(String unitId, String label, String displayLabel, String lat, String lng, String timeZone, int status, String owner, String created, String updated) {
        mTimeZoneMap = new HashMap<>();
        mUnitId = unitId;
        mLabel = label;
        mDisplayLabel = displayLabel;
        mLat = lat;
        mLng = lng;
        mTimeZone = timeZone;
        mStatus = status;
        mOwner = owner;
        mCreated = created;
        mUpdated = updated;
    }

    /**
     * mTimeZoneMap is not parceled and starts empty here.
     */
    private ContentUnitModel(Parcel in) {
        mTimeZoneMap = new HashMap<>();
        mUnitId = in.readString();
        mLabel = in.readString();
        mDisplayLabel = in.readString();
        mLat = in.readString();
        mLng = in.readString();
        mTimeZone = in.readString();
        mStatus = in.readInt();
        mOwner = in.readString();
        mCreated = in.readString();
        mUpdated = in.readString();
        // The boolean is parceled as an int, where 1 means true and any other value means false.
        mCollectVideo = (in.readInt() == 1);
        // The fields are read in the same order writeToParcel writes them.
        mUnitFeatures = in.createStringArrayList();
    }

    public ContentUnitModel(JSONObject jsonObject) {
        mTimeZoneMap = new HashMap<>();
        // A null object leaves every default in place: empty strings, status 0 and mCollectVideo
        // false.
        if (jsonObject != null) {
            this.mUnitId = jsonObject.optString("unitId", "");
            this.mLabel = jsonObject.optString("label", "");
            this.mLat = jsonObject.optString("lat", "");
            this.mLng = jsonObject.optString("lng", "");
            this.mTimeZone = jsonObject.optString("timeZone", "");
            this.mStatus = jsonObject.optInt("status", 0);
            this.mOwner = jsonObject.optString("owner", "");
            this.mCreated = jsonObject.optString("created", "");
            this.mUpdated = jsonObject.optString("updated", "");
            // Defaults to true; attrInfo can override it below.
            this.mCollectVideo = true;
            JSONObject jsonAttrInfo = jsonObject.optJSONObject("attrInfo");

            if (jsonObject.has("unitLicense")) {
                // When "unitLicense" is present it must be a JSON object, because a null result
                // here would make the has call throw.
                JSONObject jsonUnitLicense = jsonObject.optJSONObject("unitLicense");
                if (jsonUnitLicense.has("unitFeatures")) {
                    JSONArray jsonUnitFeatures = jsonUnitLicense.optJSONArray("unitFeatures");
                    if (jsonUnitFeatures != null && jsonUnitFeatures.length() > 0) {
                        setmUnitFeatures(getUnitFeatureArrayListFromJSONArray(jsonUnitFeatures));
                    }
                }
            }

            // mDisplayLabel is read only when attrInfo contains "collectVideo". Otherwise it stays
            // "", even if attrInfo has a displayLabel.
            if (jsonAttrInfo != null && jsonAttrInfo.has("collectVideo")) {
                this.mCollectVideo = jsonAttrInfo.optBoolean("collectVideo", true);
                this.mDisplayLabel = jsonAttrInfo.optString("displayLabel", "");
            }
            // The map key is the unit id and the value is the raw timeZone string read above.
            mTimeZoneMap.put(jsonObject.optString("unitId", ""), mTimeZone);
        }

    }

    public static ArrayList<ContentUnitModel> getList(JSONArray jsonArray) {
        ArrayList<ContentUnitModel> modelArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ContentUnitModel unitModel = new ContentUnitModel(jsonArray.optJSONObject(i));
            // Keeps status 0 and above, including the default 0 used when "status" is missing, and
            // drops -1 and lower.
            if (unitModel.getmStatus() > -1) {
                modelArrayList.add(unitModel);
            }
        }
        return modelArrayList;
    }

    public static ArrayList<ContentUnitModel> getPUnitList(JSONArray jsonArray) {
        ArrayList<ContentUnitModel> modelArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ContentUnitModel unitModel = ContentUnitModel.getModelFromPunitResponseJson(jsonArray.optJSONObject(i));
            // Caching happens before the status check, so the cache also holds units that are left
            // out of the returned list. A repeated unit id overwrites the earlier entry.
            GlobalVariables.pUnitsCache.put(unitModel.getmUnitId(), unitModel);
            if (unitModel.getmStatus() > -1) {
                modelArrayList.add(unitModel);
            }
        }
        return modelArrayList;
    }

    public static ContentUnitModel getModelFromPunitResponseJson(JSONObject jsonObject) {

        ContentUnitModel mContentUnitModel = new ContentUnitModel();
        if (jsonObject != null) {
            mContentUnitModel.setmUnitId(jsonObject.optString("unitId", ""));
            mContentUnitModel.setmLabel(jsonObject.optString("unitLabel", ""));

            if (jsonObject.has("unitGps") && !jsonObject.isNull("unitGps")) {
                JSONObject mUnitGps = jsonObject.optJSONObject("unitGps");
                mContentUnitModel.setmLat(mUnitGps.optString("lat", ""));
                mContentUnitModel.setmLng(mUnitGps.optString("lng", ""));
            }

            // In this shape the time zone is an object, and only its "offset" string is kept.
            if (jsonObject.has("timeZone") && !jsonObject.isNull("timeZone")) {
                mContentUnitModel.setmTimeZone(jsonObject.optJSONObject("timeZone").optString("offset", ""));
            }
            // The status here comes from "unitStatus", not "status" as in the JSON constructor.
            mContentUnitModel.setmStatus(jsonObject.optInt("unitStatus", 0));
            mContentUnitModel.setmOwner(jsonObject.optString("ownerId", ""));
            mContentUnitModel.setmCreated(jsonObject.optString("created", ""));
            mContentUnitModel.setmUpdated(jsonObject.optString("updated", ""));
            mContentUnitModel.setmCollectVideo(true);
            JSONObject jsonAttrInfo = jsonObject.optJSONObject("unitInfo");

            if (jsonAttrInfo != null) {
                // Here the video flag comes from unitInfo.videoHistory and defaults to true.
                mContentUnitModel.setmCollectVideo(jsonAttrInfo.optBoolean("videoHistory", true));
            }

            // In this shape the display label is simply the unit label again.
            mContentUnitModel.setmDisplayLabel(jsonObject.optString("unitLabel", ""));
            // A new map is built for each unit, so units never share one time zone map.
            Map<String, String> timeZoneMap = new HashMap<>();
            timeZoneMap.put(jsonObject.optString("unitId", ""), mContentUnitModel.getmTimeZone());
            mContentUnitModel.setmTimeZoneMap(timeZoneMap);

            if (jsonObject.has("unitLicense")) {
                JSONObject jsonUnitLicense = jsonObject.optJSONObject("unitLicense");
                if (jsonUnitLicense.has("unitFeatures")) {
                    JSONArray jsonUnitFeatures = jsonUnitLicense.optJSONArray("unitFeatures");
                    if (jsonUnitFeatures != null && jsonUnitFeatures.length() > 0) {
                        mContentUnitModel.setmUnitFeatures(getUnitFeatureArrayListFromJSONArray(jsonUnitFeatures));
                    }
                }
            }

        }
        return mContentUnitModel;
    }


    public static ContentUnitModel getmContentUnitModel() {
        return mContentUnitModel;
    }

    public static void setmContentUnitModel(ContentUnitModel mContentUnitModel) {
        ContentUnitModel.mContentUnitModel = mContentUnitModel;
    }

    public String getmLat() {
        return mLat;
    }

    public void setmLat(String mLat) {
        this.mLat = mLat;
    }

    public String getmLng() {
        return mLng;
    }

    public void setmLng(String mLng) {
        this.mLng = mLng;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getmOwner() {
        return mOwner;
    }

    public void setmOwner(String mOwner) {
        this.mOwner = mOwner;
    }

    public String getmCreated() {
        return mCreated;
    }

    public void setmCreated(String mCreated) {
        this.mCreated = mCreated;
    }

    public String getmUpdated() {
        return mUpdated;
    }

    public void setmUpdated(String mUpdated) {
        this.mUpdated = mUpdated;
    }

    public String getmLabel() {
        return mLabel;
    }

    public void setmLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public String getmDisplayLabel() {
        return mDisplayLabel;
    }

    public void setmDisplayLabel(String mDisplayLabel) {
        this.mDisplayLabel = mDisplayLabel;
    }

    public String getmUnitId() {
        return mUnitId;
    }

    public void setmUnitId(String mUnitId) {
        this.mUnitId = mUnitId;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    /**
     * Trims mTimeZone and stores the trimmed value back before parsing it as a float. For example,
     * " 5.5 " gives 5.5f, while "+05:30" or null gives 0.0f.
     */
    public float getTimezoneOffset() {
        float offsetInFloat = 0.0f;

        if (mTimeZone != null) {
            mTimeZone = mTimeZone.trim();
            try {
                offsetInFloat = Float.parseFloat(mTimeZone);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return offsetInFloat;
    }

    public int getTimeZoneOffsetInMillis() {
        int offsetInMillis = 0;
        if (mTimeZone != null) {
            mTimeZone = mTimeZone.trim();
            try {
                // Expects a signed "HH:MM". Take "+05:30": it splits into "+05" and "30", and
                // substring(1) gives 5, so 5*60+30 = 330 minutes, which is 19,800,000 ms. A
                // leading "-" negates this. The first character is always taken as the sign, so
                // "10:00" gives 0 hours. Any text that does not split into exactly two parts, or
                // fails to parse, returns 0.
                String[] offsetArray = mTimeZone.split(":");
                if (offsetArray.length == 2) {
                    String mHours = offsetArray[0];
                    String mMinute = offsetArray[1];
                    offsetInMillis = (Integer.parseInt(mHours.substring(1)) * 60 + Integer.parseInt(mMinute)) * 60 * 1000;
                    offsetInMillis = mHours.substring(0, 1).equals("-") ? offsetInMillis * (-1) : offsetInMillis;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return offsetInMillis;
    }

    public ArrayList<String> getmUnitFeatures() {
        return mUnitFeatures;
    }

    public void setmUnitFeatures(ArrayList<String> mUnitFeatures) {
        this.mUnitFeatures = mUnitFeatures;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUnitId);
        dest.writeString(mLabel);
        dest.writeString(mDisplayLabel);
        dest.writeString(mLat);
        dest.writeString(mLng);
        dest.writeString(mTimeZone);
        dest.writeInt(mStatus);
        dest.writeString(mOwner);
        dest.writeString(mCreated);
        dest.writeString(mUpdated);
        dest.writeInt((mCollectVideo) ? 1 : 0);
        // This is the last field and must stay in step with the Parcel constructor's read order.
        dest.writeStringList(mUnitFeatures);
    }

    @Override
    public String toString() {
        // The output leaves out mUnitFeatures and mTimeZoneMap.
        return "ContentUnitModel{" +
                "mUnitId='" + mUnitId + '\'' +
                ", mLabel='" + mLabel + '\'' +
                ", mDisplayLabel='" + mDisplayLabel + '\'' +
                ", mLat='" + mLat + '\'' +
                ", mLng='" + mLng + '\'' +
                ", mTimeZone='" + mTimeZone + '\'' +
                ", mStatus=" + mStatus +
                ", mOwner='" + mOwner + '\'' +
                ", mCreated='" + mCreated + '\'' +
                ", mUpdated='" + mUpdated + '\'' +
                ", mCollectVideo=" + mCollectVideo +
                '}';
    }

    /**
     * Compares ids without regard to case, returns the first match's label, and returns "" when
     * nothing matches.
     */
    public static String getLabelFromUnitID(String unitId, ArrayList<ContentUnitModel> mUnitsList) {

        for (ContentUnitModel unitModel : mUnitsList) {
            if (unitModel.getmUnitId().equalsIgnoreCase(unitId)) {
                return unitModel.getmLabel();
            }
        }

        return "";
    }

    /**
     * Looks only in this unit's own mTimeZoneMap; the list argument is not used.
     */
    public String getmTimeZone(String unitId, ArrayList<ContentUnitModel> mContentUnitList) {

        return mTimeZoneMap.get(unitId);
    }

    /**
     * Returns the same int as getmStatus, not a boolean.
     */
    public int ismStatus() {
        return mStatus;
    }

    public boolean ismCollectVideo() {
        return mCollectVideo;
    }

    public void setmCollectVideo(boolean mCollectVideo) {
        this.mCollectVideo = mCollectVideo;
    }

    public Map<String, String> getmTimeZoneMap() {
        return mTimeZoneMap;
    }

    public void setmTimeZoneMap(Map<String, String> mTimeZoneMap) {
        this.mTimeZoneMap = mTimeZoneMap;
    }

    public static Creator<ContentUnitModel> getCREATOR() {
        return CREATOR;
    }

    /**
     * Lower-cases each entry. An element that getString cannot read is logged and skipped, so the
     * list can be shorter than the array.
     */
    private static ArrayList<String> getUnitFeatureArrayListFromJSONArray(JSONArray jsonArray) {
        ArrayList<String> mArrayList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    mArrayList.add(jsonArray.getString(i).toLowerCase());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mArrayList;
    }
}
