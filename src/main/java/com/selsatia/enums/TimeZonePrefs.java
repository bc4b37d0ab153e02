/*
 * Lists three time-zone display choices, each holding the label shown for it. A static block runs
 * after the constants exist and fills a label list in declaration order and a map from label back
 * to constant. Settings code uses the map to turn a stored label into a preference.
 */
package com.selsatia.enums;

import com.selsatia.constant.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * TimeZonePrefs file:
 * This enum class is used to store available time zone based on settings.
 */
public enum TimeZonePrefs {
    UNIT_LOCAL("Unit Local"), UTC(Constant.DEFAULT_TIME_ZONE), DEVICE_LOCAL("Device Local");

    private static Map<String, TimeZonePrefs> valueEnumMap = new HashMap<String, TimeZonePrefs>();
    private static ArrayList<String> enumList = new ArrayList<String>();

    private String timeZonePref;

    TimeZonePrefs(String l) {
        this.timeZonePref = l;
    }

    public String getTimeZonePref() {
        return timeZonePref;
    }

    /**
     * Returns the shared list itself, so a caller that changes it changes what every later caller
     * sees.
     */
    public static ArrayList<String> getEnumValueList() {
        return enumList;
    }

    /**
     * Returns null for any string that is not a label; for example, "UTC" gives null because UTC's
     * label is "GMT".
     */
    public static TimeZonePrefs getTimeZonePrefFromValue(String type) {
        return valueEnumMap.get(type);
    }

    static {
        // Enum constants are built before this block runs, so values() is complete; the list ends
        // up as Unit Local, GMT, Device Local.
        for (TimeZonePrefs pref : TimeZonePrefs.values()) {
            enumList.add(pref.timeZonePref);
            valueEnumMap.put(pref.timeZonePref, pref);
        }
    }
}
