/*
 * Stores one brightness level in private shared preferences and turns it into the window's
 * screen-brightness fraction.
 */
package com.dornelor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

/**
 * The player's screen brightness, 0 to 270, kept across starts.
 */
public class SettingsUtil {

    private static final String PREF_NAME = "v5Settings";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final int MAX_BRIGHTNESS = 270;
    private static final int DEFAULT_BRIGHTNESS = 120;

    /**
     * Gives 120 if no level has ever been saved.
     */
    public static int getBrightness(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_BRIGHTNESS, DEFAULT_BRIGHTNESS);
    }

    /**
     * Stores the level and applies it to the activity's window, 270 being full brightness.
     */
    public static void setBrightness(Activity activity, int brightness) {
        // Out-of-range input is clamped, so -5 is stored as 0 and 300 as 270.
        if (brightness < 0) {
            brightness = 0;
        } else if (brightness > MAX_BRIGHTNESS) {
            brightness = MAX_BRIGHTNESS;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_BRIGHTNESS, brightness);
        editor.apply();

        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // The float cast avoids integer division, which would give 0. For example, 120 gives 120 /
        // 270 ≈ 0.444, and 270 gives 1.0.
        layoutParams.screenBrightness = brightness / (float) MAX_BRIGHTNESS;
        activity.getWindow().setAttributes(layoutParams);
    }
}
