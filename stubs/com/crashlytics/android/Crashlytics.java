// Stand-in for Crashlytics: keeps the custom keys that a crash report would carry.
package com.crashlytics.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Crashlytics {
    private static final Map<String, String> sKeys = new LinkedHashMap<>();

    private Crashlytics() {
    }

    public static void setString(String key, String value) {
        synchronized (sKeys) {
            // Only kept in this stub; Crashlytics attaches the key to crash reports.
            sKeys.put(key, value);
        }
    }
}
