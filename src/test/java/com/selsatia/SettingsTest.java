/*
 * Drives the settings screen: stream type, history length, time zone, the save-accounts switch and
 * push details. It checks what the screen shows, what the preferences and DbHandler store, and how
 * V5DateUtils picks a zone. V5DateUtils.appWideTimePref is static and outlives a test, so
 * resetTimePref sets it back to UNIT_LOCAL after each one.
 */
package com.selsatia;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.selsatia.Utility.V5DateUtils;
import com.selsatia.enums.TimeZonePrefs;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends Steps {
    @After
    public void resetTimePref() {
        V5DateUtils.appWideTimePref = TimeZonePrefs.UNIT_LOCAL;
    }

    @Test
    public void settingsStoreStreamHistoryTimeZoneAndSaveSwitch() throws Exception {
        Activity settings = openMenu(loginAs("admin", "admin123", "nw01"), "Settings");
        // The values shown on opening, before anything is changed.
        assertTrue(texts(settings).containsAll(Arrays.asList(server.url(), "RTSP", "5 Minutes", "Unit Local", "Registered")));

        click(settings, R.id.streaming_rl);
        Activity pick = next();
        row((ListView) pick.findViewById(R.id.league_lv), "HLS").performClick();
        // right_tv on a picker confirms the row tapped just before it.
        click(pick, R.id.right_tv);
        click(settings, R.id.history_length_rl);
        pick = next();
        row((ListView) pick.findViewById(R.id.league_lv), "10 Minutes").performClick();
        click(pick, R.id.right_tv);
        returnTo(settings);
        assertEquals("HLS", new selsaTiaPreferences(app()).getstream());
        assertEquals("HLS", text(settings, R.id.live_streaming_value_tv));
        assertEquals("10 Minutes", text(settings, R.id.history_length_value_tv));

        click(settings, R.id.timezone_prefs_rl);
        // The request intent is kept so that receiveResult can hand RESULT_OK back to settings as
        // its activity result. Row 1 then shows "GMT" and sets the app-wide preference to UTC.
        Intent request = shadowOf(app()).peekNextStartedActivity();
        Activity zones = next();
        ((ListView) zones.findViewById(R.id.league_lv)).performItemClick(null, 1, 1);
        click(zones, R.id.right_tv);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("GMT", text(settings, R.id.timezone_prefs_val_tv));
        assertEquals(TimeZonePrefs.UTC, V5DateUtils.appWideTimePref);

        click(settings, R.id.Switch);
        assertFalse(new selsaTiaPreferences(app()).getSaveServerAddress());
        // With saving off, the first stored account keeps its row but its user name is blank.
        assertEquals("", new DbHandler(app(), null, null, 1).getAllUserAccount().get(0).getUserName());
        click(settings, R.id.Switch);
        assertTrue(new selsaTiaPreferences(app()).getSaveServerAddress());

        click(settings, R.id.push_notif_container_rl);
        idle();
        assertTrue(shadowOf(dialog("Registered")).getMessage().toString().startsWith("Device UUID: "));

        // The next start reads the time zone back from the stored user.
        V5DateUtils.appWideTimePref = TimeZonePrefs.UNIT_LOCAL;
        // The preference is cleared first, so UTC coming back can only have been read from what
        // was stored.
        launch();
        assertEquals(TimeZonePrefs.UTC, V5DateUtils.appWideTimePref);
    }

    @Test
    public void accountsAreAddedUpdatedAndDeletedOnlyWhileSavingIsOn() {
        DbHandler db = new DbHandler(app(), null, null, 1);
        db.addServer("http://a", "ann", "p1", "d1");
        db.addServer("http://a", "bob", "p2", "d1");
        db.updateServer("http://a", "cid", "p3", "d1");
        new selsaTiaPreferences(app()).saveserverAddress(false);
        db.addServer("http://b", "dan", "p4", "d2");
        db.updateServer("http://a", "eve", "p5", "d1");
        assertEquals(1, db.getAllUserAccount().size());
        assertEquals("cid", db.CheckIfUrlDomainComboExists("http://a", "d1").getmUser());
        new selsaTiaPreferences(app()).saveserverAddress(true);
        db.addServer("http://a", "fay", "p6", "d2");
        db.deleteAccount("http://a", "d1");
        assertEquals(Arrays.asList("http://a"), db.getAllServerUrl());
        assertEquals("fay", db.CheckIfUrlDomainComboExists("http://a", "d2").getmUser());
    }

    @Test
    public void timeZonePreferenceChoosesTheZoneShown() {
        // Epoch instant 0 is shown at 5:30 AM in the unit's +05:30 zone; with no unit zone it is
        // shown at 12:00 AM with +00:00.
        Date epoch = new Date(0);
        TimeZone unit = TimeZone.getTimeZone("GMT+05:30");
        assertTrue(V5DateUtils.getDefaultDateTimeStringForDisplay(epoch, unit, app()).endsWith("5:30 AM (+05:30)"));
        assertTrue(V5DateUtils.getDefaultDateTimeStringForDisplay(epoch, null, app()).endsWith("12:00 AM (+00:00)"));
        V5DateUtils.appWideTimePref = TimeZonePrefs.UTC;
        // Under UTC the unit's zone is ignored.
        assertEquals("+00:00", V5DateUtils.getTimeDefaultZoneOffset(unit));
        V5DateUtils.appWideTimePref = TimeZonePrefs.DEVICE_LOCAL;
        assertEquals(TimeZone.getDefault(), V5DateUtils.getTimePrefferedZone(unit));
    }
}
