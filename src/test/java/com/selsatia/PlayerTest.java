/*
 * Exercises V5Player on its own, without the app's screens. Each test builds a bare activity
 * holding a 320x180 surface, a timer text and a seek bar, wires them into a new player and records
 * each player event as text. Sources come from server, through server.url(): an MP4 clip, a TS
 * segment, HLS live and replay playlists. An RtspServer adds an RTSP source. An event raised off
 * the main thread gets an "off main: " prefix, so the exact event lists checked below also check
 * the thread.
 */
package com.selsatia;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.media.RtspServer;
import us.selsatia.v5playerlib.MediaEventHandler;
import us.selsatia.v5playerlib.V5Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** V5Player on each kind of source the stand-in serves: frames reach the decoder, the views move. */
public class PlayerTest extends AppTest {
    /**
     * The error text recorded when an RTSP source fails; the refused path and the dropped
     * connection both produce it.
     */
    static final String FAILED = "SOURCE_FAILURE Rtsp source failed";
    V5Player player;
    TextView timer;
    SeekBar seek;
    RtspServer camera;
    /**
     * Written from whichever thread raises an event and read by the test thread; a copy-on-write
     * list needs no lock for that.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void screen() throws Exception {
        DeviceCodecs.install();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        SurfaceView video = new SurfaceView(a);
        // The surface gets a fixed 320x180 size in the layout.
        root.addView(video, 320, 180);
        root.addView(timer = new TextView(a));
        root.addView(seek = new SeekBar(a));
        a.setContentView(root);
        player = new V5Player(a);
        player.setTimerView(timer);
        player.setSeekView(seek);
        player.setVideoSurface(video);
        player.setEventReceiver(new MediaEventHandler() {
            void add(String e) { events.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + e); }
            public void onPlayerStart() { add("start"); }
            public void onPlayerStop() { add("stop"); }
            public void onPlayerPause() { add("pause"); }
            public void onPlayerResume() { add("resume"); }
            public void onVideoSize(int w, int h) { add("size"); }
            public void onPlayerError(EventType type, String message) { add(type + " " + message); }
        });
        idle();
        DeviceCodecs.shown(video);
        // Port 0 lets the system choose a free port, read back through port(); the predicate
        // accepts unit 102 only.
        camera = new RtspServer(0, unit -> unit.equals("102"));
    }

    @After
    public void close() {
        player.stop();
        camera.stop();
    }

    /**
     * Returns an opened connection that has not yet connected, which play takes as its source in
     * place of a Uri.
     */
    HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(server.url() + path).openConnection();
    }

    /** Plays until the clock passes ms, with frames decoded, the timer showing it and the events on the main thread. */
    void playsTo(long ms) throws Exception {
        // The expected timer text is "00:00:0" plus whole seconds, which only fits ms under 10000.
        // For example, playsTo(2000) waits for a clock past 2000 ms and "00:00:02" shown.
        waitFor(() -> player.getTime() > ms && timer.getText().toString().equals("00:00:0" + ms / 1000));
        // Needs at least ms / 100 - 10 decoded frames, which is 10 for 2000 ms.
        assertTrue(DeviceCodecs.frames > ms / 100 - 10);
        assertTrue(events.toString(), events.contains("start") && events.contains("size"));
    }

    @Test
    public void mp4ClipPausesSeeksStopsAndPlaysAgain() throws Exception {
        assertTrue(player.play(open("/media/clip/102/5003.mp4"), "video/mp4"));
        playsTo(2000);
        // The 10 s clip gives a bar of 100 steps, one per 100 ms, so after 2 s the progress is at
        // least 20.
        assertEquals(10000, player.getDuration());
        assertEquals(100, seek.getMax());
        assertTrue(seek.getProgress() >= 20);
        player.pause();
        long paused = player.getTime();
        Thread.sleep(200);
        idle();
        assertEquals(paused, player.getTime());
        player.resume();
        player.setTime(500);
        assertEquals(500, player.getTime());
        // A seek far past the clip's end lands at the buffered end.
        player.setTime(60000);
        assertEquals(player.getBuffered(), player.getTime());
        player.stop();
        waitFor(() -> events.contains("stop"));
        // The exact list also proves every event was raised on the main thread, since none has the
        // off-main prefix.
        assertEquals("[start, size, pause, resume, stop]", events.toString());

        // played again, the clock runs at one speed
        assertTrue(player.play(open("/media/clip/102/5003.mp4"), "video/mp4"));
        waitFor(() -> player.getTime() > 500);
        long t = player.getTime(), wall = System.currentTimeMillis();
        Thread.sleep(1500);
        // Over about 1.5 s the clock may advance at most 1.3 times the wall time, so the second
        // play's clock runs near real speed.
        assertTrue(player.getTime() - t < (System.currentTimeMillis() - wall) * 1.3);
    }

    @Test
    public void tsFile() throws Exception {
        assertTrue(player.play(Uri.parse(server.url() + "/media/live/102/3.ts"), null));
        playsTo(1000);
    }

    @Test
    public void hlsLiveFollowsTheGrowingPlaylist() throws Exception {
        assertTrue(player.play(Uri.parse(server.url() + "/media/live/102.m3u8"), "application/x-mpegURL"));
        playsTo(1000);
        // A live playlist hides the seek bar.
        assertEquals(View.GONE, seek.getVisibility());
        waitFor(() -> player.getBuffered() > 6000); // the playlist's first three segments hold 6 s
    }

    @Test
    public void hlsReplay() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A replay from 40 to 20 seconds ago lasts 20 s and keeps the seek bar visible.
        assertTrue(player.play(open("/media/replay/102/" + (now - 40) + "/" + (now - 20) + ".m3u8"), "application/x-mpegURL"));
        playsTo(2000);
        assertEquals(20000, player.getDuration());
        assertEquals(View.VISIBLE, seek.getVisibility());
    }

    @Test
    public void rtspLive() throws Exception {
        assertTrue(player.play(Uri.parse("rtsp://127.0.0.1:" + camera.port() + "/live/102"), "rtsp"));
        playsTo(2000);
    }

    @Test
    public void rtspRefusedDescribeAndDroppedConnection() throws Exception {
        // The wrong path fails with FAILED, a later play of the right path plays, and stopping the
        // camera during play raises FAILED a second time.
        player.play(Uri.parse("rtsp://127.0.0.1:" + camera.port() + "/other/102"), "rtsp");
        waitFor(() -> events.contains(FAILED));
        player.play(Uri.parse("rtsp://127.0.0.1:" + camera.port() + "/live/102"), "rtsp");
        playsTo(1000);
        camera.stop();
        waitFor(() -> Collections.frequency(events, FAILED) == 2);
    }

    @Test
    public void missingPlaylistAndSegment() throws Exception {
        // A missing playlist and a missing segment both report SOURCE_NOT_FOUND.
        player.play(Uri.parse(server.url() + "/media/live/999.m3u8"), null);
        waitFor(() -> events.contains("SOURCE_NOT_FOUND Bad Http response"));
        player.play(Uri.parse(server.url() + "/media/live/103/1.ts"), null);
        waitFor(() -> Collections.frequency(events, "SOURCE_NOT_FOUND Bad Http response") == 2);
    }

    @Test
    public void eventsQueuedWhenTheReceiverIsClearedAreDropped() throws Exception {
        assertTrue(player.play(open("/media/clip/102/5003.mp4"), "video/mp4"));
        Thread.sleep(1000);   // start and size are posted to the main thread, which has not run them
        // Clearing the receiver before the main thread runs drops the queued start and size, so
        // idling afterwards records nothing.
        player.setEventReceiver(null);
        idle();
        assertTrue(events.isEmpty());
    }
}
