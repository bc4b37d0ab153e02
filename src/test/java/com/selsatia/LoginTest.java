/*
 * Robolectric tests that drive the login screen against a test server. They cover logging in,
 * restarting with a stored session, the saved-host picker, logout, an expired session, parsing of
 * the response envelope, password storage and an upgrade from a version 5 database. Most tests
 * chain the same helpers: login submits the form and takes the next started screen, logout walks
 * the menu and confirm dialog, pick chooses an entry in the latest list dialog, and call sends a
 * raw request with a chosen cookie to see whether the server still knows a session. Several tests
 * read or reset shared static state in Config alongside preferences and the database.
 */
package com.selsatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;


import com.dornelor.server.BaseRequest;
import com.dornelor.server.Config;
import com.selsatia.login.LoginActivity;
import com.selsatia.model.ExistsServerUser;
import com.selsatia.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /**
     * Builds a new handler on every call with the arguments shown, so tests that run several
     * operations keep one in a local variable.
     */
    private DbHandler db() {
        return new DbHandler(app(), null, null, 1);
    }

    private String text(Activity a, int id) {
        // Casts without checking, so the id must name an EditText in that screen's layout.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Submits the login form and opens the screen it asks for. */
    private Activity login(Activity form, String user, String password, String domain, String url) throws Exception {
        submitLogin(form, user, password, domain, url);
        // peekNextStartedActivity only looks at the queued start, so next() can still take the
        // same intent afterwards.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    /** What the server answers a call made with this Cookie header. */
    private static JSONObject call(String method, String path, String cookie) throws Exception {
        // Uses HttpURLConnection directly rather than the app's request classes, so the answer
        // shows the server's own view of the cookie.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", cookie);
        // getInputStream throws for an HTTP error status, so only a success-status body can be
        // read here; the "\A" delimiter makes next() return the whole body as one token.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    private static int errorCode(JSONObject answer) {
        // optInt falls back to 0 when errorCode is absent, so a missing code reads the same as
        // success; apiStatus itself must be present.
        return answer.optJSONObject("apiStatus").optInt("errorCode");
    }

    /** Taps More, then Logout, then Yes, and opens the screen the app asks for. */
    private Activity logout(Activity list) throws Exception {
        list.findViewById(R.id.more_tv).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        // Matches by title, not by id; if two items carried that title the later one would be
        // used.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if ("Logout".equals(popup.getMenu().getItem(i).getTitle().toString())) item = popup.getMenu().getItem(i);
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog must mention push before Yes is tapped, tying logout to unregistering
        // the device.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("push"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    // J2: both kinds of user log in; a wrong password shows the server's message; the account is saved.
    @Test
    public void logInBothKindsOfUserAndSaveAccount() throws Exception {
        String url = server.url();
        Activity list = login(launch(), "viewer", "viewer123", "", url);
        assertTrue(list instanceof ContentListActivity);
        // The viewer's list shows only the unit served under /api, which shows which API family
        // the login chose.
        waitFor(() -> texts(list).contains("Substation"));          // /api units, sent with the session cookie
        assertFalse(texts(list).contains("Warehouse"));
        // A login with an empty domain leaves the API version empty, while the domain login below
        // stores "v5api".
        assertEquals("", User.getServerAPIVersion(app()));

        Activity form = launch();                                    // no domain: no stored session
        assertTrue(form instanceof LoginActivity);
        assertEquals("viewer", text(form, R.id.email_et));
        assertEquals("viewer123", text(form, R.id.password_et));
        // The admin name with a wrong password must come back with the server's text shown on the
        // form, and no screen opens.
        submitLogin(form, "admin", "wrong", "nw01", url);
        waitFor(() -> texts(form).contains("Invalid username or password"));

        // Advances the main looper three seconds so work queued by the failed attempt runs before
        // the next submit.
        idleFor(3);
        Activity admin = login(form, "admin", "admin123", "nw01", url);
        waitFor(() -> texts(admin).contains("Warehouse"));          // /v5api units
        assertEquals("v5api", User.getServerAPIVersion(app()));
        // The session cookie is kept both in the static Config field and in the stored user, and
        // both must hold the same "sid=" value.
        assertTrue(Config.COOKIES.startsWith("sid="));
        assertEquals(Config.COOKIES, User.getCookie(app()));
        assertEquals(url, User.getServerUrl(app()));
        assertTrue(new User(app()).isAdmin());
        selsaTiaPreferences prefs = new selsaTiaPreferences(app());
        assertEquals(url, prefs.getserverAddress());
        assertTrue(prefs.gethttpUrlList().contains(url));
        // Looks the account up by host and domain together, since one host can carry several
        // accounts.
        ExistsServerUser saved = db().CheckIfUrlDomainComboExists(url, "nw01");
        assertEquals("admin", saved.getmUser());
        assertNotEquals("admin123", saved.getmPassword());         // kept in the code's own form
        // Both rows share the same host and differ only by domain; the host-only lookup returns
        // the viewer's row with its password already decoded.
        ExistsServerUser first = db().CheckIsDataAlreadyInDBorNot(url);   // the viewer's row, read back by the code
        assertEquals("viewer", first.getmUser());
        assertEquals("viewer123", first.getmPassword());
    }

    // The form's own checks run in order, before any call.
    @Test
    public void loginFieldChecks() throws Exception {
        Activity form = launch();
        // Each row holds user, password, host and the expected message; the domain is always
        // empty. The first row has a well-formed host, so only the empty password can cause its
        // message.
        String[][] cases = {
                {"admin", "", "http://127.0.0.1:1", "Please enter Password"},
                {"admin", "x", "", "Please enter host url"},
                {"admin", "x", "127.0.0.1 no url", "Please enter valid host url"},
        };
        for (String[] c : cases) {
            submitLogin(form, c[0], c[1], "", c[2]);
            idle();
            assertTrue(c[3], texts(form).contains(c[3]));
            // Lets three seconds pass so the previous case's work has run before the next submit.
            idleFor(3);
        }
        // No case may start a screen, so every check stops the form before any login request.
        assertTrue(shadowOf(app()).peekNextStartedActivity() == null);
    }

    // J1: with a stored session the next start goes straight to the unit list.
    @Test
    public void storedSessionOpensUnitList() throws Exception {
        loginAs("admin", "admin123", "nw01");
        // Clearing the static fields mimics a new process, so only what was stored on disk can
        // restore the session.
        Config.COOKIES = "";                                         // a new process
        Config.setCookieHeader = new ArrayList<>();
        Config.SERVICE_URL = null;
        Activity start = launch();
        // The start screen finishes itself at once and hands over to the list, without showing the
        // form.
        assertTrue(start.isFinishing());
        Activity list = next();
        assertTrue(list instanceof ContentListActivity);
        waitFor(() -> texts(list).contains("Warehouse"));
    }

    // J3: the saved-host drop-down fills the form; the domain picker follows the chosen host.
    @Test
    public void savedHostsFillTheForm() throws Exception {
        // The same server under a second host name, so the app saves it as a separate host.
        String url1 = server.url(), url2 = url1.replace("127.0.0.1", "localhost");
        // Logging out first leaves the admin account saved for url1 before the viewer logs in on
        // url2.
        Activity form = logout(loginAs("admin", "admin123", "nw01"));
        login(form, "viewer", "viewer123", "", url2);
        Activity f = launch();
        // The form opens with the host used most recently, url2.
        assertEquals(url2, text(f, R.id.http_url));
        // The viewer's account on url2 has no domain, so the domain picker stays hidden.
        assertEquals(View.GONE, f.findViewById(R.id.domain_drop_down).getVisibility());

        f.findViewById(R.id.drop_down_iv).performClick();
        pick(url1);
        assertEquals("admin", text(f, R.id.email_et));
        assertEquals("nw01", text(f, R.id.domain_et));
        View domains = f.findViewById(R.id.domain_drop_down);
        assertEquals(View.VISIBLE, domains.getVisibility());
        ((EditText) f.findViewById(R.id.domain_et)).setText("");
        domains.performClick();
        pick("nw01");
        assertEquals("nw01", text(f, R.id.domain_et));
        assertEquals("admin", text(f, R.id.email_et));

        f.findViewById(R.id.drop_down_iv).performClick();
        pick(url2);
        // Switching back to url2 refills the viewer's credentials, empties the domain and hides
        // the picker again.
        assertEquals("viewer", text(f, R.id.email_et));
        assertEquals("viewer123", text(f, R.id.password_et));
        assertEquals("", text(f, R.id.domain_et));
        assertEquals(View.GONE, domains.getVisibility());
    }

    private void pick(String entry) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lv = dialog.findViewById(R.id.custom_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Compares with equals against the adapter item, so entries must be offered as strings
            // equal to the argument.
            if (entry.equals(lv.getAdapter().getItem(i))) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        // Fails the test when the entry is not in the list rather than clicking nothing.
        throw new AssertionError(entry + " not offered");
    }

    // J14: log out from the more menu: push unregistered, session ended on the server and here.
    @Test
    public void logOutFromMoreMenu() throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        waitFor(() -> texts(list).contains("Warehouse"));
        // Kept so the server can be asked afterwards whether this exact session still exists.
        String cookie = Config.COOKIES;
        Activity form = logout(list);
        assertTrue(form instanceof LoginActivity);
        assertEquals(app().getString(R.string.DEVICE_UNREGISTERED_SUCCESS), ShadowToast.getTextOfLatestToast());
        assertTrue(User.isEmpty(app()));
        assertEquals("", Config.COOKIES);
        // The old cookie now gets 4201 from the server, so logout ended the session there too.
        assertEquals(4201, errorCode(call("GET", "/api/units/getAllConnectedUnits", cookie)));
        assertTrue(list.isFinishing());
        // The saved row stays for the host, but its password is emptied.
        assertEquals("", db().CheckIsDataAlreadyInDBorNot(server.url()).getmPassword());
    }

    // J17: a later answer with errorCode 4201 returns the app to login.
    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        waitFor(() -> texts(list).contains("Warehouse"));
        // Ends the session behind the app's back through a raw call, so the next app request gets
        // an expired-session answer.
        assertEquals(0, errorCode(call("POST", "/api/logout", Config.COOKIES)));   // the server forgets the session
        // Pull to refresh sends a request; its 4201 answer must close the list and open login.
        pull(list.findViewById(R.id.pull_to_refresh_srl));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(list.isFinishing());
        Activity form = next();
        assertTrue(form instanceof LoginActivity);
        // The login screen must stay open, not finish straight away.
        assertFalse(form.isFinishing());
    }

    // BaseRequest.parse: the envelope, success in any case, and the 4201 answers.
    @Test
    public void parseReadsTheEnvelope() throws Exception {
        // An anonymous subclass with stubbed hooks, so only the base class's envelope handling is
        // tested.
        BaseRequest r = new BaseRequest() {
            protected boolean parse(String json) { return false; }
            public void setActivityStatus(boolean live) { }
        };
        assertFalse(r.parse("/api/x", "not json", app()));
        assertFalse(r.parse("/api/x", null, app()));
        assertTrue(r.parse("/api/x", "{\"apiStatus\":{\"responseStatus\":\"STATUS_OK\",\"errorCode\":0,\"message\":\"m\"},\"apiData\":[1]}", app()));
        assertTrue(r.isSuccess());
        assertEquals(1, r.getmApiDataArray().length());
        // A readable envelope returns true even when it reports an error; success is read
        // separately through isSuccess.
        assertTrue(r.parse("/api/x", "{\"apiStatus\":{\"responseStatus\":\"status_error\",\"errorCode\":4201,\"message\":\"gone\"}}", app()));
        assertFalse(r.isSuccess());
        assertEquals(4201, r.mErrorCode);
        assertEquals("gone", r.getMessage());
        List<Intent> before = shadowOf(app()).getBroadcastIntents();
        int n = before.size();
        // A "4201" status on a non-login path keeps the earlier message "gone" and sends exactly
        // one broadcast, counted against n.
        r.parse("/api/x", "{\"apiStatus\":{\"responseStatus\":\"4201\",\"errorCode\":1,\"message\":\"new\"}}", app());
        assertEquals("gone", r.getMessage());
        assertEquals(n + 1, shadowOf(app()).getBroadcastIntents().size());
        // The same answer on the login path sends no broadcast and does take the new message.
        r.parse("/api/login", "{\"apiStatus\":{\"responseStatus\":\"4201\",\"errorCode\":1,\"message\":\"new\"}}", app());
        assertEquals("new", r.getMessage());
        assertEquals(n + 1, shadowOf(app()).getBroadcastIntents().size());
    }

    /** The log screen of that kind (1 requests, else exceptions), as its intent opens it. */
    private List<String> logScreen(int type) throws Exception {
        // The type travels as the "TYPELOG" extra on the screen's own intent.
        return texts(start(com.selsatia.Utility.ShowLogActivityActivity.getIntent(app()).putExtra("TYPELOG", type)));
    }

    // J2, J3: the saved password is stored encrypted under this install's key, each save anew, and
    // fills the form again, also from the saved-host picker; the log tables exist on a fresh install.
    @Test
    public void savedPasswordIsEncryptedAndLogsInAgain() throws Exception {
        String url = server.url();
        login(launch(), "viewer", "viewer123", "", url);
        Activity form = launch();
        assertEquals("viewer123", text(form, R.id.password_et));
        // Takes the first saved account, the only one this test creates.
        String stored = db().getAllUserAccount().get(0).getPassword();
        form.findViewById(R.id.drop_down_iv).performClick();
        pick(url);
        assertEquals("viewer123", text(form, R.id.password_et));
        assertTrue(login(form, "viewer", "viewer123", "", url) instanceof ContentListActivity);
        String again = db().getAllUserAccount().get(0).getPassword();
        assertFalse(stored.contains("viewer123"));
        // A second save of the same password yields different stored text, so each save encrypts
        // anew.
        assertNotEquals(stored, again);
        app().getSharedPreferences("v5SystemsPreferences", 0).edit().clear().commit();   // another install
        // Once this install's key is gone, dec returns its input unchanged instead of the
        // password.
        assertEquals(again, new PasswordCipher().dec(again));

        DbHandler db = db();
        db.addREquest("{\"a\":1}", "{\"ok\":true}");
        db.addException("boom");
        assertTrue(logScreen(1).containsAll(Arrays.asList("{\"a\":1}", "{\"ok\":true}")));
        assertTrue(logScreen(2).contains("boom"));
        // Deleting type 1 clears the request log, which the screen then no longer shows.
        assertTrue(db().deleteLogs(1));
        assertFalse(logScreen(1).contains("{\"a\":1}"));
    }

    // A version 5 database: its passwords, in the older cipher form or plain, still log in and are
    // stored encrypted anew; the log tables are created.
    @Test
    public void versionFiveDatabaseKeepsItsAccountsAndGetsTheLogTables() throws Exception {
        String url = server.url(), url2 = url.replace("127.0.0.1", "localhost");
        // Produces the older cipher form of the viewer's password, Base64 with default flags, as a
        // version 5 install would hold it.
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_16BYTE_KEY!".getBytes(), "AES"));
        String old = new String(Base64.encode(ecb.doFinal("viewer123".getBytes("UTF-8")), 0));
        SQLiteDatabase v5 = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("V5System.db"), null);
        // The version 5 schema, where host and domain together are unique.
        v5.execSQL("CREATE TABLE USER_ACCOUNTS(_id INTEGER PRIMARY KEY AUTOINCREMENT,ServerURL TEXT NOT NULL ,USER_NAME TEXT,PASSWORD TEXT,DOMAINID TEXT , UNIQUE(ServerURL,DOMAINID))");
        v5.execSQL("INSERT INTO USER_ACCOUNTS(ServerURL,USER_NAME,PASSWORD,DOMAINID) VALUES(?,?,?,?)", new Object[]{url, "viewer", old, ""});
        v5.execSQL("INSERT INTO USER_ACCOUNTS(ServerURL,USER_NAME,PASSWORD,DOMAINID) VALUES(?,?,?,?)", new Object[]{url2, "admin", "admin123", "nw01"});
        v5.setVersion(5);
        v5.close();
        selsaTiaPreferences prefs = new selsaTiaPreferences(app());
        // Preferences point at url, so launch fills the form from the viewer's row.
        prefs.setserverAddress(url);
        prefs.sethttpUrlList(new java.util.HashSet<>(Arrays.asList(url, url2)));

        Activity form = launch();
        // The older cipher form is read back as the plain password after the upgrade.
        assertEquals("viewer123", text(form, R.id.password_et));
        for (com.selsatia.model.UserAccount account : db().getAllUserAccount()) {
            // Neither row may still hold its old stored text; both were re-encrypted at launch.
            assertFalse(Arrays.asList(old, "admin123").contains(account.getPassword()));
        }
        form.findViewById(R.id.drop_down_iv).performClick();
        pick(url2);
        // A row that held plain text also fills the form with its password.
        assertEquals("admin123", text(form, R.id.password_et));
        assertTrue(login(form, "admin", "admin123", "nw01", url2) instanceof ContentListActivity);
        db().addException("boom");
        assertTrue(logScreen(2).contains("boom"));
    }

    // J14: log out starts login in a new, cleared task, so no screen outside the app's own list
    // stays behind it.
    @Test
    public void logOutStartsLoginInAClearedTask() throws Exception {
        Activity form = logout(loginAs("admin", "admin123", "nw01"));
        int both = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks out other flags, so only the presence of both new-task and clear-task is checked.
        assertEquals(both, form.getIntent().getFlags() & both);
    }

    /**
     * Moves the main looper's clock forward, running every task due within that time.
     */
    private void idleFor(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
