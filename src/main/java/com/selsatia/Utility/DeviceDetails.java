/*
 * Gathers the device's OS and hardware identifiers into a JSON object and checks whether
 * external-storage writing is granted. Both methods are static and read only the passed context or
 * android.os.Build, so no instance is needed to use them; PushNotificationUtils attaches
 * getDeviceInfo's result to each push registration and unregistration request.
 */
package com.selsatia.Utility;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

public class DeviceDetails extends ContextWrapper {

    public DeviceDetails(Context base) {
        super(base);
    }

    // Runtime check permissions
    public static boolean checkWriteExternalPermission(Context context) {
        // True only when the permission is granted at this moment; a denied or never-requested
        // permission yields false.
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Using for getting device information.
     *
     */
    public static JSONObject getDeviceInfo() {
        JSONObject deviceModelDatail = new JSONObject();
        // getFields returns the public fields of VERSION_CODES, which are the named API levels
        // compared below.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        // The name of the VERSION_CODES field whose value is SDK_INT; reflection gives the fields
        // in no set order.
        String osName = "";
        for (Field field : fields) {
            try {
                // The length check keeps the first match; if no constant equals SDK_INT,
                // systemVersion stays empty.
                if (osName.length() == 0 && field.getInt(null) == Build.VERSION.SDK_INT) {
                    osName = field.getName();
                }
            } catch (Exception e) {
                // Not an int constant: skipped.
            }
        }

        try {
            deviceModelDatail.put("systemVersion", osName);
            deviceModelDatail.put("android_os_Build_VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
            // Stored as a string, e.g. "30", not as a JSON number.
            deviceModelDatail.put("android_os_Build_VERSION_SDK_INT", ""+ Build.VERSION.SDK_INT);
            deviceModelDatail.put("android_os_Build_DEVICE", Build.DEVICE);
            deviceModelDatail.put("model", Build.MODEL);
            deviceModelDatail.put("android_os_Build_PRODUCT", Build.PRODUCT);
            deviceModelDatail.put("appVersion", "1.6.7(50)");
            deviceModelDatail.put("android_os_MANUFACTURER", Build.MANUFACTURER);
            deviceModelDatail.put("android_os_DEVICE", Build.DEVICE);

        } catch (JSONException e) {
        }
        return deviceModelDatail;
    }



}
