// Stands in for the service's server: answers the app's calls A..R and
// the media URLs from the data in Store, checks the session cookie, serves HLS/MP4/JPEG/WAV from
// standin.media and runs the RTSP live server. Binds 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.media.Media;
import standin.media.RtspServer;

public class StandInServer {
    private static final int OPEN = 0, API = 1, API_BYTES = 2;   // route kinds: media, JSON call, bytes behind the session

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final RtspServer rtsp;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    interface Handler {
        void handle(Call c) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final int kind;
        final Handler handler;

        Route(String method, String pattern, int kind, Handler handler) {
            this.method = method;
            this.pattern = pattern.substring(1).split("/");
            this.kind = kind;
            this.handler = handler;
        }

        /** Path segments matched against the pattern: "*" takes a segment, "*.ext" one ending in .ext. */
        List<String> match(String[] path) {
            if (path.length != pattern.length) return null;
            List<String> args = new ArrayList<>();
            for (int i = 0; i < path.length; i++) {
                String p = pattern[i], s = path[i];
                if (p.equals("*")) args.add(s);
                else if (p.startsWith("*.") && s.endsWith(p.substring(1)) && s.length() > p.length() - 1)
                    args.add(s.substring(0, s.length() - p.length() + 1));
                else if (!p.equals(s)) return null;
            }
            return args;
        }
    }

    /** One request: the path arguments, the JSON body, the session's user. */
    private class Call {
        final HttpExchange ex;
        List<String> args;
        JSONObject body, user;
        String sid;

        Call(HttpExchange ex) {
            this.ex = ex;
        }

        String arg(int i) {
            return args.get(i);
        }

        long num(int i) {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        void ok(Object data) throws IOException, JSONException {
            json(200, "status_ok", 0, "Success", data);
        }

        void fail(int code, String message) throws IOException, JSONException {
            json(200, "status_error", code, message, null);
        }

        void json(int http, String status, int code, String message, Object data) throws IOException, JSONException {
            JSONObject o = Store.obj("apiStatus", Store.obj("responseStatus", status, "errorCode", code, "message", message));
            if (data != null) o.put("apiData", data);
            send(http, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        void send(int http, String type, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(http, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }

        void notFound(String what) throws IOException {
            send(404, "text/plain", (what + " not found").getBytes(StandardCharsets.UTF_8));
        }

        /** Whether the caller asked for JSON (the app's request classes) rather than the bytes. */
        boolean wantsJson() {
            String h = ex.getRequestHeaders().getFirst("Accept") + " " + ex.getRequestHeaders().getFirst("Content-Type");
            return h.contains("json");
        }
    }

    private StandInServer(int httpPort, int rtspPort) throws IOException, JSONException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IOException("data.json not found beside " + StandInServer.class.getName());
            store = new Store(in);
        }
        routes();
        rtsp = new RtspServer(rtspPort, unitId -> {
            JSONObject u = Store.find(store.units, "unitId", unitId);
            return u != null && u.optBoolean("meta");
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        http.start();
    }

    public static StandInServer start(int httpPort, int rtspPort) throws IOException {
        try {
            return new StandInServer(httpPort, rtspPort);
        } catch (JSONException e) {
            throw new IOException("bad data.json: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        rtsp.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.url());
        System.out.println("rtsp://127.0.0.1:" + s.rtsp.port() + "/live/{unitId}");
        Thread.currentThread().join();
    }

    // ---- dispatch ------------------------------------------------------------------------------

    private void dispatch(HttpExchange ex) throws IOException {
        Call c = new Call(ex);
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            if (path.isEmpty()) path = "/";
            Route route = null;
            for (Route r : routes) {
                if (r.method.equalsIgnoreCase(ex.getRequestMethod()) && (c.args = r.match(path.substring(1).split("/"))) != null) {
                    route = r;
                    break;
                }
            }
            if (route == null) {
                c.json(404, "status_error", 404, "No such call: " + ex.getRequestMethod() + " " + path, null);
                return;
            }
            if (route.kind != OPEN) {
                String userId = null;
                synchronized (store) {
                    for (String sid : sessionIds(ex)) {
                        if (userId == null && (userId = store.sessions.get(sid)) != null) c.sid = sid;
                    }
                }
                if (userId == null) {
                    c.json(route.kind == API_BYTES && !c.wantsJson() ? 401 : 200, "status_error", 4201,
                            "Session expired, please log in again", null);
                    return;
                }
                c.user = Store.find(store.users, "userId", userId);
            }
            String text = read(ex.getRequestBody()).trim();
            try {
                c.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                c.fail(400, "Invalid request body");
                return;
            }
            route.handler.handle(c);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                c.json(500, "status_error", 500, "Server error: " + e, null);
            } catch (Exception ignored) {
                // the response was already under way
            }
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The "sid" cookies among the Cookie headers ("sid=x; Path=/;" as the app echoes Set-Cookie). */
    private static List<String> sessionIds(HttpExchange ex) {
        List<String> sids = new ArrayList<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (int i = 0; headers != null && i < headers.size(); i++) {
            for (String part : headers.get(i).split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) sids.add(kv[1]);
            }
        }
        return sids;
    }

    private void routes() {
        route("POST", "/api/login", OPEN, this::login);
        route("POST", "/api/logout", API, this::logout);
        route("GET", "/api/units/getAllConnectedUnits", API, c -> units(c, false));
        route("POST", "/v5api/punits/getPunits", API, c -> units(c, true));
        route("GET", "/api/units/*/GetAlertRecords/*/*", API, this::alertRecords);
        route("POST", "/v5api/punits/getEvents", API, this::events);
        route("GET", "/api/units/getAlert/*/*", API, this::alert);
        route("GET", "/api/media/getAlertClipVideoUrl/*/*", API, c -> clipUrl(c, "alertClipVideoUrl", "video", "/media/clip/%s/%s.mp4"));
        route("GET", "/api/media/getAlertClipSnapshotUrl/*/*", API, c -> clipUrl(c, "alertClipSnapshotUrl", "video", "/media/snapshot/%s/%s.jpg"));
        route("GET", "/api/media/alertclipaudio/download/*/*", API_BYTES, this::audio);
        route("GET", "/api/media/alertclipvideo/download/*/*", API_BYTES, c -> clip(c, true));
        route("GET", "/api/media/getHlsLiveStreamUrl/*", API, c -> live(c, false));
        route("POST", "/api/units/camera/getVideoStream", API, c -> live(c, true));
        route("POST", "/api/media/getHlsReplayStreamUrls", API, this::replayUrl);
        route("POST", "/v5api/punits/getSensorData", API, this::sensorData);
        route("GET", "/api/units/records/getLocalDownloadHistory", API, this::downloadHistory);
        route("POST", "/api/units/records/getDownloadLink", API, this::downloadLink);
        route("POST", "/v5api/gwAdmin/push/registerDevice", API, c -> push(c, true));
        route("POST", "/v5api/gwAdmin/push/unregisterDevice", API, c -> push(c, false));
        route("GET", "/media/live/*.m3u8", OPEN, this::livePlaylist);
        route("GET", "/media/live/*/*.ts", OPEN, this::liveSegment);
        route("GET", "/media/replay/*/*/*.m3u8", OPEN, this::replayPlaylist);
        route("GET", "/media/replay/*/*/*.ts", OPEN, this::replaySegment);
        route("GET", "/media/clip/*/*.mp4", OPEN, c -> clip(c, false));
        route("GET", "/media/snapshot/*/*.jpg", OPEN, this::snapshot);
        route("GET", "/media/download/*.mp4", OPEN, this::download);
    }

    private void route(String method, String pattern, int kind, Handler h) {
        routes.add(new Route(method, pattern, kind, h));
    }

    // ---- A, B: session -------------------------------------------------------------------------

    private void login(Call c) throws Exception {
        String name = c.body.optString("username"), domain = c.body.optString("domainId");
        JSONObject u = Store.find(store.users, "username", name);
        if (u == null || !u.getString("password").equals(c.body.optString("password"))) {
            c.fail(4001, "Invalid username or password");
            return;
        }
        if (!domain.isEmpty() && !domain.equals(u.optString("domainId"))) {
            c.fail(4002, "Invalid domain for this user");
            return;
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x));
        synchronized (store) {
            store.sessions.put(sid.toString(), u.getString("userId"));
        }
        c.ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        c.ok(store.userJson(u));
    }

    private void logout(Call c) throws Exception {
        synchronized (store) {
            store.sessions.remove(c.sid);
        }
        c.ok(new JSONObject());
    }

    // ---- C, D: units ---------------------------------------------------------------------------

    private void units(Call c, boolean v5) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject u : store.units) {
            if (Store.has(c.user.optJSONArray("units"), u.getString("unitId")))
                a.put(v5 ? store.punitJson(u) : store.unitJson(u));
        }
        c.ok(a);
    }

    // ---- E, F, G: events -----------------------------------------------------------------------

    /** The user's events of a unit ("0" = all the user's units), newest first; null if the unit is not the user's. */
    private List<JSONObject> eventsOf(JSONObject user, String unitId) {
        if (!unitId.equals("0") && store.unitOf(user, unitId) == null) return null;
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject e : store.events) {
            String u = e.optString("unit");
            if (unitId.equals("0") ? Store.has(user.optJSONArray("units"), u) : u.equals(unitId)) l.add(e);
        }
        return l;
    }

    private void alertRecords(Call c) throws Exception {
        List<JSONObject> l = eventsOf(c.user, c.arg(0));
        long start = c.num(1), count = c.num(2);
        if (l == null || start < 0 || count < 0) {
            c.fail(4004, l == null ? "Unit not found" : "Invalid paging");
            return;
        }
        JSONArray a = new JSONArray();
        for (long i = start; i < Math.min(l.size(), start + count); i++) a.put(store.eventJson(l.get((int) i), false, true));
        c.ok(Store.obj("alertObjList", a, "alertObjCount", l.size()));
    }

    private void events(Call c) throws Exception {
        JSONObject b = c.body;
        List<JSONObject> l = eventsOf(c.user, b.optString("unitId", "0"));
        if (l == null) {
            c.fail(4004, "Unit not found");
            return;
        }
        long before = b.has("timeBefore") ? Store.parseRequestTime(b.optString("timeBefore")) : Long.MAX_VALUE;
        long after = b.has("timeAfter") ? Store.parseRequestTime(b.optString("timeAfter")) : Long.MIN_VALUE;
        if (before == -1 || after == -1) {
            c.fail(4005, "Invalid time, expected yyyyMMdd HHmmss");
            return;
        }
        JSONArray types = b.optJSONArray("eventType");
        String eventId = b.optString("eventId");
        int max = b.optInt("eventCount", 0);
        boolean full = "full".equals(b.optString("attrType"));
        JSONArray a = new JSONArray();
        for (JSONObject e : l) {
            long t = store.ago(e);
            if ((eventId.isEmpty() || eventId.equals(e.getString("id"))) && (types == null || Store.has(types, Store.category(e)))
                    && t < before && t > after && (max <= 0 || a.length() < max))
                a.put(store.eventJson(e, true, full));
        }
        c.ok(a);
    }

    /** The user's event by unit and incident id, or null. */
    private JSONObject event(Call c, String unitId, String incidentId) {
        if (store.unitOf(c.user, unitId) == null) return null;
        for (JSONObject e : store.events)
            if (e.optString("unit").equals(unitId) && e.optString("id").equals(incidentId)) return e;
        return null;
    }

    private void alert(Call c) throws Exception {
        JSONObject e = event(c, c.arg(0), c.arg(1));
        if (e == null) {
            c.fail(4006, "Event not found");
            return;
        }
        c.ok(Store.obj("alertObjList", new JSONArray().put(store.eventJson(e, false, true)), "alertObjCount", 1));
    }

    // ---- H, I, J: clip, snapshot, audio --------------------------------------------------------

    private void clipUrl(Call c, String key, String flag, String format) throws Exception {
        JSONObject e = event(c, c.arg(0), c.arg(1));
        if (e == null || !e.optBoolean(flag)) {
            c.fail(4006, e == null ? "Event not found" : "No clip for this event");
            return;
        }
        c.ok(Store.obj(key, String.format(format, c.arg(0), c.arg(1))));
    }

    /** J: JSON with the audio URL for the request class, the WAV itself for the player and downloader. */
    private void audio(Call c) throws Exception {
        JSONObject e = event(c, c.arg(0), c.arg(1));
        boolean json = c.wantsJson();
        if (e == null || !e.optBoolean("audio")) {
            if (json) c.fail(4006, e == null ? "Event not found" : "No audio for this event");
            else c.notFound("Audio");
        } else if (json) {
            c.ok(Store.obj("alertClipVideoUrl", "/api/media/alertclipaudio/download/" + c.arg(0) + "/" + c.arg(1)));
        } else {
            c.send(200, "audio/wav", Media.wav(e.getInt("secs") * 1000));
        }
    }

    /** The alert clip MP4: by the session (download) or by its media path. */
    private void clip(Call c, boolean bySession) throws Exception {
        JSONObject e = null;
        if (bySession) e = event(c, c.arg(0), c.arg(1));
        else for (JSONObject x : store.events)
            if (x.optString("unit").equals(c.arg(0)) && x.optString("id").equals(c.arg(1))) e = x;
        if (e == null || !e.optBoolean("video")) c.notFound("Clip");
        else c.send(200, "video/mp4", Media.mp4(0, e.getInt("secs") * Media.FPS));
    }

    private void snapshot(Call c) throws Exception {
        for (JSONObject e : store.events) {
            if (e.optString("unit").equals(c.arg(0)) && e.optString("id").equals(c.arg(1)) && e.optBoolean("video")) {
                JSONObject u = Store.find(store.units, "unitId", c.arg(0));
                c.send(200, "image/jpeg", Media.jpeg(u.getString("label") + " #" + c.arg(1) + " " + Store.iso(store.ago(e))));
                return;
            }
        }
        c.notFound("Snapshot");
    }

    // ---- K, L, M: live and replay URLs ---------------------------------------------------------

    private void live(Call c, boolean rtspUrl) throws Exception {
        String unitId = rtspUrl ? c.body.optString("unitId") : c.arg(0);
        JSONObject u = store.unitOf(c.user, unitId);
        if (u == null || !u.optBoolean("online")) {
            c.fail(4007, u == null ? "Unit not found" : "Unit is offline");
            return;
        }
        // L: the app builds "rtsp:" + "//127.0.0.1" (from SERVICE_URL) + ":" + url
        c.ok(rtspUrl ? Store.obj("url", rtsp.port() + "/live/" + unitId) : Store.obj("hlsLiveUrl", "/media/live/" + unitId + ".m3u8"));
    }

    private void replayUrl(Call c) throws Exception {
        String unitId = c.body.optString("unitId");
        JSONObject u = store.unitOf(c.user, unitId);
        long start = Store.parseRequestTime(c.body.optString("startTime")), end = Store.parseRequestTime(c.body.optString("endTime"));
        if (u == null || start < 0 || end <= start) {
            c.fail(4008, u == null ? "Unit not found" : "Invalid time range, expected yyyyMMdd HHmmss");
            return;
        }
        start /= 1000;
        end /= 1000;
        c.ok(Store.obj("hlsReplayUrl", "/media/replay/" + unitId + "/" + start + "/" + end + ".m3u8",
                "hlsSegmentCount", store.segmentCount(u, start, end)));
    }

    // ---- HLS media -----------------------------------------------------------------------------

    private static String playlistHead(long sequence) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + Store.SEGMENT_SECS + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n";
    }

    private void livePlaylist(Call c) throws Exception {
        JSONObject u = Store.find(store.units, "unitId", c.arg(0));
        if (u == null || !u.optBoolean("online")) {
            c.notFound("Live stream");
            return;
        }
        long now = (System.currentTimeMillis() - store.t0) / 1000 / Store.SEGMENT_SECS, first = Math.max(0, now - 2);
        StringBuilder p = new StringBuilder(playlistHead(first));
        for (long s = first; s < first + 3; s++)
            p.append("#EXTINF:").append(Store.SEGMENT_SECS).append(".000,\n/media/live/").append(c.arg(0)).append('/').append(s).append(".ts\n");
        c.send(200, "application/vnd.apple.mpegurl", p.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void liveSegment(Call c) throws Exception {
        JSONObject u = Store.find(store.units, "unitId", c.arg(0));
        long seq = c.num(1);
        if (u == null || !u.optBoolean("online") || seq < 0) c.notFound("Segment");
        else segment(c, u, seq);
    }

    private void segment(Call c, JSONObject u, long index) throws IOException {
        int frames = Store.SEGMENT_SECS * Media.FPS;
        c.send(200, "video/mp2t", Media.tsSegment(index * frames, frames, u.optBoolean("meta")));
    }

    private void replayPlaylist(Call c) throws Exception {
        JSONObject u = Store.find(store.units, "unitId", c.arg(0));
        long start = c.num(1), end = c.num(2);
        if (u == null || start < 0 || end <= start) {
            c.notFound("Recording");
            return;
        }
        StringBuilder p = new StringBuilder(playlistHead(0)).append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = 0; i < (end - start) / Store.SEGMENT_SECS; i++) {
            if (store.recorded(u, start + i * Store.SEGMENT_SECS))
                p.append("#EXTINF:").append(Store.SEGMENT_SECS).append(".000,\n/media/replay/").append(c.arg(0)).append('/')
                        .append(start).append('/').append(i).append(".ts\n");
        }
        p.append("#EXT-X-ENDLIST\n");
        c.send(200, "application/vnd.apple.mpegurl", p.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void replaySegment(Call c) throws Exception {
        JSONObject u = Store.find(store.units, "unitId", c.arg(0));
        long start = c.num(1), i = c.num(2);
        if (u == null || start < 0 || i < 0 || !store.recorded(u, start + i * Store.SEGMENT_SECS)) c.notFound("Segment");
        else segment(c, u, i);
    }

    // ---- N: sensor data ------------------------------------------------------------------------

    private void sensorData(Call c) throws Exception {
        String unitId = c.body.optString("unitId"), type = c.body.optString("sensorType");
        if (store.unitOf(c.user, unitId) == null) {
            c.fail(4004, "Unit not found");
            return;
        }
        int max = c.body.optInt("dataCount", 30);
        JSONArray a = new JSONArray();
        for (JSONObject s : store.sensors) {
            if (s.getString("unit").equals(unitId) && (type.isEmpty() || type.equals(s.getString("name"))) && a.length() < max)
                a.put(store.sensorJson(s, c.user.optString("domainId")));
        }
        c.ok(a);
    }

    // ---- O, P: download records ----------------------------------------------------------------

    private JSONArray downloadRecords(Call c) throws JSONException {
        JSONArray a = new JSONArray();
        synchronized (store) {
            for (JSONObject d : store.downloads)
                if (Store.has(c.user.optJSONArray("units"), d.getString("unit"))) a.put(store.downloadJson(d, url()));
        }
        return a;
    }

    private void downloadHistory(Call c) throws Exception {
        c.ok(downloadRecords(c));
    }

    private void downloadLink(Call c) throws Exception {
        String unitId = c.body.optString("unitId");
        JSONObject u = store.unitOf(c.user, unitId);
        long start = Store.parseRequestTime(c.body.optString("startTime")), end = Store.parseRequestTime(c.body.optString("endTime"));
        if (u == null || !Store.hasHistory(u)) {
            c.fail(4009, u == null ? "Unit not found" : "Unit does not record video");
            return;
        }
        if (start < 0 || end <= start) {
            c.fail(4008, "Invalid time range, expected yyyyMMdd HHmmss");
            return;
        }
        synchronized (store) {
            int id = 0;
            for (JSONObject d : store.downloads) id = Math.max(id, d.getInt("id"));
            store.downloads.add(0, Store.obj("id", id + 1, "unit", unitId, "start", start, "end", end,
                    "made", System.currentTimeMillis(), "description", c.body.optString("description")));
        }
        c.ok(downloadRecords(c));
    }

    private void download(Call c) throws Exception {
        JSONObject d;
        synchronized (store) {
            d = Store.find(store.downloads, "id", c.arg(0));
        }
        if (d == null) c.notFound("Download");
        else c.send(200, "video/mp4", Media.mp4(0, (int) (Store.durationMillis(d) * Media.FPS / 1000)));
    }

    // ---- Q, R: push devices --------------------------------------------------------------------

    private void push(Call c, boolean register) throws Exception {
        String token = c.body.optString("deviceToken");
        if (token.isEmpty()) {
            c.fail(4010, "deviceToken missing");
            return;
        }
        boolean known;
        synchronized (store) {
            known = store.devices.containsKey(token);
            if (register) {
                store.devices.put(token, Store.obj("userId", c.user.getString("userId"), "deviceUUID", c.body.optString("deviceUUID"),
                        "gwURL", c.body.optString("gwURL"), "tokenType", c.body.optString("tokenType"),
                        "deviceInfo", c.body.optString("deviceInfo")));
            } else {
                store.devices.remove(token);
            }
        }
        if (register) c.ok(Store.obj("deviceExists", known));
        else c.json(200, "status_ok", 0, known ? "Device unregistered" : "Device was not registered", new JSONObject());
    }
}
