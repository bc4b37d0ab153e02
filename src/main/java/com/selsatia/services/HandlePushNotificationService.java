/*
 * Handles incoming Firebase messages that carry a notification payload by showing a toast and
 * posting a system notification; tapping it opens MapsActivity with the message's unitId and
 * incidentId. displayNotification derives one integer from those two ids and uses it as both the
 * notification id and the PendingIntent request code, so a later message with the same pair
 * replaces the earlier one. On Android 8 and later it registers the notification channel, with its
 * own sound, vibration and light, before building the notification.
 */
package com.selsatia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selsatia.MapsActivity;
import com.selsatia.R;
import com.selsatia.constant.Constant;

import java.util.Random;

public class HandlePushNotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Data-only messages have no notification payload and are ignored here.
        if(remoteMessage.getNotification() != null) {
            Log.d("MESSAGE_RECEIVED", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // onMessageReceived does not run on the main thread, and a Toast must be shown from a
            // thread with a Looper, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override

                public void run() {

                    Toast.makeText(getApplicationContext(), "Event received", Toast.LENGTH_LONG).show();

                }

            });
            displayNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String refreshToken) {
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void displayNotification(RemoteMessage remoteMessage) {
        String unitId = remoteMessage.getData().get("unitId");
        String incidentId = remoteMessage.getData().get("incidentId");
        int notifUniqueIdRequestCode;
        // Use the concatenated ids as the notification id; fall back to a random id if they aren't numeric
        try{
            // For example, unitId "12" and incidentId "345" give id 12345. A missing id
            // concatenates as "null", and a joined value above Integer.MAX_VALUE, such as
            // "2147483648", also throws, so both cases take the random branch.
            notifUniqueIdRequestCode = Integer.parseInt(unitId+incidentId);
        } catch(NumberFormatException e) {
            // A repeated id would replace the earlier notification, so each fallback id is drawn
            // at random.
            notifUniqueIdRequestCode = new Random().nextInt();
        }
        RemoteMessage.Notification rNotification = remoteMessage.getNotification();

        Intent ni = new Intent(this, MapsActivity.class);
        ni.putExtra("unitId",unitId);
        ni.putExtra("incidentId",incidentId);
        ni.setAction(getString(R.string.PUSH_NOTIF_ACTION));
        // The request code matches the notification id, so each distinct id gets its own
        // PendingIntent carrying its own extras; with equal codes the existing intent is reused
        // and takes this message's extras.
        PendingIntent pushPendingIntent = PendingIntent.getActivity(this, notifUniqueIdRequestCode,ni,PendingIntent.FLAG_UPDATE_CURRENT);


        // Missing title or body fall back to fixed defaults, so the notification is never built
        // with empty text.
        String title = rNotification.getTitle() == null ? "V5 Event" : rNotification.getTitle();
        String bodyMessage = rNotification.getBody() == null ? "Event Occurred" : rNotification.getBody();
        String pushSound = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"+getPackageName()+"/"+R.raw.fire;
        // Entries alternate wait and vibrate times in milliseconds. Every wait is 0, so the eight
        // pulses run together for about 2600 ms in total.
        long[] pushVibration = new long[]{0, 500, 0, 250, 0, 250, 0, 500, 0, 250, 0, 250, 0, 350, 0, 250};

        // Channels exist only from API 26. Once a channel has been created, later calls with the
        // same id do not change its sound, vibration or importance; only the name and description
        // can be updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chName = getString(R.string.NOTIF_CHANNEL_NAME);
            String chDesc = getString(R.string.NOTIF_CHANNEL_DESCRIPTOR);
            NotificationChannel brdNotifChannel = new NotificationChannel(getString(R.string.V5_NOTIF_CHANNEL_ID),
                    chName,
                    NotificationManager.IMPORTANCE_HIGH);
            brdNotifChannel.setDescription(chDesc);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            brdNotifChannel.setSound(Uri.parse(pushSound), attributes);
            brdNotifChannel.setShowBadge(true);
            brdNotifChannel.setVibrationPattern(pushVibration);
            brdNotifChannel.enableLights(true);
            brdNotifChannel.setLightColor(Constant.ARGB_LIGHT_COLOR_GREEN);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(brdNotifChannel);
        }

        // On API 26 and later, the channel's settings govern sound, vibration and importance. The
        // builder's priority, sound and vibrate values take effect only on older versions.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, getString(R.string.V5_NOTIF_CHANNEL_ID))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(bodyMessage)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pushPendingIntent)
                .setAutoCancel(true)
                .setChannelId(getString(R.string.V5_NOTIF_CHANNEL_ID))
                .setSound(Uri.parse(pushSound))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVibrate(pushVibration)
                .setShowWhen(true)
                .setColor(Constant.ARGB_LIGHT_COLOR_GREEN);
        Notification firedNotif = notifBuilder.build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // If an id is already showing, this call replaces that notification rather than adding a
        // second one.
        notificationManagerCompat.notify(notifUniqueIdRequestCode, firedNotif);
    }

}
