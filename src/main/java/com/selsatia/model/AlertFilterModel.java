/*
 * Holds the criteria for an alert query (a unit id, the event types, an attribute type, a count, a
 * reference time, and whether to look before or after that time) and carries them between Android
 * components as a Parcelable. The no-argument constructor fills defaults from Constant and leaves
 * the time unset, so getEventTime falls back to the current moment. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order. The date travels as a GMT "yyyyMMdd
 * HHmmss" string, or as null when unset, so isTimeFilterSetByUser gives the same answer after a
 * round trip.
 */
package com.selsatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selsatia.constant.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class AlertFilterModel implements Parcelable {
    public static final Creator<AlertFilterModel> CREATOR = new Creator<AlertFilterModel>() {
        @Override
        public AlertFilterModel createFromParcel(Parcel source) {
            return new AlertFilterModel(source);
        }

        @Override
        public AlertFilterModel[] newArray(int size) {
            return new AlertFilterModel[size];
        }
    };
    /**
     * Each constructor sets this formatter to GMT before it is used. The pattern stops at seconds,
     * so any milliseconds in eventTime are lost in a parcel round trip; for example, 12:00:00.750
     * comes back as 12:00:00.000.
     */
    SimpleDateFormat UTCDateFormatter = new SimpleDateFormat("yyyyMMdd HHmmss");
    private String unitId;
    private String[] eventTypes;
    private String attrType;
    private int eventCount;
    private Date eventTime;
    private AlertTimeFilterType timeFilterType;

    public AlertFilterModel() {
        // Merging into a HashSet lists an event once even if both constant sets contain it. The
        // resulting array follows hash order, not the order of the constants.
        Set<String> eventSet = new HashSet<>();
        eventSet.addAll(Constant.videoEventsSet);
        eventSet.addAll(Constant.gslEventsSet);
        this.unitId = "0";
        this.eventTypes = eventSet.toArray(new String[eventSet.size()]);
        this.attrType = Constant.FULL_ATTR_TYPE;
        this.eventCount = Constant.defaultAlertCount;
        UTCDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Null marks "no time chosen by the user" and is read by getEventTime and
        // isTimeFilterSetByUser.
        this.eventTime = null;
        this.timeFilterType = AlertTimeFilterType.BEFORE;
    }

    private AlertFilterModel(Parcel parcel) {
        UTCDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.unitId = parcel.readString();
        this.eventTypes = parcel.createStringArray();
        this.attrType = parcel.readString();
        this.eventCount = parcel.readInt();

        String dateStr = parcel.readString();

        // A null written for an unset time maps back to null here, which keeps the filter unset on
        // the receiving side.
        if (dateStr == null) {
            this.eventTime = null;
        } else {
            // If parsing fails, eventTime keeps its field default of null, so the filter reads as
            // unset.
            try {
                this.eventTime = UTCDateFormatter.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // writeToParcel writes the enum's name(), and valueOf throws if the string matches no
        // constant.
        this.timeFilterType = AlertTimeFilterType.valueOf(parcel.readString());
    }

    public AlertFilterModel(String unitId, String[] eventTypes, String attrType, int eventCount, Date timeFilter, AlertTimeFilterType timeFilterType) {
        UTCDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.unitId = unitId;
        this.eventTypes = eventTypes;
        this.attrType = attrType;
        this.eventCount = eventCount;
        this.eventTime = timeFilter;
        this.timeFilterType = timeFilterType;
    }

    public AlertFilterModel(String unitId) {
        // Runs the default constructor first, so only the unit id differs from the defaults.
        this();
        this.setUnitId(unitId);
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String[] getEventTypes() {
        return eventTypes;
    }

    public void setEventTypes(String[] eventTypes) {
        this.eventTypes = eventTypes;
    }

    public String getAttrType() {
        return attrType;
    }

    public void setAttrType(String attrType) {
        this.attrType = attrType;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public Date getEventTime() {
        // When no time is set, this returns a new "now" on every call, so two calls can differ.
        // Use isTimeFilterSetByUser to tell a chosen time from this fallback.
        return eventTime == null ? Calendar.getInstance().getTime() : eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public AlertTimeFilterType getTimeFilterType() {
        return timeFilterType;
    }

    public void setTimeFilterType(AlertTimeFilterType timeFilterType) {
        this.timeFilterType = timeFilterType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly.
        dest.writeString(this.unitId);
        dest.writeStringArray(this.eventTypes);
        dest.writeString(this.attrType);
        dest.writeInt(this.eventCount);

        if (this.eventTime == null) {
            dest.writeString(null);
        } else {
            dest.writeString(UTCDateFormatter.format(this.eventTime));
        }
        // timeFilterType must be non-null here, or name() throws.
        dest.writeString(this.timeFilterType.name());
    }

    public enum AlertTimeFilterType {
        BEFORE,
        AFTER
    }

    public boolean isTimeFilterSetByUser() {
        return this.eventTime != null;
    }
}
