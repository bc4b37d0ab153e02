// Stand-in for Firebase Instance ID: the instance id and push token are made on the device (random)
// and kept in the app's SharedPreferences until deleteInstanceId().
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.selsatia.V5Application;

import java.io.IOException;
import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId sInstance;
    private final SecureRandom mRandom = new SecureRandom();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    // A completed task; the id and token are created on first use.
    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = random(8);
            }
            token = id + ":" + random(32);
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).commit();
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }

    // Drops the id and its token; the next getInstanceId() makes new ones.
    public synchronized void deleteInstanceId() throws IOException {
        if (!prefs().edit().clear().commit()) {
            throw new IOException("Could not delete the instance id");
        }
    }

    private SharedPreferences prefs() {
        return V5Application.getAppContext().getSharedPreferences(PREFS, 0);
    }

    private String random(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
