// Stand-in for Firebase's InstanceIdResult: the device's push token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
