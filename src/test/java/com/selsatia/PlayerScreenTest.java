/*
 * Drives the player screen end to end under Robolectric. Each test logs in once through loginAs,
 * picks the unit list's Live or History tab and taps a unit row, then builds
 * PlayerFragmentActivity from the intent that tap started. The helpers find the live and history
 * fragments held by the screen's pager. They judge playback by the decoder's frame count together
 * with the page's timer text, and switch units through the header title's dialog. Every controller
 * built by open is kept in screens so close can tear each one down, and tests that change static
 * state set or restore it themselves.
 */
package com.selsatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dornelor.server.Config;
import com.google.android.material.tabs.TabLayout;
import com.selsatia.Utility.V5DateUtils;
import com.selsatia.enums.TimeZonePrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 live view and J6 recorded video of a unit: a unit row of the list opens PlayerFragmentActivity. */
public class PlayerScreenTest extends AppTest {
    /**
     * The unit list from the first login in this test; later open calls reuse it, so the login
     * runs at most once per test.
     */
    private Activity list;
    /**
     * Each player screen opened in this test, in opening order; close tears all of them down, and
     * tests read screens.get(0) for the first one.
     */
    private final List<ActivityController<PlayerFragmentActivity>> screens = new ArrayList<>();

    /** Picks the list's tab (Live or History), taps the unit's row and shows the players' surfaces. */
    private PlayerFragmentActivity open(int tab, String label) throws Exception {
        // Only the first call logs in; a second open in the same test, as in the retry test, goes
        // straight back to the list already shown.
        if (list == null) list = loginAs("admin", "admin123", "nw01");
        // The row must be listed before it can be tapped, so this waits until the list contains
        // the label.
        waitFor(() -> UnitListTest.labels(list).contains(label));
        list.findViewById(tab).performClick();
        DeviceCodecs.install();
        // static: a screen that another test left open would keep this one from registering
        PlayerFragmentActivity.brightness_event_registered = false;
        // Under Robolectric the tap only records the started intent; the screen is built from that
        // intent below and taken through setup, which creates, starts and resumes it.
        UnitListTest.row(list, label).findViewById(R.id.unit_details_container_ll).performClick();
        ActivityController<PlayerFragmentActivity> c =
                Robolectric.buildActivity(PlayerFragmentActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        screens.add(c);
        // The pager holds the live and the history fragment at the same time, so the surfaces of
        // both pages are passed to DeviceCodecs.shown.
        DeviceCodecs.shown((SurfaceView) page(c.get(), LivePlayerFragment.class).findViewById(R.id.videoView));
        DeviceCodecs.shown((SurfaceView) page(c.get(), HistoryPlayerFragment.class).findViewById(R.id.videoView));
        return c.get();
    }

    @After
    public void close() {
        // Pauses, stops and destroys every screen opened, including the second one in the retry
        // test, so no player of this test keeps running into the next.
        for (ActivityController<PlayerFragmentActivity> c : screens) c.pause().stop().destroy();
    }

    /**
     * Returns the first attached fragment of the given class; when none is attached, an
     * AssertionError naming the class fails the test.
     */
    private static Fragment fragment(Activity a, Class<?> type) {
        for (Fragment f : ((PlayerFragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static View page(Activity a, Class<?> type) {
        return fragment(a, type).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Frames reach the decoder and the page's timer runs. */
    private void plays(View page) throws Exception {
        // The frame count and timer text are taken before waiting, so the wait needs more than 20
        // new frames and a changed timer; a timer that runs while no frames arrive does not pass.
        int frames = DeviceCodecs.frames;
        String time = text(page, R.id.timerView);
        waitFor(() -> DeviceCodecs.frames > frames + 20 && !text(page, R.id.timerView).equals(time));
    }

    /** The page's timer stands still for a second. */
    private void holds(View page) throws Exception {
        // The main looper is idled before and after the second of sleep so pending timer updates
        // are applied before each read; a changed text means the player kept running.
        idle();
        String time = text(page, R.id.timerView);
        Thread.sleep(1000);
        idle();
        assertEquals(time, text(page, R.id.timerView));
    }

    /** The "please wait" dialog of the last request is gone: the server has answered. */
    private void answered() throws Exception {
        // Takes the latest dialog as the request's progress dialog, so it has to be called right
        // after the action that showed it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the header's title and the unit in the list it opens. */
    private void pick(Activity a, String label) throws Exception {
        a.findViewById(R.id.title_tv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Scans every item of the dialog's list and clicks the one whose text equals the label; if
        // none matches, nothing is clicked and the title assertion below fails.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i))) shadowOf(dialog).clickOnItem(i);
        }
        assertEquals(label, text(a.findViewById(R.id.header_rl), R.id.title_tv));
        answered();
    }

    /** A finger drawn over the view between two points given as fractions of its size. */
    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        // Sends a down, ten moves 10 ms apart and an up at 110 ms, in pixels. For example, on a
        // 320x180 view, swipe(v, 0.5f, 0.8f, 0.5f, 0.2f) starts at (160, 144), its fifth move is
        // at (160, 90) and it ends at (160, 36).
        int w = v.getWidth(), h = v.getHeight();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * i / 10) * w, (y0 + (y1 - y0) * i / 10) * h, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }

    @Test
    public void liveViewPausesPicksUnitsAndFollowsTheStreamSetting() throws Exception {
        PlayerFragmentActivity p = open(R.id.live_tv, "Parking Lot");
        View live = page(p, LivePlayerFragment.class);
        // The Live tab opens the pager on its first page.
        assertEquals(0, ((ViewPager) p.findViewById(R.id.generic_vp)).getCurrentItem());
        plays(live);   // RTSP at the url the stand-in answers: rtsp://127.0.0.1:{port}/live/102
        // The pause control toggles: the first tap pauses and holds checks that the timer stands
        // still, the second tap resumes.
        live.findViewById(R.id.pauseView).performClick();
        holds(live);
        live.findViewById(R.id.pauseView).performClick();
        plays(live);

        // another unit while paused: its stream plays
        live.findViewById(R.id.pauseView).performClick();
        // Picking another unit while paused has to start that unit's stream, which plays checks
        // right after.
        pick(p, "North Gate");
        plays(live);

        // The stream preference is changed before the next pick, which must still play with it set
        // to HLS.
        new selsaTiaPreferences(p).setStream("HLS");
        pick(p, "Warehouse");
        plays(live);

        pick(p, "Substation");   // offline
        // An offline unit shows the error text instead of playing.
        waitFor(() -> texts(live).contains("Unable to stream from this unit"));
    }

    @Test
    public void swipeAndBarSetTheBrightnessAndFullScreenHidesTheControls() throws Exception {
        PlayerFragmentActivity p = open(R.id.live_tv, "Parking Lot");
        View live = page(p, LivePlayerFragment.class), video = live.findViewById(R.id.videoView);
        SeekBar bar = p.findViewById(R.id.brightness_sb);
        // The bar starts at 120; the checks below treat the window brightness as the bar's
        // progress over 270, so 120 stands for about 0.444.
        assertEquals(120, bar.getProgress());
        // An upward drag over the video, from 80% to 20% of its height, raises the bar above 130,
        // and the window brightness follows as progress divided by 270.
        swipe(video, 0.5f, 0.8f, 0.5f, 0.2f);
        idle();
        int up = bar.getProgress();
        assertTrue(up > 130);
        assertEquals(up / 270f, p.getWindow().getAttributes().screenBrightness, 0.001);
        // The reverse drag lowers the bar again.
        swipe(video, 0.5f, 0.2f, 0.5f, 0.8f);
        idle();
        assertTrue(bar.getProgress() < up);
        // The bar's top of 270 maps to the full window brightness of 1.0.
        bar.setProgress(270);
        assertEquals(1f, p.getWindow().getAttributes().screenBrightness, 0.001);

        View holder = live.findViewById(R.id.container_rl), controls = live.findViewById(R.id.progressLayout);
        // Full screen sets the fullscreen flag on the holder. After 3 s of main looper time the
        // controls are gone, and a second tap clears all flags and shows them again.
        live.findViewById(R.id.fullScreen).performClick();
        assertTrue((holder.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, controls.getVisibility());   // faded out after 3 s
        live.findViewById(R.id.fullScreen).performClick();
        assertEquals(0, holder.getSystemUiVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void tabsPauseAndResumeThePlayersAndLandscapeTurnsPagingOff() throws Exception {
        PlayerFragmentActivity p = open(R.id.live_tv, "Parking Lot");
        // Only one screen was opened, so its controller is the first one kept.
        ActivityController<PlayerFragmentActivity> c = screens.get(0);
        View live = page(p, LivePlayerFragment.class), history = page(p, HistoryPlayerFragment.class);
        ViewPager pager = p.findViewById(R.id.generic_vp);
        plays(live);

        // Copies the current configuration so only the orientation differs. In landscape the tab
        // strip is hidden, and a right-to-left drag over the pager leaves it on page 0.
        Configuration land = new Configuration(p.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        assertEquals(View.GONE, p.findViewById(R.id.generic_tl).getVisibility());
        swipe(pager, 0.9f, 0.5f, 0.1f, 0.5f);
        idle();
        assertEquals(0, pager.getCurrentItem());

        // Back in portrait the tabs show, and the same drag moves to the history page; live then
        // holds while history plays.
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(portrait);
        assertEquals(View.VISIBLE, p.findViewById(R.id.generic_tl).getVisibility());
        swipe(pager, 0.9f, 0.5f, 0.1f, 0.5f);
        idle();
        assertEquals(1, pager.getCurrentItem());
        holds(live);
        plays(history);

        ((TabLayout) p.findViewById(R.id.generic_tl)).getTabAt(0).select();
        // Selecting the first tab does the reverse: history holds and live plays again.
        holds(history);
        plays(live);
    }

    @Test
    public void failedLiveStreamIsRetriedTwiceRtspAtTheAnswersFqUrlAndHls() throws Exception {
        // a camera that drops every connection, and a service that answers the two live calls
        ServerSocket camera = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Counts the connections the camera socket took and the requests for the HLS playlist that
        // is answered 404.
        AtomicInteger rtsp = new AtomicInteger(), hls = new AtomicInteger();
        // Accepts and at once closes each connection, counting it, until camera.close in the
        // finally block makes accept throw, which ends the thread.
        new Thread(() -> {
            try {
                while (true) {
                    camera.accept().close();
                    rtsp.incrementAndGet();
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the service URL.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), answer;
            if (path.endsWith("/gone.m3u8")) {
                hls.incrementAndGet();
                answer = null;
            } else if (path.endsWith("/getVideoStream")) {
                // The stream answer carries an fqUrl on the camera's port and a different url, so
                // any connection on the camera shows that the fqUrl was used.
                answer = "{\"apiStatus\":{\"responseStatus\":\"status_ok\"},\"apiData\":{\"fqUrl\":\"rtsp://127.0.0.1:"
                        + camera.getLocalPort() + "/live/101\",\"url\":\"1/live/101\"}}";
            } else if (path.startsWith("/api/media/getHlsLiveStreamUrl/")) {
                // Points at /gone.m3u8, which the first branch counts and answers with 404.
                answer = "{\"apiStatus\":{\"responseStatus\":\"status_ok\"},\"apiData\":{\"hlsLiveUrl\":\"/gone.m3u8\"}}";
            } else {
                // Any other call gets an error answer.
                answer = "{\"apiStatus\":{\"responseStatus\":\"status_error\",\"errorCode\":1,\"message\":\"-\"}}";
            }
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange there is no body, as for the empty 404; a 200
            // answer sends its exact byte count.
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        service.start();
        PlayerFragmentActivity p = open(R.id.live_tv, "Parking Lot");
        // Keeps the configured service URL to put back. Only the North Gate picks go to the local
        // service, while each screen's first Parking Lot stream uses the configured one.
        String standIn = Config.SERVICE_URL;
        try {
            plays(page(p, LivePlayerFragment.class));
            Config.SERVICE_URL = "http://127.0.0.1:" + service.getAddress().getPort();
            pick(p, "North Gate");
            waitFor(() -> rtsp.get() > 0);   // the fqUrl as given, not the url

            // Restored before reopening so the new screen's first stream comes from the usual
            // service, then pointed at the local service again for the pick.
            Config.SERVICE_URL = standIn;
            new selsaTiaPreferences(p).setStream("HLS");
            p = open(R.id.live_tv, "Parking Lot");
            plays(page(p, LivePlayerFragment.class));
            Config.SERVICE_URL = "http://127.0.0.1:" + service.getAddress().getPort();
            pick(p, "North Gate");
            // Three playlist requests are the first try plus two retries; a further second of
            // waiting and idling shows that no fourth request follows.
            waitFor(() -> hls.get() == 3);
            Thread.sleep(1000);
            idle();
            assertEquals(3, hls.get());
        } finally {
            // Runs even when an assertion fails, so later tests see the usual URL and the accept
            // thread ends.
            Config.SERVICE_URL = standIn;
            service.stop(0);
            camera.close();
        }
    }

    @Test
    public void historyPlaysThePickedRangeInGmtWithAWorkingSeekBar() throws Exception {
        V5DateUtils.appWideTimePref = TimeZonePrefs.UNIT_LOCAL;   // static: other tests may have changed it
        PlayerFragmentActivity p = open(R.id.history_tv, "Parking Lot");
        Fragment fragment = fragment(p, HistoryPlayerFragment.class);
        View history = fragment.getView();
        // The History tab opens the pager on its second page, where the range starts at 5 minutes.
        assertEquals(1, ((ViewPager) p.findViewById(R.id.generic_vp)).getCurrentItem());
        assertEquals("5 Minutes", text(history, R.id.fixed_time_selection_tv));
        plays(history);   // the last 5 minutes

        // 10:30 the day before in the unit's zone (GMT-8), for 2 minutes
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT-08:00"));
        // The day before in GMT-8 is entered in the date dialog, then 10:30 in the time dialog
        // that opens once the date is confirmed.
        day.add(Calendar.DATE, -1);
        history.findViewById(R.id.date_selection_tv).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The label ends with the chosen time and the unit's offset.
        assertTrue(text(history, R.id.date_selection_tv).endsWith(" 10:30 AM (-8:00)"));
        answered();
        // The duration list's first entry is 2 minutes.
        history.findViewById(R.id.fixed_time_selection_tv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2 Minutes", text(history, R.id.fixed_time_selection_tv));
        answered();
        plays(history);

        // Sets the calendar to the picked 10:30 so the start can be compared to the minute.
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 30);
        Field url = HistoryPlayerFragment.class.getDeclaredField("mSetPlayUrl");
        url.setAccessible(true);
        // Reads the private play URL and keeps the two numbers between /102/ and .m3u8. For
        // .../102/S/E.m3u8, S in seconds divided by 60 must equal the calendar's minutes since the
        // epoch, and E must be S plus 120.
        String[] range = ((String) url.get(fragment)).replaceAll(".*/102/(\\d+)/(\\d+)\\.m3u8$", "$1 $2").split(" ");
        long start = Long.parseLong(range[0]);
        assertEquals(day.getTimeInMillis() / 60000, start / 60);
        assertEquals(start + 120, Long.parseLong(range[1]));

        // the seek bar (2 minutes in tenths of a second): a tap at three quarters of it, until loaded so far
        SeekBar seek = history.findViewById(R.id.seekBar);
        assertEquals(1200, seek.getMax());
        // Taps at 75% of the bar, 900 tenths or 90 s, and repeats until enough is loaded for the
        // timer to show 00:01 and some seconds.
        waitFor(() -> {
            long t = SystemClock.uptimeMillis();
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() * 0.75f, 5, 0));
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, seek.getWidth() * 0.75f, 5, 0));
            return text(history, R.id.timerView).startsWith("00:01:");
        });

        pick(p, "Warehouse");   // 12 hours of history: none the day before
        waitFor(() -> texts(history).contains("History is not available for the selected time"));
        pick(p, "Lobby Cam");   // no history at all
        waitFor(() -> texts(history).contains("History is not available for this unit"));
    }

    @Test
    public void loadersStopWhereNoVideoComesAndPortraitVideoKeepsItsShape() throws Exception {
        PlayerFragmentActivity p = open(R.id.history_tv, "Lobby Cam");   // no history at all
        HistoryPlayerFragment fragment = (HistoryPlayerFragment) fragment(p, HistoryPlayerFragment.class);
        View history = fragment.getView(), live = page(p, LivePlayerFragment.class);
        waitFor(() -> texts(history).contains("History is not available for this unit"));
        // Once the no-history message shows, the loader must not be visible.
        assertTrue(history.findViewById(R.id.video_render_loader_pb).getVisibility() != View.VISIBLE);
        offline(() -> pick(p, "Parking Lot"));   // the replay request fails
        // The loader must not stay up after the failed replay request either.
        assertTrue(history.findViewById(R.id.video_render_loader_pb).getVisibility() != View.VISIBLE);

        // a portrait video (720x1280) in a frame as wide but lower: full frame height, width by its ratio
        View frame = history.findViewById(R.id.container_rl);
        // Checks the premise: the frame is at least 720 wide but lower than 1280.
        assertTrue(frame.getWidth() >= 720 && frame.getHeight() < 1280);
        // With 720x1280 reported, a frame 600 pixels high gives a video height of 600 and a width
        // of (int)(600 * 720 / 1280.0) = 337.
        fragment.onVideoSize(720, 1280);
        View video = history.findViewById(R.id.videoView);
        assertEquals(frame.getHeight(), video.getLayoutParams().height);
        assertEquals((int) (frame.getHeight() * 720 / 1280.0), video.getLayoutParams().width);

        ((TabLayout) p.findViewById(R.id.generic_tl)).getTabAt(0).select();
        // The live page is checked the same way: it plays, then an offline unit shows the error
        // and no loader.
        plays(live);
        pick(p, "Substation");   // offline
        waitFor(() -> texts(live).contains("Unable to stream from this unit"));
        assertTrue(live.findViewById(R.id.video_render_loader_pb).getVisibility() != View.VISIBLE);
    }

    @Test
    public void recreatedScreenPlaysAndPicksUnitsOnTheShownPages() throws Exception {
        PlayerFragmentActivity p = open(R.id.live_tv, "Parking Lot");
        plays(page(p, LivePlayerFragment.class));
        screens.get(0).recreate();   // e.g. the system restores the screen
        // recreate replaces the activity inside the same controller, so the new instance comes
        // from get and close still tears it down.
        PlayerFragmentActivity again = screens.get(0).get();
        // The recreated page's surface is passed to DeviceCodecs.shown, as open does for a new
        // screen.
        DeviceCodecs.shown((SurfaceView) page(again, LivePlayerFragment.class).findViewById(R.id.videoView));
        pick(again, "North Gate");
        plays(page(again, LivePlayerFragment.class));
    }
}
