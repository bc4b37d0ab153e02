/*
 * Logs in through AppTest as an admin account (domain nw01, five units) or a viewer account (no
 * domain, three units), then reads the rows of the unit list's ListView to check their order,
 * search filtering, pull-to-refresh, icons, failure handling and the activities that row taps and
 * the overflow menu start. Each list() call empties the static pUnitsCache first, so whether the
 * cache fills afterwards shows which server request produced the list. Menu choices call the
 * PopupMenu's listener directly and only peek at the resulting Intent, so started() can inspect
 * that same Intent and then check the Activity that next() gives. Two smaller checks cover
 * User.isAdmin for role lists and the EULA dialog on the About screen.
 */
package com.selsatia;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.dornelor.server.GlobalVariables;
import com.selsatia.model.ContentUnitModel;
import com.selsatia.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 the unit list (both server kinds, sort, search, refresh, failure, header icon, rows, more menu), J15 about. */
public class UnitListTest extends AppTest {
    /**
     * Labels of the five admin units in the order a fresh load shows them; the Z-A order is its
     * reverse.
     */
    private static final List<String> A_TO_Z = Arrays.asList("Lobby Cam", "North Gate", "Parking Lot", "Substation", "Warehouse");

    /**
     * pUnitsCache is a static field and would carry units from an earlier test into this one, so
     * it is cleared before logging in; the list is returned once the number of shown rows equals
     * units, e.g. 5 for the admin account.
     */
    private Activity list(String user, String password, String domain, int units) throws Exception {
        GlobalVariables.pUnitsCache.clear();
        Activity list = loginAs(user, password, domain);
        waitFor(() -> labels(list).size() == units);
        return list;
    }

    static List<String> labels(Activity list) {
        ListView lv = list.findViewById(R.id.notification_list_lv);
        List<String> out = new ArrayList<>();
        // getChildCount counts only the row views the ListView has laid out, not every adapter
        // item, so these checks see just the rows on screen.
        for (int i = 0; i < lv.getChildCount(); i++) {
            // The sub-title view holds the unit label, while the title view holds the unit id,
            // e.g. "101" for North Gate.
            out.add(((TextView) lv.getChildAt(i).findViewById(R.id.invitaions_sub_title_tv)).getText().toString());
        }
        return out;
    }

    /** The feature/status icon of each shown row. */
    private static List<Integer> icons(Activity list) {
        ListView lv = list.findViewById(R.id.notification_list_lv);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Robolectric records which drawable resource an image was loaded from, so rows are
            // compared by R.drawable ids rather than by pixels.
            out.add(shadowOf(((ImageView) lv.getChildAt(i).findViewById(R.id.camera_iv)).getDrawable()).getCreatedFromResId());
        }
        return out;
    }

    static View row(Activity list, String label) {
        ListView lv = list.findViewById(R.id.notification_list_lv);
        // Children and labels share one order, so the label's index is the child index; an unknown
        // label gives -1, for which getChildAt returns null.
        return lv.getChildAt(labels(list).indexOf(label));
    }

    private static PopupMenu more(Activity list) {
        list.findViewById(R.id.more_tv).performClick();
        // Clicking the overflow view shows a PopupMenu, and Robolectric's shadow hands back the
        // most recently shown one.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private Intent pick(PopupMenu menu, String title) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // The item's listener is called directly instead of clicking a view, once for every
            // item whose title matches, so an unknown title triggers nothing.
            if (item.getTitle().toString().equals(title)) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        // peek leaves the Intent queued, so the following started() sees the same one; if the
        // chosen item started nothing, this can be an Intent left from earlier.
        return shadowOf(app()).peekNextStartedActivity();
    }

    private Intent started(Class<?> type) throws Exception {
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        // Checks the target class the Intent names, then that next() gives an Activity of that
        // same class, so both the request and the launched screen are verified.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(type, next().getClass());
        return intent;
    }

    @Test
    public void adminListsPUnitsSortsSearchesAndOpensScreens() throws Exception {
        Activity list = list("admin", "admin123", "nw01", 5);
        assertEquals(A_TO_Z, labels(list));
        assertTrue(GlobalVariables.pUnitsCache.containsKey("105"));   // fetched through GetPUnitRequest
        assertEquals("101", ((TextView) row(list, "North Gate").findViewById(R.id.invitaition_title_tv)).getText());
        // Icons follow the A-Z rows by position, so a change in the feature or status mapping of
        // any unit shows up here.
        assertEquals(Arrays.asList(R.drawable.ic_green_camera, R.drawable.ic_gsl, R.drawable.ic_lpr, R.drawable.ic_grey_camera,
                R.drawable.ic_gsl), icons(list));

        View sort = list.findViewById(R.id.sort_icon);
        // The sort icon toggles: the first click gives Z-A, the second restores A-Z.
        sort.performClick();
        waitFor(() -> labels(list).get(0).equals("Warehouse"));
        List<String> zToA = new ArrayList<>(A_TO_Z);
        Collections.reverse(zToA);
        assertEquals(zToA, labels(list));
        sort.performClick();
        waitFor(() -> labels(list).equals(A_TO_Z));

        SearchView search = list.findViewById(R.id.search_units);
        // The query keeps a leading space, which "North Gate" also contains, and capital letters,
        // so the filter is expected to match regardless of case; false sets the text without
        // submitting it.
        search.setQuery(" GATE", false);
        waitFor(() -> labels(list).equals(Arrays.asList("North Gate")));
        search.setQuery("", false);
        waitFor(() -> labels(list).size() == 5);

        // Z-A is chosen first so that an A-Z result after the pull can only come from the reload.
        sort.performClick();
        waitFor(() -> labels(list).get(0).equals("Warehouse"));
        pull(list.findViewById(R.id.pull_to_refresh_srl));
        waitFor(() -> labels(list).equals(A_TO_Z));   // fetched again: a fresh load is A-Z

        list.findViewById(R.id.right_ib).performClick();
        started(AllAlertListActivity.class);

        // The details area of a row opens the player with the whole list, and units.get(selIndex)
        // must be the tapped unit.
        row(list, "Parking Lot").findViewById(R.id.unit_details_container_ll).performClick();
        Intent player = started(PlayerFragmentActivity.class);
        ArrayList<ContentUnitModel> units = player.getParcelableArrayListExtra("activeUnits");
        assertEquals("Parking Lot", units.get(player.getIntExtra("selIndex", -1)).getmLabel());
        assertEquals(5, units.size());

        // The camera icon of a row opens the unit's info screen instead, passing only that unit,
        // here Warehouse with id 105.
        row(list, "Warehouse").findViewById(R.id.camera_iv).performClick();
        ContentUnitModel unit = started(UnitMoreInfoActivity.class).getParcelableExtra("selected_unit");
        assertEquals("105", unit.getmUnitId());

        PopupMenu menu = more(list);
        // The item with id zero is visible for the admin account and hidden for the viewer in the
        // next test.
        assertTrue(menu.getMenu().findItem(R.id.zero).isVisible());
        pick(menu, "Admin");
        assertEquals(5, started(AdminActivity.class).getParcelableArrayListExtra("activeUnits").size());
        pick(more(list), "Settings");
        started(SettingsActivity.class);
        pick(more(list), "About");
        started(AboutAppActivity.class);
    }

    @Test
    public void viewerListsConnectedUnitsWithoutAdminAndShowsFailure() throws Exception {
        Activity list = list("viewer", "viewer123", "", 3);
        assertEquals(Arrays.asList("North Gate", "Parking Lot", "Substation"), labels(list));
        assertTrue(GlobalVariables.pUnitsCache.isEmpty());   // fetched through GetAllConnectedUnitRequest
        assertEquals(Arrays.asList(R.drawable.ic_gsl, R.drawable.ic_lpr, R.drawable.ic_grey_camera), icons(list));
        assertFalse(more(list).getMenu().findItem(R.id.zero).isVisible());

        // Inside offline the pulled refresh is expected to fail with the shown message; afterwards
        // the three rows loaded before must still be there.
        offline(() -> {
            pull(list.findViewById(R.id.pull_to_refresh_srl));
            waitFor(() -> texts(list).contains("Unable to list units"));
        });
        assertEquals(3, labels(list).size());
    }

    @Test
    public void adminRoles() throws Exception {
        // Each role is tried alone in a login object of the form {"user":{"roles":[role]}}; every
        // role but operator must count as admin, and the role is the assertion message so a
        // failure names it.
        for (String role : new String[]{"v5admin", "v5root", "v5manager", "operator"}) {
            JSONObject login = new JSONObject().put("user", new JSONObject().put("roles", new JSONArray().put(role)));
            assertEquals(role, !role.equals("operator"), new User(login).isAdmin());
        }
        // A login object with no user key must give a User that is not admin.
        assertFalse(new User(new JSONObject()).isAdmin());
    }

    @Test
    public void aboutShowsVersionAndOpensEula() throws Exception {
        Activity list = list("viewer", "viewer123", "", 3);
        pick(more(list), "About");
        Activity about = next();
        assertTrue(((TextView) about.findViewById(R.id.detailTV)).getText().toString().startsWith("V5 VMS, Version 1.6.7(50)"));
        about.findViewById(R.id.eula_link_tv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.eula_webview);
        assertEquals("file:///android_asset/v5eula.htm", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if v5eula.htm is not packaged, so this checks that the file the
        // URL points at exists.
        app().getAssets().open("v5eula.htm").close();
    }

    @Test
    public void failedRefreshStopsTheSpinnerOnBothServerKinds() throws Exception {
        // Each account is user, password, domain and expected unit count, the count kept as text
        // and parsed below.
        for (String[] account : new String[][]{{"viewer", "viewer123", "", "3"}, {"admin", "admin123", "nw01", "5"}}) {
            Activity list = list(account[0], account[1], account[2], Integer.parseInt(account[3]));
            SwipeRefreshLayout spinner = list.findViewById(R.id.pull_to_refresh_srl);
            offline(() -> {
                pull(spinner);
                waitFor(() -> texts(list).contains("Unable to list units"));
            });
            // A failed refresh must still end the pull-to-refresh spinner for either account.
            assertFalse(spinner.isRefreshing());
        }
    }
}
