// Stands in for the service's server: the data it holds and changes
// (users, units, events, sensor readings, download records, sessions, push devices), loaded from
// data.json, and the JSON shapes the app parses.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
    static final int SEGMENT_SECS = 2;

    final long t0 = System.currentTimeMillis();
    final List<JSONObject> users, units, events, sensors, downloads;
    final Map<String, String> sessions = new HashMap<>();       // sid -> userId
    final Map<String, JSONObject> devices = new HashMap<>();    // push token -> registration

    Store(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        JSONObject d = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        users = list(d, "users");
        units = list(d, "units");
        events = list(d, "events");
        sensors = list(d, "sensors");
        downloads = list(d, "downloads");
        // newest first, as the lists are answered
        events.sort((x, y) -> x.optInt("ago") - y.optInt("ago"));
        sensors.sort((x, y) -> x.optInt("ago") - y.optInt("ago"));
        downloads.sort((x, y) -> x.optInt("ago") - y.optInt("ago"));
    }

    private static List<JSONObject> list(JSONObject d, String key) throws JSONException {
        JSONArray a = d.getJSONArray(key);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    // ---- lookups -------------------------------------------------------------------------------

    static JSONObject find(List<JSONObject> l, String key, String value) {
        for (JSONObject o : l) if (o.optString(key).equals(value)) return o;
        return null;
    }

    /** The unit if it exists and the user may see it. */
    JSONObject unitOf(JSONObject user, String unitId) {
        return has(user.optJSONArray("units"), unitId) ? find(units, "unitId", unitId) : null;
    }

    static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    // ---- times ---------------------------------------------------------------------------------

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /** A request time "yyyyMMdd HHmmss" in GMT, in millis; -1 when it does not parse. */
    static long parseRequestTime(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        f.setLenient(false);
        try {
            return f.parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    long ago(JSONObject o) {
        return t0 - o.optLong("ago") * 60000L;
    }

    // ---- recorded history ----------------------------------------------------------------------

    /** Whether the 2 s segment starting at epoch second s lies in the unit's recorded history. */
    boolean recorded(JSONObject unit, long s) {
        long now = System.currentTimeMillis() / 1000, hours = unit.optLong("history");
        return unit.optBoolean("online") && hours > 0 && s >= now - hours * 3600 && s + SEGMENT_SECS <= now;
    }

    int segmentCount(JSONObject unit, long start, long end) {
        int n = 0;
        for (long i = 0; i < (end - start) / SEGMENT_SECS; i++) if (recorded(unit, start + i * SEGMENT_SECS)) n++;
        return n;
    }

    // ---- JSON shapes ---------------------------------------------------------------------------

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject user = obj("userId", u.getString("userId"), "companyName", u.optString("companyName"),
                "roles", u.getJSONArray("roles"), "adminPerms", u.optJSONObject("adminPerms"));
        if (u.has("domainId")) user.put("domainId", u.getString("domainId"));
        return obj("loginState", true, "pushSupport", u.optBoolean("pushSupport"), "user", user);
    }

    static boolean hasHistory(JSONObject unit) {
        return unit.optInt("history") > 0;
    }

    /** The /api/units/getAllConnectedUnits form. */
    JSONObject unitJson(JSONObject u) throws JSONException {
        return obj("unitId", u.getString("unitId"), "label", u.getString("label"), "lat", u.getString("lat"),
                "lng", u.getString("lng"), "timeZone", u.getString("tz"), "owner", u.optString("owner"),
                "created", u.optString("created"), "updated", u.optString("updated"),
                "status", u.optBoolean("online") ? 1 : 0,
                "attrInfo", obj("collectVideo", hasHistory(u), "displayLabel", u.getString("label")),
                "unitLicense", obj("unitFeatures", u.getJSONArray("features")));
    }

    /** The /v5api/punits/getPunits form. */
    JSONObject punitJson(JSONObject u) throws JSONException {
        return obj("unitId", u.getString("unitId"), "unitLabel", u.getString("label"),
                "unitGps", obj("lat", u.getString("lat"), "lng", u.getString("lng")),
                "timeZone", obj("offset", u.getString("tz")), "unitStatus", u.optBoolean("online") ? 1 : 0,
                "ownerId", u.optString("owner"), "created", u.optString("created"), "updated", u.optString("updated"),
                "unitInfo", obj("videoHistory", hasHistory(u)),
                "unitLicense", obj("unitFeatures", u.getJSONArray("features")));
    }

    /** Event category as the getEvents filter names it. */
    static String category(JSONObject e) {
        int t = e.optInt("type");
        return t == 31 ? "gsl" : t == 32 ? "fusion" : "va";
    }

    /** An event in the legacy alert form (v5 = false) or the getEvents form (v5 = true). */
    JSONObject eventJson(JSONObject e, boolean v5, boolean full) throws JSONException {
        String unitId = e.getString("unit"), id = e.getString("id");
        JSONObject unit = find(units, "unitId", unitId);
        long start = ago(e), end = start + e.optLong("secs") * 1000;
        boolean video = e.optBoolean("video"), audio = e.optBoolean("audio");
        int type = e.getInt("type");
        JSONObject o = obj("unitId", unitId, "incidentId", id,
                "ruleId", e.getJSONArray("rule").getString(0), "ruleLabel", e.getJSONArray("rule").getString(1),
                "zoneId", e.getJSONArray("zone").getString(0), "zoneLabel", e.getJSONArray("zone").getString(1),
                "object", e.optString("object"), "activity", e.optString("activity"), "messageSentStatus", "sent",
                "startTime", iso(start), "created", iso(end));
        if (v5) {
            o.put("unitLabel", unit.getString("label")).put("eventType", type).put("videoClipStatus", video ? 1 : 0);
        } else {
            o.put("id", id).put("incidentType", type).put("updated", iso(end)).put("confidence", e.getDouble("conf"))
                    .put("clipStatus", video ? 1 : 0);
        }
        if (!full) return o;
        o.put("alertClips", obj("audioClipStatus", audio ? 1 : 0, "videoClipStatus", video ? 1 : 0,
                "videoClipPath", video ? "/media/clip/" + unitId + "/" + id + ".mp4" : "",
                "snapshotPath", video ? "/media/snapshot/" + unitId + "/" + id + ".jpg" : "",
                "audioClipUrl", "", "audioClipPath", audio ? "clips/" + unitId + "-" + id + ".wav" : ""));
        JSONObject data = obj("id", e.getInt("id"), "unitId", Integer.parseInt(unitId), "incidentId", e.getInt("id"),
                "incidentType", type, "ruleId", Integer.parseInt(e.getJSONArray("rule").getString(0)),
                "priority", type == 31 || type == 32 ? "high" : "medium", "aborted", "false", "falseAlarm", "false",
                "device", type == 31 || type == 32 ? "gsl-array" : "camera-0", "startTime", iso(start), "endTime", iso(end),
                "detectionId", "det-" + id, "confidence", e.getDouble("conf"), "eType", category(e),
                "unitInfo", obj("unitLabel", unit.getString("label"), "timeZone", obj("offset", unit.getString("tz"))));
        if (type == 31) {
            data.put("audioData", obj("confidence", e.getDouble("conf"), "direction", e.getDouble("dir"),
                    "telemetry", obj("nodeId", e.getString("node"), "lat", e.getDouble("lat"), "lon", e.getDouble("lon"))));
        } else if (type == 32) {
            data.put("nodeId", e.getString("node")).put("lat", e.getDouble("lat")).put("lon", e.getDouble("lon"))
                    .put("uncertainty", e.getDouble("unc"));
        }
        return o.put("alertData", data);
    }

    JSONObject sensorJson(JSONObject s, String domainId) throws JSONException {
        JSONArray v = s.getJSONArray("volt"), c = s.getJSONArray("current"), sh = s.getJSONArray("shock"),
                gps = s.getJSONArray("gps");
        String time = iso(ago(s));
        JSONObject d = obj("shock_x", sh.getDouble(0), "shock_y", sh.getDouble(1), "shock_z", sh.getDouble(2),
                "gps_lat", gps.getDouble(0), "gps_long", gps.getDouble(1), "gps_noFix", s.optInt("noFix"),
                "gps_time", time, "temp_c", s.getInt("temp"));
        for (int i = 0; i < 4; i++) d.put("current_" + i, c.getString(i)).put("volt_" + i, v.getString(i));
        return obj("domainId", domainId, "unitId", s.getString("unit"), "sensorName", s.getString("name"),
                "sensorTime", time, "sensorDataJson", d);
    }

    /** A download record; data records are timed by "ago"/"secs", generated ones carry "start"/"end"/"made". */
    JSONObject downloadJson(JSONObject d, String baseUrl) throws JSONException {
        long start = d.has("start") ? d.getLong("start") : ago(d), end = d.has("end") ? d.getLong("end") : start + d.getLong("secs") * 1000;
        long made = d.has("made") ? d.getLong("made") : end;
        String path = "/media/download/" + d.getString("id") + ".mp4";
        return obj("id", d.getString("id"), "unitId", d.getString("unit"), "videoType", 1,
                "downloadFilePath", baseUrl + path, "downloadTime", iso(made), "downloadAttempts", "1",
                "downloadSuccessFlag", "1", "clipUrl", path, "description", d.optString("description"),
                "attrInfo", obj("format", "mp4", "durationSec", (end - start) / 1000),
                "updated", iso(made), "clipStartTime", iso(start), "clipEndTime", iso(end), "created", iso(made));
    }

    static long durationMillis(JSONObject d) {
        return d.has("start") ? d.optLong("end") - d.optLong("start") : d.optLong("secs") * 1000;
    }
}
