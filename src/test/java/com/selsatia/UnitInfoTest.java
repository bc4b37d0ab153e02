/*
 * Opens a unit's info screen from the camera icon on its unit-list row and checks the sensor
 * values, the reading's time in the unit's zone, and the map pin on the maps screen. It also
 * checks the error shown for a unit with no readings, and that data shows again after the screen
 * is recreated. A separate test parses sensor records with SensorDataModel directly, including the
 * inputs that give no model.
 */
package com.selsatia;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selsatia.model.GPSModel;
import com.selsatia.model.SensorDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 unit info: sensor readings of a unit and its GPS point on the map. */
public class UnitInfoTest extends AppTest {

    /**
     * Logs in, waits until the unit list has loaded the label, taps that row's camera icon and
     * returns the screen it starts.
     */
    private Activity unitInfo(String label) throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        waitFor(() -> UnitListTest.labels(list).contains(label));
        UnitListTest.row(list, label).findViewById(R.id.camera_iv).performClick();
        return next();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraIconShowsSensorDataAndMap() throws Exception {
        Activity info = unitInfo("North Gate");
        // Readings arrive after the screen opens, so this waits until the scroll view holding them
        // is visible.
        waitFor(() -> info.findViewById(R.id.sensor_data_scroll_view).getVisibility() == View.VISIBLE);
        assertEquals("101", text(info, R.id.unit_id_value_tv));
        assertEquals("31 \u2103", text(info, R.id.temperature_value_tv));
        // Each source line is a voltage followed by a figure in brackets to two decimals; a source
        // reading nothing still shows 0.0V (0.00).
        assertEquals("12.6V (1.20)", text(info, R.id.source_0_value_tv));
        assertEquals("12.4V (0.85)", text(info, R.id.source_1_value_tv));
        assertEquals("5.1V (0.30)", text(info, R.id.source_2_value_tv));
        assertEquals("0.0V (0.00)", text(info, R.id.source_3_value_tv));
        assertEquals("12.9716\u00B0", text(info, R.id.latitude_value_tv));
        assertEquals("77.5946\u00B0", text(info, R.id.longitude_value_tv));
        // The reading's time (the GPS time is the same instant) shown in the unit's zone, +05:30.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date time = iso.parse(text(info, R.id.gps_time_value_tv));
        DateFormat date = android.text.format.DateFormat.getDateFormat(info), clock = android.text.format.DateFormat.getTimeFormat(info);
        date.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        clock.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
        assertEquals(date.format(time) + " " + clock.format(time) + " (+05:30)", text(info, R.id.sensor_time_value_tv));

        info.findViewById(R.id.open_maps_lv).performClick();
        FragmentActivity maps = (FragmentActivity) next();
        assertEquals(MapsSubActivity.class, maps.getClass());
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback, so it is kept in an array that the lambda can assign
        // and waitFor can poll.
        fragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        LatLng target = map[0].getCameraPosition().target;
        // The camera is centred on the unit's coordinates to within 1e-9 degrees.
        assertEquals(12.9716, target.latitude, 1e-9);
        assertEquals(77.5946, target.longitude, 1e-9);
        assertTrue(texts(maps).contains("101"));

        // The back control finishes the info screen.
        info.findViewById(R.id.left_ib).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void unitWithoutReadingsShowsError() throws Exception {
        // A unit with no readings gets an error toast, the same text on screen, and no data view.
        Activity info = unitInfo("Lobby Cam");
        String error = "Error occurred while fetching sensor data";
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, text(info, R.id.sensor_data_message_tv));
        assertEquals(View.GONE, info.findViewById(R.id.sensor_data_scroll_view).getVisibility());
    }

    @Test
    public void sensorRecordParsing() throws Exception {
        // org.json reads unquoted keys and single-quoted strings, so this compact form parses.
        JSONObject data = new JSONObject("{shock_x:0.5,shock_y:-0.25,shock_z:1,gps_lat:48.85,gps_long:2.35,gps_noFix:1,"
                + "gps_time:'t',current_0:'1.1',current_1:'1.2',current_2:'1.3',current_3:'1.4',volt_0:'12',volt_1:'11',volt_2:'5',volt_3:'0',temp_c:-7}");
        JSONObject record = new JSONObject().put("domainId", "d").put("unitId", "7").put("sensorName", "pcSensorData")
                .put("sensorTime", "2020-01-02T03:04:05.678Z").put("sensorDataJson", data);
        SensorDataModel m = SensorDataModel.getSensorDataModelFromJSONResponse(record);
        // 2020-01-01T00:00Z is 1577836800 s; one day adds 86400 and 03:04:05 adds 11045, giving
        // 1577934245 s, plus 678 ms.
        assertEquals(1577934245678L, m.getSensorTime().getTime());
        assertEquals("7", m.getUnitId());
        assertEquals(-7, m.getTemperatureSensorData().getTemperature());
        // shock_z was given as 1 and prints as 1.0, so shock readings are held as floating-point
        // numbers.
        assertEquals("ShockSensorModel{shockX=0.5, shockY=-0.25, shockZ=1.0}", m.getShockSensorData().toString());
        // Power readings stay as the strings given, in the order of their fields.
        assertEquals("1.1|1.2|1.3|1.4|12|11|5|0", String.join("|", m.getPowerSourceData().getCurrent0(), m.getPowerSourceData().getCurrent1(),
                m.getPowerSourceData().getCurrent2(), m.getPowerSourceData().getCurrent3(), m.getPowerSourceData().getVoltage0(),
                m.getPowerSourceData().getVoltage1(), m.getPowerSourceData().getVoltage2(), m.getPowerSourceData().getVoltage3()));
        GPSModel gps = m.getGpsData();
        assertEquals("GPSModel{latitude=48.85, longitude=2.35, noFix=1.0, gpsTime='t'}", gps.toString());

        // Missing readings: temperature 0, GPS NaN, power ""; no sensorDataJson or a bad time gives no model.
        data.remove("temp_c");
        data.remove("gps_lat");
        data.remove("volt_2");
        m = SensorDataModel.getSensorDataModelFromJSONResponse(record);
        assertEquals(0, m.getTemperatureSensorData().getTemperature());
        assertTrue(m.getGpsData().getLatitude().isNaN());
        assertEquals("", m.getPowerSourceData().getVoltage2());
        // Parsing is done on a copy, so the date-only time leaves the original record intact for
        // the next step.
        assertNull(SensorDataModel.getSensorDataModelFromJSONResponse(new JSONObject(record.toString()).put("sensorTime", "2020-01-02")));
        record.remove("sensorDataJson");
        assertNull(SensorDataModel.getSensorDataModelFromJSONResponse(record));
    }

    @Test
    public void sensorDataComesBackAfterTheScreenIsRecreated() throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        waitFor(() -> UnitListTest.labels(list).contains("North Gate"));
        UnitListTest.row(list, "North Gate").findViewById(R.id.camera_iv).performClick();
        // The controller is built from the intent the tap started, so recreate() acts on the same
        // screen the app opened.
        ActivityController<UnitMoreInfoActivity> c = Robolectric.buildActivity(UnitMoreInfoActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        c.recreate();   // e.g. a rotation
        // c.get() returns the new instance, which has to load its data again before the view
        // shows.
        waitFor(() -> c.get().findViewById(R.id.sensor_data_scroll_view).getVisibility() == View.VISIBLE);
        assertEquals("101", text(c.get(), R.id.unit_id_value_tv));
    }
}
