/*
 * Turns alert records from JSON into ALertUnitModel objects and carries them between Android
 * components as a Parcelable. There are two parsing routes. The JSON constructor, used by getList,
 * reads alert records that may be wrapped in "rawData". getAlertUnitModelFromEventsAPIResponse,
 * used by getListFromEventsAPIResponse, reads event records, and its incident id also serves as
 * the alert id. Both routes pass the nested "alertData" object to AlertDataModel together with the
 * incident type, and both derive audio and video clip statuses from "alertClips". writeToParcel
 * and the private Parcel constructor must write and read the same fields in the same order.
 */
package com.selsatia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.selsatia.Utility.V5DateUtils;
import com.selsatia.constant.Constant;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and are also exposed through getters and setters, so parsing code and callers
 * may write them either way.
 */
public class ALertUnitModel implements Parcelable {

    /**
     * Set only by the JSON constructor and the parcel; the events route leaves it at 0.0.
     */
    public double mConfidence;
    // unique alert id returned when alert is issued.
    public String mAlertId;

    // unit identifier alerts was issued under
    public String mUnitId;

    // incident identifier
    public String mIncidentId;
    // incident type category
    public int mIncidentType;


    // rule identifier the alerts was issued under
    public String mRuleId;
    //Summary label of the rule
    public String mRuleLabel;

    // zone identifier alerts was issued under
    public String mZoneId;

    // label of the zone alert was generated in
    public String mZonelabel;

    // detected object when applicable
    public String mObject;

    // detected activity when applicable
    public String mActivity;

    // alert message send status
    public String mMessageSentStatus;

    // start time of the alert
    public Date mStartTime;

    /**
     * Filled only by the events route, which falls back to the alert data's label when the record
     * has none; the JSON constructor leaves it null.
     */
    public String unitLabel;

    // create time of the alert
    public String mCreated;

    //updated time of the alert
    public String mUpdated;

    // whether a clip is available for this alert
    public boolean mClipStatus;
    /**
     * Holds 1 when a video clip path is present, otherwise the server's videoClipStatus value;
     * stays 0 when no "alertClips" object was read.
     */
    public int videoClipStatus;

    /**
     * Parsing never sets this to true; only setmStatus or a value restored from a parcel can.
     */
    public boolean mStatus;

    /**
     * Leaves every field at its Java default, so strings start null rather than empty; the events
     * route fills this blank model through setters.
     */
    public ALertUnitModel() {
        mStatus = false;
    }

    /**
     * Builds an alert from its json object. The alert fields may be wrapped in a "rawData" object,
     * in which case that object is read instead.
     */
    public ALertUnitModel(JSONObject jsonObject) {
        mStatus = false;

        // After unwrapping, every read below targets the inner object, so fields that sit beside
        // "rawData" in the outer record are ignored.
        if (jsonObject.optJSONObject("rawData") != null) {
            jsonObject = jsonObject.optJSONObject("rawData");
        }

        mAlertId = jsonObject.optString("id", "");
        mUnitId = jsonObject.optString("unitId", "");
        mIncidentId = jsonObject.optString("incidentId", "");
        mIncidentType = jsonObject.optInt("incidentType", 0);

        mRuleId = jsonObject.optString("ruleId", "");
        // optString gives the text "null" for a JSON null value; the comparison ignores case, so
        // "null" or "NULL" becomes an empty label, and the same rule applies to object and
        // activity below.
        mRuleLabel = jsonObject.optString("ruleLabel", "").equalsIgnoreCase("null") ? "" : jsonObject.optString("ruleLabel", "");

        mZoneId = jsonObject.optString("zoneId", "");
        mZonelabel = jsonObject.optString("zoneLabel", "");
        mObject = jsonObject.optString("object", "").equalsIgnoreCase("null") ? "" : jsonObject.optString("object", "");
        mActivity = jsonObject.optString("activity", "").equalsIgnoreCase("null") ? "" : jsonObject.optString("activity", "");

        mMessageSentStatus = jsonObject.optString("messageSentStatus", "");
        mStartTime = V5DateUtils.getDateFromV5DateString(jsonObject.optString("startTime", ""));
        mCreated = jsonObject.optString("created", "");
        mUpdated = jsonObject.optString("updated", "");
        // The server sends a 0 to 1 value, so 0.87 is stored as 87.0, and a missing key gives 0.0.
        mConfidence = jsonObject.optDouble("confidence", 0) * 100;

        //Audio clip
        if (jsonObject.optInt("incidentType", 0) == Constant.ALERT_GSL_SINGLE_SHOT | jsonObject.optInt("incidentType", 0) == Constant.ALERT_GSL_FUSION) {
            if (jsonObject.optJSONObject("alertClips") != null) {
                mClipStatus = jsonObject.optJSONObject("alertClips").optInt("audioClipStatus", 0) == 1;
            }
        } else {
            mClipStatus = jsonObject.optInt("clipStatus", 0) == 1;
        }


        // The clips are read with the alert data; without an "alertClips" object they keep their
        // defaults.
        if (jsonObject.optJSONObject("alertData") != null) {
            // The incident type is passed in so AlertDataModel can choose where to read location
            // data from.
            mAlertContent = new AlertDataModel(jsonObject.optJSONObject("alertData"), mIncidentType);
            if (jsonObject.optJSONObject("alertClips") != null) {
                videoClipPath = jsonObject.optJSONObject("alertClips").optString("videoClipPath", "");
                snapshotPath = jsonObject.optJSONObject("alertClips").optString("snapshotPath", "");
                // These locals shadow the fields of the same name, which is why the results are
                // written back through this below.
                int audioClipStatus = jsonObject.optJSONObject("alertClips").optInt("audioClipStatus", 0);
                int videoClipStatus = jsonObject.optJSONObject("alertClips").optInt("videoClipStatus", 0);
                audioClipUrl = jsonObject.optJSONObject("alertClips").optString("audioClipUrl", "");
                audioClipPath = jsonObject.optJSONObject("alertClips").optString("audioClipPath", "");
                // A non-empty URL or path forces status 1 whatever the server said: with an empty
                // URL, path "x" and server status 0 the result is 1; with both empty the server
                // value, such as 2, is kept. Video works the same way using only its path.
                audioClipStatus = audioClipUrl.length() > 0 || audioClipPath.length() > 0 ? 1 : audioClipStatus;
                videoClipStatus = videoClipPath.length() > 0 ? 1 : videoClipStatus;

                // Unlike mClipStatus, the clip paths and these two statuses are set only when both
                // "alertData" and "alertClips" are present.
                this.audioClipStatus = audioClipStatus;
                this.videoClipStatus = videoClipStatus;
            }
        }


    }

    /**
     * Builds an alert from an events API record by filling a blank model through setters, so the
     * alert id and incident id both come from "incidentId". mConfidence and mUpdated are never set
     * on this route, and mCreated is set only when "alertClips" exists.
     */
    @SuppressWarnings("ConstantConditions")
    public static ALertUnitModel getAlertUnitModelFromEventsAPIResponse(JSONObject jsonObject) {
        ALertUnitModel aLertUnitModel = new ALertUnitModel();

        aLertUnitModel.setmAlertId(jsonObject.optString("incidentId", ""));
        aLertUnitModel.setmUnitId(jsonObject.optString("unitId", ""));
        aLertUnitModel.setmIncidentId(jsonObject.optString("incidentId", ""));
        // The type comes from "eventType" when that key exists, otherwise from "incidentType",
        // otherwise 0. If "eventType" holds a non-number, optInt gives 0 and "incidentType" is not
        // tried.
        aLertUnitModel.setmIncidentType(jsonObject.has("eventType") ? jsonObject.optInt("eventType", 0) : jsonObject.has("incidentType") ? jsonObject.optInt("incidentType", 0) : 0);
        aLertUnitModel.setmRuleId(jsonObject.optString("ruleId", ""));
        aLertUnitModel.setmRuleLabel(jsonObject.optString("ruleLabel", "").equalsIgnoreCase("null") ? "" : jsonObject.optString("ruleLabel", ""));

        aLertUnitModel.setmZoneId(jsonObject.optString("zoneId", ""));
        aLertUnitModel.setmZonelabel(jsonObject.optString("zoneLabel", ""));

        aLertUnitModel.setmObject(jsonObject.optString("object", "").equalsIgnoreCase("null") ? "" : jsonObject.optString("object", ""));
        aLertUnitModel.setmActivity(jsonObject.optString("activity", "").equalsIgnoreCase("null") ? "" : jsonObject.optString("activity", ""));

        aLertUnitModel.setmMessageSentStatus(jsonObject.optString("messageSentStatus", ""));
        aLertUnitModel.setmStartTime(V5DateUtils.getDateFromV5DateString(jsonObject.optString("startTime", "")));
        aLertUnitModel.setUnitLabel(jsonObject.optString("unitLabel", ""));
        // This is only the initial clip flag; it is replaced below when "alertClips" is present.
        aLertUnitModel.setmClipStatus(jsonObject.optInt("videoClipStatus", 0) == 1);

        try {
            // getJSONObject throws when "alertData" is missing or is not an object, so that case
            // goes to the catch and leaves mAlertContent null.
            JSONObject alertDataJsonObject = jsonObject.getJSONObject("alertData");
            if (alertDataJsonObject != null) {
                AlertDataModel alertDataModel = new AlertDataModel(alertDataJsonObject, aLertUnitModel.getmIncidentType());
                aLertUnitModel.setmAlertContent(alertDataModel);
                // The record's own unitLabel defaults to an empty string, so the alert data's
                // label, which may be null, is used only when the record gave none.
                if (aLertUnitModel.getUnitLabel().length() < 1) {
                    aLertUnitModel.setUnitLabel(alertDataModel.getUnitLabel());
                }
            }
        } catch (Exception E) {
            // Parsing continues after the error, so a record without alert data still yields a
            // model with its clip fields.
            Log.e("ERROR_CNVRTNG_ALRT_RESP", E.toString());
        }

        if (jsonObject.optJSONObject("alertClips") != null) {
            String videoClipPath = jsonObject.optJSONObject("alertClips").optString("videoClipPath", "");
            aLertUnitModel.setVideoClipPath(videoClipPath);
            int audioClipStatus = jsonObject.optJSONObject("alertClips").optInt("audioClipStatus", 0);
            aLertUnitModel.setSnapshotPath(jsonObject.optJSONObject("alertClips").optString("snapshotPath", ""));
            String audioClipUrl = jsonObject.optJSONObject("alertClips").optString("audioClipUrl", "");
            aLertUnitModel.setAudioClipUrl(audioClipUrl);
            String audioClipPath = jsonObject.optJSONObject("alertClips").optString("audioClipPath", "");
            aLertUnitModel.setAudioClipPath(audioClipPath);
            int videoClipStatus = jsonObject.optJSONObject("alertClips").optInt("videoClipStatus", 0);
            // Same derivation as in the JSON constructor: a non-empty URL or path turns the status
            // into 1.
            audioClipStatus = audioClipUrl.length() > 0 || audioClipPath.length() > 0 ? 1 : audioClipStatus;
            videoClipStatus = videoClipPath.length() > 0 ? 1 : videoClipStatus;
            aLertUnitModel.setAudioClipStatus(audioClipStatus);
            aLertUnitModel.setVideoClipStatus(videoClipStatus);
            // Here the general clip flag follows the derived video status and overrides the value
            // taken from the top-level field.
            aLertUnitModel.setmClipStatus(videoClipStatus == 1);
            // Creation time is read only inside this block, so records without "alertClips" keep
            // mCreated null.
            aLertUnitModel.setmCreated(jsonObject.optString("created", ""));
        }

        return aLertUnitModel;
    }


    /**
     * Parses each element with the JSON constructor and keeps array order; every element is
     * expected to be a JSON object, and an empty array gives an empty list.
     */
    public static ArrayList<ALertUnitModel> getList(JSONArray jsonArray) {
        ArrayList<ALertUnitModel> pAlertUnitModels = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ALertUnitModel aLertUnitModel = new ALertUnitModel(jsonObject);
            pAlertUnitModels.add(aLertUnitModel);
        }
        return pAlertUnitModels;
    }


    /**
     * Same as getList, but each element goes through the events route instead of the JSON
     * constructor.
     */
    public static ArrayList<ALertUnitModel> getListFromEventsAPIResponse(JSONArray jsonArray) {
        ArrayList<ALertUnitModel> pAlertUnitModels = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ALertUnitModel aLertUnitModel = getAlertUnitModelFromEventsAPIResponse(jsonObject);
            pAlertUnitModels.add(aLertUnitModel);
        }
        return pAlertUnitModels;
    }


    /**
     * Only these seventeen values are written. Clip paths, clip statuses other than mClipStatus,
     * clipHandle, unitLabel and mAlertContent are not, so a model read back from a parcel has them
     * at their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // We just need to write each field into the
        // parcel. When we read from parcel, they
        // will come back in the same order
        out.writeString(mAlertId);
        out.writeString(mUnitId);
        out.writeString(mIncidentId);
        out.writeInt(mIncidentType);
        out.writeString(mRuleId);
        out.writeString(mRuleLabel);
        out.writeString(mZoneId);
        out.writeString(mZonelabel);
        out.writeString(mObject);
        out.writeString(mActivity);
        out.writeString(mMessageSentStatus);
        // The start time travels as Date.toString text and is turned back into a Date by
        // V5DateUtils in the parcel constructor.
        out.writeString(mStartTime.toString());
        out.writeString(mCreated);
        out.writeString(mUpdated);
        // Booleans travel as the ints 1 or 0, which the == 1 tests in the parcel constructor read
        // back.
        out.writeInt(mClipStatus ? 1 : 0);
        out.writeInt(mStatus ? 1 : 0);
        out.writeDouble(mConfidence);
    }

    // Creator
    public static final Parcelable.Creator<ALertUnitModel> CREATOR
            = new Parcelable.Creator<ALertUnitModel>() {
        @Override
        public ALertUnitModel createFromParcel(Parcel in) {
            return new ALertUnitModel(in);
        }

        @Override
        public ALertUnitModel[] newArray(int size) {
            return new ALertUnitModel[size];
        }
    };

    private ALertUnitModel(Parcel in) {
        // This order must match the order in writeToParcel()
        mStatus = false;
        mAlertId = in.readString();
        mUnitId = in.readString();
        mIncidentId = in.readString();
        mIncidentType = in.readInt();
        mRuleId = in.readString();
        mRuleLabel = in.readString();
        mZoneId = in.readString();
        mZonelabel = in.readString();
        mObject = in.readString();
        mActivity = in.readString();
        mMessageSentStatus = in.readString();
        mStartTime = V5DateUtils.getDateFromV5DateString(in.readString());
        mCreated = in.readString();
        mUpdated = in.readString();
        // Reading, it should be done in same way as writing in writeToParcel() using int with true and false value.
        mClipStatus = in.readInt() == 1;
        // This replaces the false set at the start of the constructor with the parceled value.
        mStatus = in.readInt() == 1;
        mConfidence = in.readDouble();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    public void setmUnitId(String mUnitId) {
        this.mUnitId = mUnitId;
    }

    public void setmIncidentId(String mIncidentId) {
        this.mIncidentId = mIncidentId;
    }

    public int getVideoClipStatus() {
        return videoClipStatus;
    }

    public void setVideoClipStatus(int videoClipStatus) {
        this.videoClipStatus = videoClipStatus;
    }


    public double getmConfidence() {
        return mConfidence;
    }

    public void setmConfidence(double mConfidence) {
        this.mConfidence = mConfidence;
    }


    public String getmAlertId() {
        return mAlertId;
    }

    public void setmAlertId(String mAlertId) {
        this.mAlertId = mAlertId;
    }

    public String getmUnitId() {
        return mUnitId;
    }

    public String getmIncidentId() {
        return mIncidentId;
    }

    public int getmIncidentType() {
        return mIncidentType;
    }

    public void setmIncidentType(int mIncidentType) {
        this.mIncidentType = mIncidentType;
    }

    public String getmRuleId() {
        return mRuleId;
    }

    public void setmRuleId(String mRuleId) {
        this.mRuleId = mRuleId;
    }

    public String getmRuleLabel() {
        return mRuleLabel;
    }

    public void setmRuleLabel(String mRuleLabel) {
        this.mRuleLabel = mRuleLabel;
    }

    public String getmZoneId() {
        return mZoneId;
    }

    public void setmZoneId(String mZoneId) {
        this.mZoneId = mZoneId;
    }

    public String getmZonelabel() {
        return mZonelabel;
    }

    public void setmZonelabel(String mZonelabel) {
        this.mZonelabel = mZonelabel;
    }

    public String getmObject() {
        return mObject;
    }

    public void setmObject(String mObject) {
        this.mObject = mObject;
    }

    public String getmActivity() {
        return mActivity;
    }

    public void setmActivity(String mActivity) {
        this.mActivity = mActivity;
    }

    public String getmMessageSentStatus() {
        return mMessageSentStatus;
    }

    public void setmMessageSentStatus(String mMessageSentStatus) {
        this.mMessageSentStatus = mMessageSentStatus;
    }

    public Date getmStartTime() {
        return mStartTime;
    }

    public void setmStartTime(Date mStartTime) {
        this.mStartTime = mStartTime;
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

    public boolean ismClipStatus() {
        return mClipStatus;
    }

    public void setmClipStatus(boolean mClipStatus) {
        this.mClipStatus = mClipStatus;
    }

    public boolean ismStatus() {
        return mStatus;
    }

    public void setmStatus(boolean mStatus) {
        this.mStatus = mStatus;
    }

    public String getClipHandle() {
        return clipHandle;
    }

    public void setClipHandle(String clipHandle) {
        this.clipHandle = clipHandle;
    }

    public String getVideoClipPath() {
        return videoClipPath;
    }

    public void setVideoClipPath(String videoClipPath) {
        this.videoClipPath = videoClipPath;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    public int getAudioClipStatus() {
        return audioClipStatus;
    }

    public void setAudioClipStatus(int audioClipStatus) {
        this.audioClipStatus = audioClipStatus;
    }

    public String getAudioClipUrl() {
        return audioClipUrl;
    }

    public void setAudioClipUrl(String audioClipUrl) {
        this.audioClipUrl = audioClipUrl;
    }

    public String getAudioClipPath() {
        return audioClipPath;
    }

    public void setAudioClipPath(String audioClipPath) {
        this.audioClipPath = audioClipPath;
    }

    /**
     * None of these fields are parceled. clipHandle is set only through setClipHandle; the others
     * are filled by the two parsing routes when "alertClips" is read.
     */
    public String clipHandle;
    public String videoClipPath;
    public String snapshotPath;
    public int audioClipStatus;
    public String audioClipUrl;
    public String audioClipPath;


    /**
     * Built from "alertData". It is null when that object was absent, when the events route failed
     * to parse it, or after reading from a parcel.
     */
    public AlertDataModel mAlertContent;

    public AlertDataModel getmAlertContent() {
        return mAlertContent;
    }

    public void setmAlertContent(AlertDataModel mAlertContent) {
        this.mAlertContent = mAlertContent;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    /**
     * Includes mAlertContent through that object's own toString.
     */
    @Override
    public String toString() {
        return "ALertUnitModel{" +
                "videoClipStatus=" + videoClipStatus +
                ", mConfidence=" + mConfidence +
                ", mAlertId='" + mAlertId + '\'' +
                ", mUnitId='" + mUnitId + '\'' +
                ", mIncidentId='" + mIncidentId + '\'' +
                ", mIncidentType=" + mIncidentType +
                ", mRuleId='" + mRuleId + '\'' +
                ", mRuleLabel='" + mRuleLabel + '\'' +
                ", mZoneId='" + mZoneId + '\'' +
                ", mZonelabel='" + mZonelabel + '\'' +
                ", mObject='" + mObject + '\'' +
                ", mActivity='" + mActivity + '\'' +
                ", mMessageSentStatus='" + mMessageSentStatus + '\'' +
                ", mStartTime='" + mStartTime + '\'' +
                ", mCreated='" + mCreated + '\'' +
                ", mUpdated='" + mUpdated + '\'' +
                ", mClipStatus=" + mClipStatus +
                ", mStatus=" + mStatus +
                ", clipHandle='" + clipHandle + '\'' +
                ", videoClipPath='" + videoClipPath + '\'' +
                ", snapshotPath='" + snapshotPath + '\'' +
                ", audioClipStatus=" + audioClipStatus +
                ", audioClipUrl='" + audioClipUrl + '\'' +
                ", audioClipPath='" + audioClipPath + '\'' +
                ", mAlertContent=" + mAlertContent +
                ", unitLabel='" + unitLabel + '\'' +
                '}';
    }
}
