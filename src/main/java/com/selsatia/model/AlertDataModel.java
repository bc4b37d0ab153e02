/*
 * Holds the detail part of an alert read from an "alertData" object: ids, status strings,
 * confidence scaled to a percentage, and location data whose source depends on the incident type
 * the caller passes in. It also attaches the unit's label and time zone, taken from a "unitInfo"
 * object when present, otherwise looked up by unit id in the shared GlobalVariables.pUnitsCache.
 * ALertUnitModel builds one in both of its parsing routes. Start and end times are kept as strings
 * and parsed on each getter call.
 */
package com.selsatia.model;

import com.dornelor.server.GlobalVariables;
import com.dornelor.util.AppUtil;
import com.selsatia.constant.Constant;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Uses Java serialization, so stored instances depend on serialVersionUID staying in step with the
 * field layout.
 */
public class AlertDataModel implements Serializable {
    private static final long serialVersionUID = 5462223600L;

    private int id;
    private int unitId;
    private int incidentId;
    private int incidentType;
    private int ruleId;
    private String priority;
    private String aborted;
    private String falseAlarm;
    private String device;
    private String startTime;
    private String endTime;
    private String detectionId;
    //api Send confidence as a 0 to 1 value in double we need to convert it into 0 to 100 by multiplying by 100.
    private double confidence;
    private String eType;
    /**
     * NaN when the record has no value, which keeps a missing value apart from 0.
     */
    private double uncertainty;
    /**
     * Read only for single-shot alerts that carry "audioData"; 0.0 otherwise.
     */
    private double direction;
    private String unitLabel;
    /**
     * Null when neither "unitInfo" nor the units cache supplies a time zone.
     */
    private TimeZone unitTimeZone;

    public double getDirection() {
        return direction;
    }

    // location data, filled for incident types 31 and 32
    private String nodeId;
    /**
     * lat and lon are NaN when their key is missing in the chosen source, but stay 0.0 when
     * neither location branch runs.
     */
    private double lat;
    private double lon;


    /**
     * Leaves all fields at Java defaults, so strings are null and numbers are 0.0.
     */
    public AlertDataModel() {

    }

    /**
     * Reads the alert data. For incident type 31 the details may come inside "audioData",
     * optionally nested in "telemetry"; for type 32 they come directly in the object.
     * Unit label and time zone come from "unitInfo" or, if absent, from the units cache.
     */
    public AlertDataModel(JSONObject jsonObject, int alertIncidentType) {
        id = jsonObject.optInt("id", 0);
        unitId = jsonObject.optInt("unitId", 0);
        incidentId = jsonObject.optInt("incidentId", 0);
        incidentType = jsonObject.optInt("incidentType", 0);
        ruleId = jsonObject.optInt("ruleId", 0);
        priority = jsonObject.optString("priority", "");
        aborted = jsonObject.optString("aborted", "");
        falseAlarm = jsonObject.optString("falseAlarm", "");
        device = jsonObject.optString("device", "");
        startTime = jsonObject.optString("startTime", "");
        endTime = jsonObject.optString("endTime", "");
        detectionId = jsonObject.optString("detectionId", "");
        // For example 0.87 becomes 87.0, and a missing key gives 0.0.
        confidence = (jsonObject.optDouble("confidence", 0)) * 100;
        eType = jsonObject.optString("eType", "");
        uncertainty = jsonObject.optDouble("uncertainty", Double.NaN);
        // For any incident type, the confidence in an "audioData" object replaces the top-level
        // one, even when that object has no confidence key, which yields 0.0.
        if (jsonObject.optJSONObject("audioData") != null)
            confidence = jsonObject.optJSONObject("audioData").optDouble("confidence", 0) * 100;

        // For a single-shot alert without "audioData" neither branch runs, so nodeId stays null
        // and lat and lon stay 0.0.
        if (jsonObject.optJSONObject("audioData") != null && alertIncidentType == Constant.ALERT_GSL_SINGLE_SHOT) {
            direction = jsonObject.optJSONObject("audioData").optDouble("direction", 0);

            if (jsonObject.optJSONObject("audioData").optJSONObject("telemetry") != null) {
                nodeId = jsonObject.optJSONObject("audioData").optJSONObject("telemetry").optString("nodeId", "");
                lat = jsonObject.optJSONObject("audioData").optJSONObject("telemetry").optDouble("lat", Double.NaN);
                lon = jsonObject.optJSONObject("audioData").optJSONObject("telemetry").optDouble("lon", Double.NaN);
            } else {
                nodeId = jsonObject.optJSONObject("audioData").optString("nodeId", "");
                lat = jsonObject.optJSONObject("audioData").optDouble("lat", Double.NaN);
                lon = jsonObject.optJSONObject("audioData").optDouble("lon", Double.NaN);
            }
        }
        else if (alertIncidentType == Constant.ALERT_GSL_FUSION) {
            nodeId = jsonObject.optString("nodeId", "");
            lat = jsonObject.optDouble("lat", Double.NaN);
            lon = jsonObject.optDouble("lon", Double.NaN);
        }
        // An object under "unitInfo" takes priority over the cache, and the cache is not consulted
        // even if "unitInfo" has no label.
        if (jsonObject.optJSONObject("unitInfo") != null) {
            JSONObject unitInfo = jsonObject.optJSONObject("unitInfo");
            unitLabel = unitInfo.optString("unitLabel", "");
            if (unitInfo.optJSONObject("timeZone") != null) {
                // The offset text is appended to "GMT", so "+05:30" gives "GMT+05:30"; a missing
                // offset leaves plain "GMT", and TimeZone.getTimeZone returns GMT for any id it
                // cannot parse.
                unitTimeZone = TimeZone.getTimeZone("GMT" + unitInfo.optJSONObject("timeZone").optString("offset"));
            }
        } else if (GlobalVariables.pUnitsCache != null && GlobalVariables.pUnitsCache.size() > 0) {
            ContentUnitModel model = GlobalVariables.pUnitsCache.get(String.valueOf(unitId));
            if (model != null) {
                unitLabel = model.getmLabel();
                unitTimeZone = TimeZone.getTimeZone("GMT" + model.getmTimeZone());
            }
        }
    }


    public int getId() {
        return id;
    }

    public int getUnitId() {
        return unitId;
    }

    public int getIncidentId() {
        return incidentId;
    }

    public int getIncidentType() {
        return incidentType;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getPriority() {
        return priority;
    }

    public String getAborted() {
        return aborted;
    }

    public String getFalseAlarm() {
        return falseAlarm;
    }

    public String getDevice() {
        return device;
    }

    public Date getStartTime() {
        // Parsed on each call from the stored text by AppUtil.getDateFromStringT, and the string
        // itself is kept unchanged; getEndTime works the same way.
        return AppUtil.getDateFromStringT(startTime);
    }

    public Date getEndTime() {
        return AppUtil.getDateFromStringT(endTime);
    }

    public String getDetectionId() {
        return detectionId;
    }

    public double getConfidence() {
        return confidence;
    }

    public String geteType() {
        return eType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getUncertainty() {
        return uncertainty;
    }

    public void setUncertainty(double uncertainty) {
        this.uncertainty = uncertainty;
    }

    public TimeZone getUnitTimeZone() {
        return unitTimeZone;
    }

    public void setUnitTimeZone(TimeZone unitTimeZone) {
        this.unitTimeZone = unitTimeZone;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    @Override
    public String toString() {
        // Leaves out uncertainty, unit label and time zone.
        return "AlertDataModel{" +
                "id=" + id +
                ", unitId=" + unitId +
                ", incidentId=" + incidentId +
                ", incidentType=" + incidentType +
                ", ruleId=" + ruleId +
                ", priority='" + priority + '\'' +
                ", aborted='" + aborted + '\'' +
                ", falseAlarm='" + falseAlarm + '\'' +
                ", device='" + device + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", detectionId='" + detectionId + '\'' +
                ", confidence=" + confidence +
                ", eType='" + eType + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", direction=" + direction +
                '}';
    }
}
