/*
 * Walks a user through the saved-accounts screen and the host selection list, checking the rows
 * shown and what DbHandler keeps: adding accounts, refused actions on the logged-in one, deleting,
 * editing and logging into a picked account. Most steps consume the next started activity with
 * next() or nextScreen(), so the order of taps and those calls must line up, or a step reads
 * another screen's start. The last test builds SelectionsettingAdapter directly to check how a
 * recycled row is bound.
 */
package com.selsatia;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.selsatia.adapter.SelectionsettingAdapter;
import com.selsatia.login.LoginActivity;
import com.selsatia.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedServersTest extends Steps {
    /**
     * A host the tests add as an account and expect to fail to log into.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    /**
     * Opens the add form from whichever screen is given and submits it. The form is expected to
     * finish at once even when the login cannot work, which is why an account with a wrong
     * password still ends up in the list.
     */
    private void addAccount(Activity from, String url, String user, String password, String domain) throws Exception {
        click(from, R.id.right_tv);
        Activity add = next();
        type(add, R.id.http_url, url);
        type(add, R.id.email_et, user);
        type(add, R.id.password_et, password);
        type(add, R.id.domain_et, domain);
        click(add, R.id.Login_button);
        assertTrue(add.isFinishing());
    }

    /**
     * waitFor polls until a start is queued, then getNextStartedActivity removes it, so a second
     * call waits for a fresh start. Only the target class is returned; the activity itself is
     * never created.
     */
    private Class<?> nextScreen() throws Exception {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Logs in with an empty domain, so this account's row reads "viewer", while accounts with a
     * domain read as user@domain, e.g. "admin@nw01".
     */
    private Activity savedAccounts() throws Exception {
        Activity settings = openMenu(loginAs("viewer", "viewer123", ""), "Settings");
        click(settings, R.id.server_address_rl);
        return next();
    }

    @Test
    public void savedAccountsAreListedAddedEditedDeletedAndLoggedInto() throws Exception {
        Activity saved = savedAccounts();
        ListView list = saved.findViewById(R.id.savedUrlList);
        // Each row contributes its name and then its URL, so one account gives two entries.
        assertEquals(Arrays.asList("viewer", server.url()), texts(list));
        tapRow(list, "viewer", true);
        assertEquals("Can not delete logged in account", ShadowToast.getTextOfLatestToast());
        row(list, "viewer").findViewById(R.id.edit_server_iv).performClick();
        assertEquals("Already Logged In", ShadowToast.getTextOfLatestToast());

        // Two accounts on the same server: one with a wrong password, one for a user and domain
        // the server does not know.
        addAccount(saved, server.url(), "admin", "wrong", "nw01");
        addAccount(saved, server.url(), "ghost", "x", "zz");
        returnTo(saved);
        assertEquals(Arrays.asList("viewer", server.url(), "admin@nw01", server.url(), "ghost@zz", server.url()), texts(list));
        // A long-press asks for deletion, and confirm() accepts it; two rows remain.
        tapRow(list, "ghost@zz", true);
        confirm();
        assertEquals(2, list.getChildCount());

        // The wrong password fails and returns to login.
        tapRow(list, "admin@nw01", false);
        confirm();
        assertEquals(LoginActivity.class, nextScreen());

        // Logging in replaced the flow, so a fresh saved-accounts screen and list are looked up;
        // the old references no longer show the current rows.
        saved = savedAccounts();
        list = saved.findViewById(R.id.savedUrlList);
        row(list, "admin@nw01").findViewById(R.id.edit_server_iv).performClick();
        Activity edit = next();
        // The edit form is filled from the stored account, wrong password included.
        assertEquals(Arrays.asList(server.url(), "admin", "wrong", "nw01"), Arrays.asList(text(edit, R.id.http_url),
                text(edit, R.id.email_et), text(edit, R.id.password_et), text(edit, R.id.domain_et)));
        type(edit, R.id.password_et, "admin123");
        click(edit, R.id.Login_button);
        returnTo(saved);
        // Still two rows, so submitting the edit changed the existing account rather than adding
        // another.
        assertEquals(2, list.getChildCount());
        tapRow(list, "admin@nw01", false);
        confirm();
        assertEquals(ContentListActivity.class, nextScreen());
        assertEquals("nw01", new User(app()).getDomainId());
        // The account stored for this URL and domain now belongs to admin.
        assertEquals("admin", new DbHandler(app(), null, null, 1).CheckIfUrlDomainComboExists(server.url(), "nw01").getmUser());
    }

    @Test
    public void hostListSwipesEditsDeletesAndLogsInWithThePickedHost() throws Exception {
        loginAs("admin", "admin123", "nw01");
        Activity hosts = start(SelectionActivity.getIntent(app()));
        addAccount(hosts, DEAD, "x", "y", "");
        returnTo(hosts);
        ListView list = hosts.findViewById(R.id.league_lv);
        // One row for the server of the current session and one for the added dead host.
        View current = row(list, server.url()), dead = row(list, DEAD);
        swipeLeft(current);
        swipeLeft(dead);
        assertFalse(current.findViewById(R.id.player_btn_remove).isShown());
        // Only the host that is not in use shows its remove button after a swipe.
        assertTrue(dead.findViewById(R.id.player_btn_remove).isShown());

        dead.findViewById(R.id.edit_iv).performClick();
        Activity edit = next();
        assertEquals(Arrays.asList(DEAD, "x"), Arrays.asList(text(edit, R.id.http_url), text(edit, R.id.email_et)));

        dead.findViewById(R.id.player_btn_remove).performClick();
        // Moves the main looper clock on 600 ms so that work the removal posted with a delay runs
        // before idle() drains the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idle();
        assertEquals(Arrays.asList(server.url()), texts(list));
        // The database loses the host too, not just the list.
        assertEquals(Arrays.asList(server.url()), new DbHandler(app(), null, null, 1).getAllServerUrl());

        // A host that does not answer returns to login; the next list offers the first one again.
        addAccount(hosts, DEAD, "x", "y", "");
        returnTo(hosts);
        row(list, DEAD).performClick();
        confirm();
        assertEquals(LoginActivity.class, nextScreen());
        hosts = start(SelectionActivity.getIntent(app()));
        row((ListView) hosts.findViewById(R.id.league_lv), server.url()).performClick();
        confirm();
        assertEquals(ContentListActivity.class, nextScreen());
    }

    /**
     * Checks that a view bound first to row 0 and then handed to row 1 is bound again from row 1's
     * host when it is swiped.
     */
    @Test
    public void aReusedHostRowTakesTheSwipeOfTheHostItShows() {
        new selsaTiaPreferences(app()).setserverAddress("http://a");
        SelectionsettingAdapter adapter = new SelectionsettingAdapter(app(), null, null, null);
        adapter.setList(Arrays.asList("http://a", "http://b"), 1);
        ViewGroup parent = new FrameLayout(app());
        View first = adapter.getView(0, null, parent);
        adapter.getView(1, null, parent);
        // A scrolled list hands the first row's view to the second host.
        View reused = adapter.getView(1, first, parent);
        // A view built outside a window has width 0, which would put every swipe point at 0. At
        // 720 wide, swipeLeft presses at 540, moves to 270 and then to 1.
        reused.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        reused.layout(0, 0, 720, reused.getMeasuredHeight());
        swipeLeft(reused);
        // The remove button's container shows, as for any host that is not current.
        assertEquals(View.VISIBLE, ((View) reused.findViewById(R.id.player_btn_remove).getParent()).getVisibility());
    }
}
