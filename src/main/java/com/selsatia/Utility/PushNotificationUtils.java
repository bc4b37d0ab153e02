/*
 * Registers and unregisters this device for push notifications with an app server. Both flows
 * first fetch the Firebase instance-id token asynchronously. They then build a PushDeviceInfoModel
 * from the token, the device's ANDROID_ID, the server URL, DeviceDetails.getDeviceInfo and
 * Constant.PUSH_TOKEN_TYPE, and send it through a PushNotificationRequest. The outcome reaches the
 * rest of the app only as a broadcast whose action is a string resource (register or unregister)
 * and whose boolean extra carries the result, so callers must listen for those actions.
 * Unregistering also deletes the instance id, so the next token lookup yields a new token.
 */
package com.selsatia.Utility;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.selsatia.R;
import com.selsatia.constant.Constant;
import com.selsatia.model.PushDeviceInfoModel;
import com.dornelor.requests.PushNotificationRequest;
import com.dornelor.server.BaseRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationUtils {

    /**
     * Using for registering push notification.
     *
     */
    public static void registerFCMTokenToServer(final String serverURL, final Context context) {
        // The listener runs once the token task ends; on failure only a toast is shown and no
        // broadcast is sent, so receivers of the register action hear nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Toast.makeText(context, "Failed to register for notification",Toast.LENGTH_LONG).show();
                        return;
                    }
                    // getResult is read only after the success check, because a failed task has no
                    // result to give.
                    sendRegistrationToServer(task.getResult().getToken(), serverURL, context);
                    }
                });
    }



    /**
     * Can also be called directly with a token already in hand, skipping the Firebase lookup.
     */
    public static void sendRegistrationToServer(String token, String serverURL, final Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject deviceInfo = DeviceDetails.getDeviceInfo();
        String platFormId = Constant.PUSH_TOKEN_TYPE;
        PushDeviceInfoModel pushDeviceInfoModel = new PushDeviceInfoModel(token, deviceId, serverURL, deviceInfo, platFormId);
        PushNotificationRequest notificationRequest = new PushNotificationRequest(context);
        notificationRequest.registerDevice(pushDeviceInfoModel);
        notificationRequest.setRequestListener(new BaseRequest.RequestListener() {
            @Override
            public void onComplete(boolean isSuccess, Object object, int requestType) {
                Intent intent = new Intent();
                intent.setAction(context.getString(R.string.PUSH_TOKEN_REGISTER_INTENT_FILTER));
                // The "deviceExits" extra is false only when the request succeeded and
                // apiData.deviceExists equals "false" ignoring case. A failed request, a missing
                // apiData or deviceExists field, or any other value yields true.
                if (isSuccess) {
                    JSONObject responseObj = (JSONObject) object;
                    try {
                        String deviceExists = responseObj.getJSONObject("apiData").getString("deviceExists");
                        if (deviceExists.equalsIgnoreCase("false")) {
                            intent.putExtra("deviceExits", false);
                        } else {
                            intent.putExtra("deviceExits", true);
                        }

                    } catch (JSONException je) {
                        intent.putExtra("deviceExits", true);
                    }
                } else {
                    intent.putExtra("deviceExits", true);
                }
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Runs on a new thread because deleteInstanceId blocks on network I/O and must not run on the
     * main thread; errors are only printed.
     */
    public static void resetInstanceId() {
        // Reset the instance id for the device.
        new Thread(new Runnable() {
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Using for unregister push notification.
     *
     */
    public static void unRegisterFromPushNotification(final String serverURL, final Context context) {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On token failure only a toast is shown and no unregister broadcast is
                        // sent.
                        if (!task.isSuccessful()) {
                            Toast.makeText(context, "Failed to register for notification",Toast.LENGTH_LONG).show();
                            return;
                        }
                        PushNotificationRequest pushNotificationRequest = new PushNotificationRequest(context);
                        String tokenVar = task.getResult().getToken();
                        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        JSONObject deviceInfo = DeviceDetails.getDeviceInfo();
                        String platFormId = Constant.PUSH_TOKEN_TYPE;
                        PushDeviceInfoModel pushDeviceInfoModel = new PushDeviceInfoModel(tokenVar, deviceId, serverURL, deviceInfo, platFormId);
                        // The deletion starts on its own thread before the request is sent, so the
                        // two run concurrently; the token was already copied into tokenVar, so the
                        // request still carries the old token.
                        resetInstanceId();
                        pushNotificationRequest.unRegisterDevice(pushDeviceInfoModel);
                        pushNotificationRequest.setRequestListener(new BaseRequest.RequestListener() {
                            @Override
                            public void onComplete(boolean isSuccess, Object object, int requestId) {
                                Intent intent = new Intent();
                                intent.setAction(context.getString(R.string.PUSH_TOKEN_UN_REGISTER_INTENT_FILTER));
                                // "deviceUnregistered" is true whenever the request succeeded,
                                // whatever apiStatus holds and even if it is missing; it is false
                                // only when the request itself failed.
                                if (isSuccess) {
                                    try {
                                        JSONObject responseObj = (JSONObject) object;
                                        if (responseObj.getString("apiStatus").equalsIgnoreCase(context.getString(R.string.api_resp_status_ok))) {
                                            intent.putExtra("deviceUnregistered", true);
                                        } else {
                                            intent.putExtra("deviceUnregistered", true);
                                        }

                                    } catch (JSONException je) {
                                        intent.putExtra("deviceUnregistered", true);
                                    }
                                } else {
                                    intent.putExtra("deviceUnregistered", false);
                                }
                                context.sendBroadcast(intent);
                            }
                        });
                    }
                });
    }


}
