package com.selsatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.dornelor.utility.Utility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selsatia.login.LoginActivity;
import com.selsatia.services.HandlePushNotificationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration, notifications and event links, checked against what the server records.
 */
public class PushTest extends AppTest {

    @Before
    public void deviceId() {
        // A phone has an ANDROID_ID from its first boot; Robolectric's device starts without one.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d3c9a7b2f4e60");
    }

    /** The push devices the stand-in server has recorded, by token. */
    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> devices() throws Exception {
        // Reaches the server's private "store" and then its "devices" field by reflection.
        // Renaming either field breaks every registration check here.
        Field f = server.getClass().getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(server);
        Field d = store.getClass().getDeclaredField("devices");
        d.setAccessible(true);
        return (Map<String, JSONObject>) d.get(store);
    }

    private String token() {
        // getResult() is read at once, so the token task must already be complete. An unfinished
        // Task throws instead of waiting.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /** Picks a more-menu entry by title. */
    private void menu(Activity list, String title) {
        list.findViewById(R.id.more_tv).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The loop does not stop at a match, so a title listed twice is picked twice.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Calls the popup's listener directly, as a tap on the item would.
            if (title.equals(item.getTitle().toString())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    private String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any dialog is shown, so waitFor can poll from the start.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private Activity loggedIn() throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        // Only a first registration from this device ends in the dialog; a known device gets a
        // toast instead.
        waitFor(() -> app().getString(R.string.device_registered).equals(dialogMessage()));
        return list;
    }

    // J16: a new device is registered at login (dialog), a known one again at the next start (toast);
    // settings show its token and id; log out makes the server forget it.
    @Test
    public void registerAtLoginShowInSettingsForgetAtLogout() throws Exception {
        Activity list = loggedIn();
        String token = token();
        String uuid = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject d = devices().get(token);                      // the body: device id, server, type, device info as text
        assertEquals(uuid, d.getString("deviceUUID"));
        assertEquals(server.url(), d.getString("gwURL"));
        assertEquals("ANDROID", d.getString("tokenType"));
        assertEquals("1.6.7(50)", new JSONObject(d.getString("deviceInfo")).getString("appVersion"));

        // launch() finishing means it went straight on with the stored session.
        assertTrue(launch().isFinishing());                        // stored session: registered again
        assertTrue(next() instanceof ContentListActivity);
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));

        menu(list, "Settings");
        Activity settings = next();
        assertTrue(texts(settings).contains("Registered"));
        settings.findViewById(R.id.push_notif_container_rl).performClick();
        idle();
        // The exact layout of the settings dialog: UUID, a blank line, then the token.
        assertEquals("Device UUID: " + uuid + "\n\nDevice Token: " + token, dialogMessage());

        menu(list, "Logout");
        // Logout only goes ahead once the confirmation is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(next() instanceof LoginActivity);
        assertFalse(devices().containsKey(token));
        // After logout the old instance token is not handed out again.
        assertNotEquals(token, token());
    }

    private RemoteMessage message(String unitId, String incidentId) {
        Map<String, String> data = new HashMap<>();
        data.put("unitId", unitId);
        data.put("incidentId", incidentId);
        // Title and body of the notification; the title is checked as the content title.
        return new RemoteMessage(data, new RemoteMessage.Notification("Vehicle loitering", "Entry lane"));
    }

    // J16: a push message posts a notification with the app's sound; tapping it opens the event.
    @Test
    public void pushMessageNotificationOpensEvent() throws Exception {
        loggedIn();
        // The service is created directly and handed messages by hand, as if delivered by
        // Firebase.
        HandlePushNotificationService service = Robolectric.buildService(HandlePushNotificationService.class).create().get();
        service.onMessageReceived(message("102", "5003"));
        idle();
        assertEquals("Event received", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(1025003);    // id: unitId and incidentId as one number
        assertEquals("Vehicle loitering", shadowOf(n).getContentTitle());
        Uri sound = Uri.parse("android.resource://com.selsatia/" + R.raw.fire);    // set on its channel (API 26+)
        assertEquals(sound, nm.getNotificationChannel(n.getChannelId()).getSound());

        // Takes the intent saved in the notification's PendingIntent and starts it, as a tap
        // would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity event = start(tap);
        assertTrue(event instanceof MapsActivity);
        // The event screen fills in from the server after it opens, so its texts are awaited.
        waitFor(() -> texts(event).contains("Parking Lot") && texts(event).contains("5003"));
    }

    // Each event gets its own notification and tap; ids that are not numbers still post one.
    @Test
    public void notificationIdFromUnitAndIncident() throws Exception {
        HandlePushNotificationService service = Robolectric.buildService(HandlePushNotificationService.class).create().get();
        service.onMessageReceived(message("102", "5003"));
        service.onMessageReceived(message("101", "5001"));
        service.onMessageReceived(message("x", "y"));
        ShadowNotificationManager nm = shadowOf(app().getSystemService(NotificationManager.class));
        // Two numeric ids plus one for the non-numeric pair give three separate notifications.
        assertEquals(3, nm.size());
        Intent first = shadowOf(nm.getNotification(1025003).contentIntent).getSavedIntent();
        Intent second = shadowOf(nm.getNotification(1015001).contentIntent).getSavedIntent();
        assertEquals("5003", first.getStringExtra("incidentId"));
        assertEquals("101", second.getStringExtra("unitId"));
        assertEquals("5001", second.getStringExtra("incidentId"));
    }

    // J16: a link to an event opens it in the event screen; other links are not the app's.
    @Test
    public void linkOpensEvent() throws Exception {
        loggedIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/api/units/getAlert/104/5006"));
        // Resolution goes through the app's declared intent filters.
        ResolveInfo ri = app().getPackageManager().resolveActivity(link, 0);
        assertEquals(MapsActivity.class.getName(), ri.activityInfo.name);
        // The resolved class is set explicitly, because the implicit intent is not routed here by
        // itself.
        Activity event = start(link.setClassName(app(), ri.activityInfo.name));
        waitFor(() -> texts(event).contains("Lobby Cam") && texts(event).contains("5006"));

        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/watch?v=5001"));
        // No activity of the app claims links of other hosts or paths.
        assertNull(app().getPackageManager().resolveActivity(foreign, 0));
    }

    // Utility.validate: group 2 is the unit id, group 4 the incident id; other paths don't match.
    @Test
    public void linkPattern() {
        // The port and the query string do not stop a match.
        Matcher m = Utility.validate("https://vms.example.com:8443/api/units/getAlert/105/5009?x=1");
        assertTrue(m.find());
        assertEquals("105", m.group(2));
        assertEquals("5009", m.group(4));
        assertFalse(Utility.validate("https://example.com/api/media/getAlertClipVideoUrl/105/5009").find());
        // A path without an incident id does not match.
        assertFalse(Utility.validate("https://example.com/api/units/getAlert/105").find());
    }

    // J16: the device info sent at registration names the device's Android version.
    @Test
    public void registrationNamesTheAndroidVersion() throws Exception {
        loggedIn();
        JSONObject info = new JSONObject(devices().get(token()).getString("deviceInfo"));
        assertEquals("VANILLA_ICE_CREAM", info.getString("systemVersion"));     // SDK 35
    }

    // Messages without numeric ids keep a notification each; an id that comes again opens the newest event.
    @Test
    public void notificationsWithoutNumericIdsAndRepeatedId() throws Exception {
        HandlePushNotificationService service = Robolectric.buildService(HandlePushNotificationService.class).create().get();
        service.onMessageReceived(message("x", "y"));
        service.onMessageReceived(message("u", "v"));
        ShadowNotificationManager nm = shadowOf(app().getSystemService(NotificationManager.class));
        // Non-numeric ids must not share one fixed id, or the second would replace the first.
        assertEquals(2, nm.size());
        service.onMessageReceived(message("1", "23"));
        service.onMessageReceived(message("12", "3"));    // the same id, 123
        // The later message replaces the earlier one under id 123, so the tap opens unit 12,
        // incident 3.
        Intent tap = shadowOf(nm.getNotification(123).contentIntent).getSavedIntent();
        assertEquals("12", tap.getStringExtra("unitId"));
        assertEquals("3", tap.getStringExtra("incidentId"));
    }
}
