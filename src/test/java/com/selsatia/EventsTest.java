/*
 * Drives the event screens under Robolectric against the in-process server: the all-events list
 * with its search, filter and refresh; a unit's paged Event tab; the request list; the event
 * details with map, audio, video and downloads; and the session, lifecycle and permission edge
 * cases. Before each test, device() fills in what Robolectric lacks: storage permission, map
 * files, and a MediaPlayer duration read from the server's WAV header. downloadAll does the work
 * of the phone's DownloadManager and sends its completion broadcast, settle moves the virtual
 * clock so that posted delays run, and ids reads the event ids from a list's adapter rows. Two
 * tests build a request body or alert model directly, with no screen.
 */
package com.selsatia;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dornelor.requests.GetAllUnitAlertRequest;
import com.dornelor.server.Config;
import com.dornelor.server.DownloaderService;
import com.dornelor.util.AppUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;
import com.selsatia.constant.Constant;
import com.selsatia.model.ALertUnitModel;
import com.selsatia.model.AlertFilterModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MapFiles;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTest {
    /**
     * The MediaPlayer created most recently, captured by the create listener so tests can check
     * whether audio plays.
     */
    MediaPlayer audio;

    /** The phone's parts Robolectric lacks: storage allowed, Google's map files, a media player that reads the server's WAV. */
    @Before
    public void device() {
        // Granted for every test, so downloads do not stop at a permission prompt; the permission
        // test later denies them again.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MapFiles.install();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> audio = player);
        // Supplies the media info the shadow player reports for each data source, built from the
        // first bytes of the server's file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            byte[] head = new byte[44];
            // The dataSource field of the source is read by reflection and fetched with
            // Config.COOKIES, so the request carries the app's current session.
            try (InputStream in = fetch(ReflectionHelpers.getField(source, "dataSource"), Config.COOKIES)) {
                new DataInputStream(in).readFully(head);
            } catch (IOException e) {
                // A source that cannot be read, or one shorter than 44 bytes, gets no media info.
                return null;
            }
            ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // In the standard 44-byte WAV header, offset 28 holds the byte rate and offset 40 the
            // data size, both little-endian, so the duration in ms is size × 1000 / rate. For
            // example, 64000 bytes at 16000 bytes per second gives 4000 ms, and the long multiply
            // stops size × 1000 from overflowing an int.
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        });
    }

    static InputStream fetch(String url, String cookie) throws IOException {
        // Opens a plain GET with the given Cookie header, and the caller must close the returned
        // stream.
        URLConnection c = new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return c.getInputStream();
    }

    /** The phone's download service: fetches each waiting request with its headers into its file and announces it; returns the last. */
    ShadowDownloadManager.ShadowRequest downloadAll(Activity a) throws Exception {
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest r = null;
        // Walks every queued request in the DownloadManager table and returns the last one seen,
        // or null when the queue is empty.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                r = Shadow.extract(shadowOf(dm).getRequest(id));
                // Requests already marked successful are skipped, so a second call fetches nothing
                // again.
                if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
                String cookie = null;
                // If several Cookie headers are present, the last one wins.
                for (Pair<String, String> h : r.getRequestHeaders()) if (h.first.equals("Cookie")) cookie = h.second;
                File file = new File(r.getDestination().getPath());
                // Missing folders are created first. Files.copy throws if the target file already
                // exists, so each destination must be new.
                file.getParentFile().mkdirs();
                try (InputStream in = fetch(r.getUri().toString(), cookie)) {
                    Files.copy(in, file.toPath());
                }
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                // The request is marked successful before ACTION_DOWNLOAD_COMPLETE is broadcast
                // with its id, as the phone's service announces a finished download.
                app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        return r;
    }

    /** Runs the main looper with the clock moving (delayed work) until the condition holds. */
    void settle(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // Each poll moves the virtual clock 50 ms, so delayed posts run. waitFor then also
            // idles, sleeps 20 ms of real time between polls and gives up after 20 seconds.
            later(50);
            return condition.call();
        });
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.alert_lv);
    }

    /** The event ids of a list's rows, in order. */
    static List<String> ids(ListView l) {
        List<String> ids = new ArrayList<>();
        // Footer rows are left out of the count. Each row view is built fresh from the adapter,
        // and its first shown text, with the id label's prefix removed, is the event id.
        for (int i = 0; i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++)
            ids.add(texts(l.getAdapter().getView(i, null, l)).get(0).replace("Event  ID: ", ""));
        return ids;
    }

    Activity tap(ListView l, String id) throws Exception {
        // An unknown id gives index -1, which makes getView fail. The screen the click started is
        // returned.
        int i = ids(l).indexOf(id);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
        return next();
    }

    /** Whether a log line of the tag contains the text (HttpConnector logs each call it makes). */
    static boolean logged(String tag, String text) {
        // Searches every log line saved under the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first row's elapsed time changes as the screen redraws its rows every 5 seconds. */
    static void redrawsElapsedTimes(ListView l) throws Exception {
        // Reads the elapsed-time text of the first visible row before and after the redraw.
        TextView elapsed = l.getChildAt(0).findViewById(R.id.time_elapsed_tv);
        String before = elapsed.getText().toString();
        // One real second lets the elapsed value, which follows the real clock, change. The five
        // virtual seconds then fire the redraw.
        Thread.sleep(1000);
        later(5000);
        assertTrue(!before.contentEquals(elapsed.getText()));
    }

    GoogleMap map(FragmentActivity a) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        settle(() -> map[0] != null);
        return map[0];
    }

    static <T> List<T> drawn(GoogleMap map, String what) {
        // Reads a private list field of the map by name, such as mMarkers or mPolylines, to see
        // what was drawn.
        return ReflectionHelpers.getField(map, what);
    }

    void setCount(Activity filter, String count) {
        filter.findViewById(R.id.alert_filter_count_rl).performClick();
        ((EditText) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(count);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(count, text(filter, R.id.alert_filter_count_tv));
    }

    Activity allEvents(String user, String password, String domain) throws Exception {
        Activity units = loginAs(user, password, domain);
        waitFor(() -> texts(units).contains("North Gate"));
        // The top-right button of the unit list opens the all-events screen, and the method
        // returns once that list has rows.
        units.findViewById(R.id.right_ib).performClick();
        Activity all = next();
        waitFor(() -> !ids(list(all)).isEmpty());
        return all;
    }

    @Test
    public void allEventsSearchFilterAndRefresh() throws Exception {
        Activity all = allEvents("admin", "admin123", "nw01");
        // Rows come in the server's order, not sorted by id.
        assertEquals(Arrays.asList("5003", "5001", "5002", "5004", "5005", "5006", "5007"), ids(list(all)));

        all.findViewById(R.id.right_ib).performClick();
        SearchView search = all.findViewById(R.id.search_alerts);
        // setQuery with submit false filters as the user types. Upper-case and lower-case queries
        // both find their rows.
        search.setQuery("GUNSHOT", false);
        assertEquals(Arrays.asList("5001", "5002", "5005"), ids(list(all)));
        search.setQuery("parking", false);
        assertEquals(Arrays.asList("5003", "5004"), ids(list(all)));
        search.setQuery("", false);
        // An empty query brings all seven rows back.
        assertEquals(7, ids(list(all)).size());
        all.findViewById(R.id.right_tv).performClick();
        // The right text button closes the search bar and hides its wrapper.
        assertEquals(View.GONE, all.findViewById(R.id.search_view_wrapper_ll).getVisibility());

        // Filter: GSL only, after this time yesterday, first 2.
        all.findViewById(R.id.filter_optionsll).performClick();
        Activity filter = next();
        // The count is set to 5 first, so the reset is seen to restore 20.
        setCount(filter, "5");
        filter.findViewById(R.id.reset_all_filters_tv).performClick();
        assertEquals("20", text(filter, R.id.alert_filter_count_tv));
        filter.findViewById(R.id.date_filter_ll).performClick();
        // Calendar.getInstance uses the local zone, like the picker, and the month is passed
        // through zero-based both ways.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Chooses the after side of the time filter, which the summary's after text confirms.
        filter.findViewById(R.id.time_after_ll).performClick();
        setCount(filter, "2");
        ((RecyclerView) filter.findViewById(R.id.events_rv)).getChildAt(1).performClick();
        filter.findViewById(R.id.right_tv).performClick();
        assertTrue(filter.isFinishing());
        // Robolectric does not pass results back on its own, so the filter's result code and
        // intent are handed to the list screen here.
        shadowOf(all).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The filter bar shows again once the filtered fetch has answered.
        waitFor(() -> all.findViewById(R.id.filter_optionsll).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("5001", "5002"), ids(list(all)));
        assertTrue(text(all, R.id.alert_filter_summary_tv).startsWith("Showing first 2 GSL events after "));

        // Pull to refresh asks again with the same filter.
        SwipeRefreshLayout pull = all.findViewById(R.id.pull_to_refresh_srl);
        // Clearing the log first means the logged check below sees only the refresh's own request.
        ShadowLog.clear();
        pull(pull);
        // The wait also requires the spinner to stop and the list to be shown again.
        settle(() -> logged("HttpConnector", "getEvents") && !pull.isRefreshing() && list(all).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("5001", "5002"), ids(list(all)));
        // The list still redraws its elapsed times after the refresh.
        redrawsElapsedTimes(list(all));
    }

    @Test
    public void eventTabPagesSearchesAndSurvivesFailure() throws Exception {
        Activity player = eventTab();
        ListView events = list(player);
        // With one event per page, row 1 is the footer, and it must be visible for the scroll to
        // reach it.
        assertEquals(View.VISIBLE, events.getChildAt(1).getVisibility());

        // Scrolling to the end (the footer) asks for the next page.
        drag(events, -300);
        settle(() -> ids(events).equals(Arrays.asList("5001", "5002")));
        assertTrue(logged("HttpConnector", "/api/units/101/GetAlertRecords/1/1"));

        // Legacy events have no unit label: search runs over the other fields.
        SearchView search = player.findViewById(R.id.search_alerts);
        // A query that matches only the unit's label finds nothing, because these events carry no
        // label.
        search.setQuery("north", false);
        assertEquals(Arrays.asList(), ids(events));
        search.setQuery("Gunshot ", false);
        assertEquals(Arrays.asList("5001", "5002"), ids(events));

        // Pull to refresh goes back to the first page; a fetch that fails leaves the list.
        SwipeRefreshLayout pull = player.findViewById(R.id.pull_to_refresh_srl);
        pull(pull);
        settle(() -> ids(events).equals(Arrays.asList("5001")));
        String url = Config.SERVICE_URL;
        // The refresh goes to port 1 on localhost, where nothing is expected to listen, so it
        // fails.
        Config.SERVICE_URL = "http://127.0.0.1:1";
        pull(pull);
        settle(() -> logged("HttpConnector", "127.0.0.1:1/"));
        // A further second of virtual time lets any failure handling run, and the URL is restored
        // before the assert so later requests reach the server.
        later(1000);
        Config.SERVICE_URL = url;
        assertEquals(Arrays.asList("5001"), ids(events));
        redrawsElapsedTimes(events);
    }

    @Test
    public void gslEventDetailsMapAudioAndDownload() throws Exception {
        Activity all = allEvents("admin", "admin123", "nw01");
        // Casting to FragmentActivity gives access to the map fragment.
        FragmentActivity maps = (FragmentActivity) tap(list(all), "5001");
        settle(() -> texts(maps).contains("Single shot detected"));
        // A GSL event shows its confidence as a percentage, and its video section is hidden.
        assertTrue(texts(maps).containsAll(Arrays.asList("North Gate", "5001", "Confidence", "91%")));
        assertEquals(View.GONE, maps.findViewById(R.id.video_rl).getVisibility());
        GoogleMap map = map(maps);
        // The camera centres on the event's latitude, to within 1e-9.
        assertEquals(12.9721, map.getCameraPosition().target.latitude, 1e-9);
        settle(() -> drawn(map, "mMarkers").size() == 2);
        // Heading 135 degrees: the line runs south-east, the arrowhead sits at its end.
        List<LatLng> line = drawn(map, "mPolylines").stream().map(p -> ((PolylineOptions) p).getPoints()).findFirst().get();
        // Going south lowers the latitude and going east raises the longitude, and that is what
        // the second point shows against the first.
        assertTrue(line.get(1).latitude < line.get(0).latitude && line.get(1).longitude > line.get(0).longitude);

        // The audio plays from the server: pause, resume, play to the end.
        maps.findViewById(R.id.audio_play_tv).performClick();
        settle(() -> audio.isPlaying());
        // The length label reads 0:4 for the four-second clip: minutes, a colon, then seconds
        // without padding.
        assertEquals("0:4", text(maps, R.id.stop_duration_tv));
        // play_btn toggles between pause and resume.
        maps.findViewById(R.id.play_btn).performClick();
        assertTrue(!audio.isPlaying());
        maps.findViewById(R.id.play_btn).performClick();
        assertTrue(audio.isPlaying());
        // Five virtual seconds pass the four-second end, so playback has stopped.
        later(5000);
        assertTrue(!audio.isPlaying());

        maps.findViewById(R.id.audio_download_tv).performClick();
        // downloadAll carries out the queued request, and the completion toast is then awaited.
        ShadowDownloadManager.ShadowRequest r = downloadAll(maps);
        settle(() -> "Download Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(server.url() + "/api/media/alertclipaudio/download/101/5001", r.getUri().toString());
        // The file name is the unit id, the media kind and the event id, inside the SelsaTia
        // folder.
        assertTrue(r.getDestination().getPath().endsWith("/SelsaTia/101-audio-5001.wav"));

        maps.findViewById(R.id.full_screen_imageView).performClick();
        FragmentActivity full = (FragmentActivity) next();
        // The full-screen map's title joins the unit id and the event id with a hyphen.
        assertTrue(texts(full).contains("101-5001"));
        GoogleMap fullMap = map(full);
        settle(() -> drawn(fullMap, "mMarkers").size() == 2);
        // The full-screen map draws the same two markers and one heading line.
        assertEquals(1, drawn(fullMap, "mPolylines").size());

        // A fusion event: uncertainty instead of confidence, one ring marker and no heading.
        FragmentActivity fusion = (FragmentActivity) tap(list(all), "5002");
        settle(() -> texts(fusion).contains("Shot located by fusion of several detections"));
        assertTrue(texts(fusion).containsAll(Arrays.asList("Tolerance", "6.5")));
        GoogleMap fusionMap = map(fusion);
        // A fusion event draws only one marker and no line, because it has no heading.
        assertEquals(1, drawn(fusionMap, "mMarkers").size());
        assertEquals(0, drawn(fusionMap, "mPolylines").size());
    }

    @Test
    public void videoEventDownloadsAndPlaysClipWithSnapshot() throws Exception {
        // Installed before the clip screen exists, which also resets the frame count.
        DeviceCodecs.install();
        // The viewer logs in with an empty domain.
        Activity all = allEvents("viewer", "viewer123", "");
        FragmentActivity maps = (FragmentActivity) tap(list(all), "5003");
        settle(() -> texts(maps).contains("vehicle loitering"));
        assertTrue(texts(maps).contains("Parking Lot"));
        // A video event hides both the map and the audio sections.
        assertEquals(View.GONE, maps.findViewById(R.id.map_rl).getVisibility());
        assertEquals(View.GONE, maps.findViewById(R.id.audio_rl).getVisibility());

        maps.findViewById(R.id.video_download_tv).performClick();
        ShadowDownloadManager.ShadowRequest r = downloadAll(maps);
        settle(() -> "Download Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(server.url() + "/api/media/alertclipvideo/download/102/5003", r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/SelsaTia/102-video-5003.mp4"));

        // The clip from the server plays through the player; the tabs pause and resume it.
        maps.findViewById(R.id.video_play_tv).performClick();
        AlertsActivity clip = (AlertsActivity) next();
        // Sends the surface callbacks that a shown SurfaceView would get, so the player has a
        // surface to draw on.
        DeviceCodecs.shown(clip.findViewById(R.id.videoView));
        // The wait requires the clip URL to be logged by V5Player, EventInvoker to log Start, and
        // the player to be playing.
        settle(() -> logged("V5Player", server.url() + "/media/clip/102/5003.mp4") && logged("EventInvoker", "Start") && clip.player.isPlaying());
        // A frame count above zero shows that clip data reached the decoder.
        settle(() -> DeviceCodecs.frames > 0);
        assertTrue(text(clip, R.id.info_tv).startsWith("Vehicle loitering\n"));
        clip.findViewById(R.id.option_alert_ll).performClick();
        // The alert tab pauses playback and shows the alert panel.
        assertTrue(!clip.player.isPlaying());
        assertEquals(View.VISIBLE, clip.findViewById(R.id.alert_ll).getVisibility());
        ImageView snapshot = clip.findViewById(R.id.snapshot_iv);
        settle(() -> snapshot.getDrawable() != null);
        // The panel's snapshot is loaded as a bitmap 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
        clip.findViewById(R.id.option_live_ll).performClick();
        // The live tab resumes playback and hides the panel.
        assertTrue(clip.player.isPlaying());
        assertEquals(View.GONE, clip.findViewById(R.id.alert_ll).getVisibility());
        // Playback is stopped through player_ before the test ends.
        clip.player_.stop();
    }

    @Test
    public void requestListOpensClipScreen() throws Exception {
        // The intent is built from the unit-list screen that the login opened.
        Activity requests = start(RequestListActivity.getIntent(loginAs("viewer", "viewer123", "")));
        waitFor(() -> !ids(list(requests)).isEmpty());
        // The viewer's request list holds five of the seven events, without 5005 and 5006.
        assertEquals(Arrays.asList("5003", "5001", "5002", "5004", "5007"), ids(list(requests)));
        Activity clip = tap(list(requests), "5004");
        // A tapped row opens the clip screen with that event's text.
        assertTrue(text(clip, R.id.info_tv).startsWith("Person intrusion\n"));
    }

    @Test
    public void filterRequestBody() throws Exception {
        GetAllUnitAlertRequest request = new GetAllUnitAlertRequest(app());
        AlertFilterModel filter = new AlertFilterModel("102");
        // A fresh filter for unit 102 sends three event types, full attributes, a count of 20 and
        // no time key.
        JSONObject body = new JSONObject(request.getJSONPostBodyString(filter));
        assertEquals(3, body.getJSONArray("eventType").length());
        // The type array is removed so the rest can be compared as one string, which also fixes
        // the key order.
        body.remove("eventType");
        assertEquals("{\"unitId\":\"102\",\"attrType\":\"full\",\"eventCount\":20}", body.toString());
        filter.setEventTypes(Constant.gslEventsArray);
        filter.setEventCount(5);
        // A time set alone goes out as timeBefore, as eight date digits, a space and six time
        // digits.
        filter.setEventTime(new Date(1704447000000L));
        assertEquals("20240105 093000", new JSONObject(request.getJSONPostBodyString(filter)).getString("timeBefore"));
        // Switching to AFTER moves the same value to timeAfter, and gslEventsArray sends exactly
        // gsl and fusion.
        filter.setTimeFilterType(AlertFilterModel.AlertTimeFilterType.AFTER);
        assertEquals("{\"unitId\":\"102\",\"eventType\":[\"gsl\",\"fusion\"],\"attrType\":\"full\",\"eventCount\":5,\"timeAfter\":\"20240105 093000\"}",
                request.getJSONPostBodyString(filter));
    }

    @Test
    public void incidentTypeBranches() throws Exception {
        // A legacy single-shot alert: location straight in audioData, clip status from the audio.
        ALertUnitModel shot = new ALertUnitModel(new JSONObject("{incidentType:31,clipStatus:1,startTime:'2024-01-05T09:30:00.000Z',"
                + "alertClips:{audioClipStatus:0,audioClipPath:'a.mp3'},alertData:{audioData:{confidence:0.5,direction:90,lat:1.5,lon:2.5}}}"));
        assertTrue(!shot.mClipStatus);
        assertEquals(1, shot.audioClipStatus);
        // The audio extension is taken from the suffix of the audio clip path.
        assertEquals("mp3", AppUtil.getAudioExtensionFromAlertModel(shot));
        assertEquals(1.5, shot.getmAlertContent().getLat(), 0);
        assertEquals(90, shot.getmAlertContent().getDirection(), 0);
        // A confidence of 0.5 is stored as the percentage 50, and direction and latitude are read
        // straight from audioData.
        assertEquals(50, shot.getmAlertContent().getConfidence(), 0);
        // The alert's type, not alertData's, picks the branch: a video alert reads no location.
        ALertUnitModel video = new ALertUnitModel(new JSONObject("{incidentType:1,clipStatus:1,alertClips:{videoClipPath:'/c.mp4'},"
                + "alertData:{incidentType:32,lat:1.5,lon:2.5}}"));
        assertTrue(video.mClipStatus);
        assertEquals(1, video.videoClipStatus);
        // The latitude stays 0, even though alertData holds one.
        assertEquals(0, video.getmAlertContent().getLat(), 0);
    }

    // J17 on the event screen: with the session gone, opening an event returns to login.
    @Test
    public void eventWithAnExpiredSessionReturnsToLogin() throws Exception {
        Activity all = allEvents("admin", "admin123", "nw01");
        // The logout is posted with the app's own cookie, so it is the app's session that ends.
        java.net.HttpURLConnection logout = (java.net.HttpURLConnection) new URL(server.url() + "/api/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Cookie", Config.COOKIES);
        logout.getInputStream().close();                             // the server forgets the session
        // Opening an event after the logout must start LoginActivity.
        tap(list(all), "5001");
        settle(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(com.selsatia.login.LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The viewer's Event tab of North Gate, one event a page, with its first page shown. */
    Activity eventTab() throws Exception {
        Activity units = loginAs("viewer", "viewer123", "");
        waitFor(() -> texts(units).contains("North Gate"));
        // An alert count of 1 sets one event per page before the unit screen opens.
        selsaTiaPreferences.setAlertCount(units, 1);
        ListView unitList = units.findViewById(R.id.notification_list_lv);
        // Searches the visible rows for North Gate and taps its container to open the unit screen.
        for (int i = 0; i < unitList.getChildCount(); i++)
            if (texts(unitList.getChildAt(i)).contains("North Gate")) unitList.getChildAt(i).findViewById(R.id.unit_details_container_ll).performClick();
        Activity player = next();
        // 300 ms of virtual time lets the new screen's delayed setup run before its tab at index 2
        // is selected.
        later(300);
        ((TabLayout) player.findViewById(R.id.generic_tl)).getTabAt(2).select();
        settle(() -> ids(list(player)).equals(Arrays.asList("5001")));
        return player;
    }

    /** A tap of a finger on the view, as the list sees it. */
    static void touch(ListView l, View child) {
        long t = SystemClock.uptimeMillis();
        // child.getTop is relative to the list, so the centre point is already in list
        // coordinates, as dispatchTouchEvent expects.
        float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second lets the list's delayed click handling run.
        later(500);
    }

    @Test
    public void eventTabFooterNextPageFilterReturnAndFailedRefresh() throws Exception {
        Activity player = eventTab();
        ListView events = list(player);

        // A tap on the loader row opens nothing; the next page joins the first.
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        touch(events, events.getChildAt(1));
        // A tap on the footer row must start no screen.
        assertEquals(null, shadowOf(app()).peekNextStartedActivity());
        drag(events, -300);
        settle(() -> ids(events).equals(Arrays.asList("5001", "5002")));

        // Back from the filter screen the list starts again at the first page.
        player.findViewById(R.id.filter_optionsll).performClick();
        Activity filter = next();
        // Confirming the filter unchanged still reloads the list from the first page.
        filter.findViewById(R.id.right_tv).performClick();
        shadowOf(player).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        settle(() -> ids(events).equals(Arrays.asList("5001")));

        // A refresh that fails stops the spinner.
        SwipeRefreshLayout pull = player.findViewById(R.id.pull_to_refresh_srl);
        offline(() -> {
            pull(pull);
            // The wait ends only once the failure is logged and the spinner has stopped.
            settle(() -> logged("HttpConnector", " failed: ") && !pull.isRefreshing());
        });
        // The failed refresh leaves the first page's row in place.
        assertEquals(Arrays.asList("5001"), ids(events));
    }

    @Test
    public void allEventsFilterRowsStoredTimeAndFailedRefresh() throws Exception {
        Activity all = allEvents("admin", "admin123", "nw01");
        // A UTC calendar ten days back gives the day handed to the date picker.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, -10);

        // GSL is selected, so a tap on its row removes it; after 03:07 ten days ago.
        all.findViewById(R.id.filter_optionsll).performClick();
        Activity filter = next();
        ((RecyclerView) filter.findViewById(R.id.events_rv)).getChildAt(0).performClick();
        filter.findViewById(R.id.date_filter_ll).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        filter.findViewById(R.id.time_filter_ll).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 03:07 is picked so the summary can later be checked for " 3:07", with the hour unpadded.
        time.updateTime(3, 7);
        time.getButton(BUTTON_POSITIVE).performClick();
        idle();
        filter.findViewById(R.id.time_after_ll).performClick();
        filter.findViewById(R.id.right_tv).performClick();
        shadowOf(all).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor(() -> all.findViewById(R.id.filter_optionsll).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("5003", "5004", "5006", "5007"), ids(list(all)));

        // The date picker opens on the filter's day; a new day keeps its time.
        all.findViewById(R.id.filter_optionsll).performClick();
        Activity again = next();
        again.findViewById(R.id.date_filter_ll).performClick();
        DatePickerDialog stored = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker reopens on the day stored in the filter.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), stored.getDatePicker().getDayOfMonth());
        day.add(Calendar.DAY_OF_MONTH, 1);
        stored.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        stored.getButton(BUTTON_POSITIVE).performClick();
        idle();
        again.findViewById(R.id.right_tv).performClick();
        shadowOf(all).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        waitFor(() -> all.findViewById(R.id.filter_optionsll).getVisibility() == View.VISIBLE);
        // After only the day changes, the summary still holds 3:07. The summary text is the
        // assert's failure message.
        assertTrue(text(all, R.id.alert_filter_summary_tv), text(all, R.id.alert_filter_summary_tv).contains(" 3:07"));

        // A refresh that fails stops the spinner and shows the list again.
        SwipeRefreshLayout pull = all.findViewById(R.id.pull_to_refresh_srl);
        offline(() -> {
            pull(pull);
            // Here the wait also requires the list to be shown again.
            settle(() -> logged("HttpConnector", " failed: ") && !pull.isRefreshing() && list(all).getVisibility() == View.VISIBLE);
        });
    }

    @Test
    public void requestListSurvivesFailedFetch() throws Exception {
        Activity units = loginAs("viewer", "viewer123", "");
        offline(() -> {
            // The screen starts inside offline, so its first fetch fails.
            Activity requests = start(RequestListActivity.getIntent(units));
            settle(() -> logged("HttpConnector", " failed: "));
            later(500);
            // After the failure the list is empty, with no rows from an earlier load.
            assertEquals(Arrays.asList(), ids(list(requests)));
        });
    }

    @Test
    public void headingArrowsAreFetchedOffTheMainThread() throws Exception {
        // A CopyOnWriteArrayList is used because the cache is called from whatever thread fetches.
        // Each lookup of a map file records that thread.
        List<Thread> fetchers = new CopyOnWriteArrayList<>();
        ResponseCache.setDefault(new MapFiles() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
                if (uri.getPath().contains("/mapfiles/")) fetchers.add(Thread.currentThread());
                // Returns whatever the parent MapFiles cache returns for the same lookup.
                return super.get(uri, method, headers);
            }
        });
        FragmentActivity maps = (FragmentActivity) tap(list(allEvents("admin", "admin123", "nw01")), "5001");
        GoogleMap map = map(maps);
        settle(() -> drawn(map, "mMarkers").size() == 2);
        maps.findViewById(R.id.full_screen_imageView).performClick();
        GoogleMap fullMap = map((FragmentActivity) next());
        settle(() -> drawn(fullMap, "mMarkers").size() == 2);
        // At least one map file must be fetched, and none of them on the test's main looper
        // thread.
        assertTrue(!fetchers.isEmpty() && !fetchers.contains(Thread.currentThread()));
    }

    /** Counts what the screen writes into a text view. */
    static int[] writes(Activity a, int id) {
        // The one-element array lets the watcher add to a count that the caller then reads. Every
        // onTextChanged call counts as one write.
        int[] count = {0};
        ((TextView) a.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int after) {
                count[0]++;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return count;
    }

    @Test
    public void eventScreenLeftAndReturnedToStartsNoDownloadAndStopsItsAudioLoop() throws Exception {
        // A recording download from the admin screen keeps the download service running.
        ComponentName name = new ComponentName(app(), DownloaderService.class);
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(null));
        // Listing the service as running in ActivityManager, with its real binder bound, lets the
        // screen see a download service in use.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

        FragmentActivity maps = (FragmentActivity) tap(list(allEvents("admin", "admin123", "nw01")), "5001");
        settle(() -> texts(maps).contains("Single shot detected"));
        // Played twice, the audio's position is still written ten times a second.
        maps.findViewById(R.id.audio_play_tv).performClick();
        settle(() -> audio.isPlaying());
        maps.findViewById(R.id.audio_play_tv).performClick();
        settle(() -> audio.isPlaying());
        // The counter is attached after the second play, so only writes from then on count.
        int[] position = writes(maps, R.id.start_duration_tv);
        later(1000);
        // At ten writes a second, one second allows at most 11. A second updater left from the
        // first play would roughly double that.
        assertTrue(position[0] <= 11);

        // The audio downloads through DownloadManager; coming back to the screen starts no second download of it.
        maps.findViewById(R.id.audio_download_tv).performClick();
        downloadAll(maps);
        // Pause, stop, restart, start and resume mimic leaving the screen and coming back.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(maps);
        device.callActivityOnStop(maps);
        device.callActivityOnRestart(maps);
        device.callActivityOnStart(maps);
        device.callActivityOnResume(maps);
        idle();
        // After the return the service must not be downloading the audio URL, which went through
        // DownloadManager instead.
        assertTrue(!service.isDownloading(server.url() + "/api/media/alertclipaudio/download/101/5001"));

        // Once the screen is gone, nothing writes to it any more.
        device.callActivityOnPause(maps);
        device.callActivityOnStop(maps);
        device.callActivityOnDestroy(maps);
        // The count restarts at 0 after destroy, so the second that follows must bring no writes.
        position[0] = 0;
        later(1000);
        assertEquals(0, position[0]);
    }

    @Test
    public void interruptedPermissionRequestStartsNothing() throws Exception {
        // Denies the storage permissions that the before-method granted, so the download has to
        // ask.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentActivity maps = (FragmentActivity) tap(list(allEvents("admin", "admin123", "nw01")), "5001");
        settle(() -> texts(maps).contains("Single shot detected"));
        maps.findViewById(R.id.audio_download_tv).performClick();
        // The phone interrupts the request and answers with empty arrays.
        maps.onRequestPermissionsResult(shadowOf(maps).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        idle();
        // With the request unanswered, the download card stays hidden.
        assertEquals(View.GONE, maps.findViewById(R.id.downloadProgress).getVisibility());
    }
}
