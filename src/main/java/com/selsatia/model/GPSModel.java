/*
 * Holds a GPS position, a fix value and a time string, read from "gps_"-prefixed JSON keys or
 * given directly, and carries them between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor use the same order: latitude, longitude, noFix, then gpsTime.
 */
package com.selsatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GPSModel implements Parcelable {

    private Double latitude;
    private Double longitude;
    private Double noFix;
    private String gpsTime;

    public GPSModel(JSONObject jsonObject) {
        // optDouble with no fallback yields NaN when a key is missing or not numeric, so a missing
        // coordinate arrives as NaN rather than null.
        this.latitude = jsonObject.optDouble("gps_lat");
        this.longitude = jsonObject.optDouble("gps_long");
        this.noFix = jsonObject.optDouble("gps_noFix");
        // optString with no fallback yields "" when "gps_time" is absent.
        this.gpsTime = jsonObject.optString("gps_time");

    }

    public GPSModel(Double latitude, Double longitude, Double noFix, String gpsTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.noFix = noFix;
        this.gpsTime = gpsTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getNoFix() {
        return noFix;
    }

    public void setNoFix(Double noFix) {
        this.noFix = noFix;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    @Override
    public String toString() {
        return "GPSModel{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", noFix=" + noFix +
                ", gpsTime='" + gpsTime + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeDouble unboxes each Double, so all three fields must be non-null when parceling.
        // Only the four-argument constructor or a setter can leave them null.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.noFix);
        dest.writeString(this.gpsTime);
    }

    /**
     * The reads mirror writeToParcel and must change together with it.
     */
    protected GPSModel(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.noFix = in.readDouble();
        this.gpsTime = in.readString();
    }

    public static final Creator<GPSModel> CREATOR = new Creator<GPSModel>() {
        @Override
        public GPSModel createFromParcel(Parcel source) {
            return new GPSModel(source);
        }

        @Override
        public GPSModel[] newArray(int size) {
            return new GPSModel[size];
        }
    };
}
