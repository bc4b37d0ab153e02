/*
 * Turns one live sensor JSON record into a SensorDataModel that groups identifiers, a UTC
 * timestamp and four nested readings: power, GPS, shock and temperature. The static factory reads
 * the top-level fields and parses sensorTime with the shared formatter. It then builds each nested
 * model from the sensorDataJson object before calling the constructor. Any failure on that path
 * makes the factory return null, so callers must check for null instead of catching exceptions.
 */
package com.selsatia.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class SensorDataModel {
    private String unitId;
    private String domainId;
    private String sensorName;
    /**
     * The instant parsed from the record's sensorTime, read as UTC. Date carries no zone, so
     * display code chooses one.
     */
    private Date sensorTime;
    private PowerSourceModel powerSourceData;
    private GPSModel gpsData;
    private ShockSensorModel shockSensorData;
    private TemperatureSensorModel temperatureSensorData;

    /**
     * Shared by every call; SimpleDateFormat is not thread-safe, so each use holds its lock. The
     * literal 'Z' is not read as a zone, which is why the zone is forced to UTC before each parse.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Returns null when sensorTime does not match the pattern (a missing key gives "" and also
     * fails), when sensorDataJson is missing or is not an object, or when any other exception
     * occurs, including a null argument. The time is parsed before sensorDataJson is checked, so a
     * bad time throws away otherwise valid readings.
     */
    public static SensorDataModel getSensorDataModelFromJSONResponse(JSONObject liveSensorData) {
        SensorDataModel sensorDataModel = null;

        try {
            String domainId = liveSensorData.optString("domainId");
            String unitId = liveSensorData.optString("unitId");
            String sensorName = liveSensorData.optString("sensorName");
            String sensorTime = liveSensorData.optString("sensorTime");

            Date result;
            synchronized (simpleDateFormat) {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = simpleDateFormat.parse(sensorTime);
            }

            JSONObject jsonObject = liveSensorData.optJSONObject("sensorDataJson");

            if (jsonObject != null) {
                // optDouble gives NaN for a missing or non-numeric key, so shock and GPS values
                // may be NaN rather than absent.
                Double shockX = jsonObject.optDouble("shock_x");
                Double shockY = jsonObject.optDouble("shock_y");
                Double shockZ = jsonObject.optDouble("shock_z");

                ShockSensorModel shockSensorModel = new ShockSensorModel(shockX, shockY, shockZ);

                Double gpsLatitude = jsonObject.optDouble("gps_lat");
                Double gpsLongitude = jsonObject.optDouble("gps_long");
                Double gps_noFix = jsonObject.optDouble("gps_noFix");
                // gps_time stays a raw string and is not parsed the way sensorTime is.
                String gps_time = jsonObject.optString("gps_time");

                GPSModel gpsModel = new GPSModel(gpsLatitude, gpsLongitude, gps_noFix, gps_time);

                // These are the same keys PowerSourceModel's JSON constructor reads, passed here
                // through its string constructor, so any missing key becomes "".
                String current_0 = jsonObject.optString("current_0");
                String current_1 = jsonObject.optString("current_1");
                String current_2 = jsonObject.optString("current_2");
                String current_3 = jsonObject.optString("current_3");

                String volt_0 = jsonObject.optString("volt_0");
                String volt_1 = jsonObject.optString("volt_1");
                String volt_2 = jsonObject.optString("volt_2");
                String volt_3 = jsonObject.optString("volt_3");

                PowerSourceModel powerSourceModel = new PowerSourceModel(current_0, current_1,
                        current_2, current_3, volt_0, volt_1, volt_2, volt_3);

                // optInt returns 0 when temp_c is missing or not a number, so a reading of 0
                // cannot be told from no reading.
                TemperatureSensorModel temperatureSensorModel = new TemperatureSensorModel(jsonObject.optInt("temp_c"));

                sensorDataModel = new SensorDataModel(unitId, domainId, sensorName, result, powerSourceModel, gpsModel, shockSensorModel, temperatureSensorModel);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sensorDataModel;
    }

    /**
     * Stores every argument as given, with no null checks, and the getters return those same
     * references.
     */
    public SensorDataModel(String unitId, String domainId, String sensorName, Date sensorTime, PowerSourceModel powerSourceData, GPSModel gpsData, ShockSensorModel shockSensorData, TemperatureSensorModel temperatureSensorData) {
        this.unitId = unitId;
        this.domainId = domainId;
        this.sensorName = sensorName;
        this.sensorTime = sensorTime;
        this.powerSourceData = powerSourceData;
        this.gpsData = gpsData;
        this.shockSensorData = shockSensorData;
        this.temperatureSensorData = temperatureSensorData;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public Date getSensorTime() {
        return sensorTime;
    }

    public void setSensorTime(Date sensorTime) {
        this.sensorTime = sensorTime;
    }

    public PowerSourceModel getPowerSourceData() {
        return powerSourceData;
    }

    public void setPowerSourceData(PowerSourceModel powerSourceData) {
        this.powerSourceData = powerSourceData;
    }

    public GPSModel getGpsData() {
        return gpsData;
    }

    public void setGpsData(GPSModel gpsData) {
        this.gpsData = gpsData;
    }

    public ShockSensorModel getShockSensorData() {
        return shockSensorData;
    }

    public void setShockSensorData(ShockSensorModel shockSensorData) {
        this.shockSensorData = shockSensorData;
    }

    public TemperatureSensorModel getTemperatureSensorData() {
        return temperatureSensorData;
    }

    public void setTemperatureSensorData(TemperatureSensorModel temperatureSensorData) {
        this.temperatureSensorData = temperatureSensorData;
    }

    /**
     * Nested models print through their own toString, and a null part prints as null.
     */
    @Override
    public String toString() {
        return "SensorDataModel{" +
                "unitId='" + unitId + '\'' +
                ", domainId='" + domainId + '\'' +
                ", sensorName='" + sensorName + '\'' +
                ", sensorTime=" + sensorTime +
                ", powerSourceData=" + powerSourceData +
                ", gpsData=" + gpsData +
                ", shockSensorData=" + shockSensorData +
                ", temperatureSensorData=" + temperatureSensorData +
                '}';
    }
}
