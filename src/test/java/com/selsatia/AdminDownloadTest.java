/*
 * Drives the admin direct-download screen, the single-URL downloader screen and the
 * DownloadExecutor under Robolectric, against the in-process test server. Before each test the
 * DownloaderService binder is registered, so any bindService call from a screen connects to a real
 * service object. Tests tap views, then run the main looper until a condition holds, because
 * downloads finish on other threads. Each saved file is found through the paths handed to the
 * media scanner, and its size is compared with the server's Content-Length to tell a whole
 * download from a cut-short one.
 */
package com.selsatia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dornelor.server.DownloadExecutor;
import com.dornelor.server.DownloaderService;
import com.dornelor.utility.FileCache;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selsatia.model.ContentUnitModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminDownloadTest extends Steps {
    @Before
    public void bindDownloaderService() {
        // Robolectric connects no bind by itself. Registering a freshly created service's binder
        // under the DownloaderService component makes later binds in the test reach that object.
        // The closing test calls this method again, because its Close step stopped the earlier
        // service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloaderService.class),
                Robolectric.buildService(DownloaderService.class).create().get().onBind(null));
    }

    private static long length(String url) throws Exception {
        // The header is read without fetching the body. getContentLengthLong returns -1 when the
        // server sends no length, which would make the size checks below fail.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        long length = c.getContentLengthLong();
        c.disconnect();
        return length;
    }

    /** Picks the date and then the time in the pickers that the From field opens. */
    private void pickFrom(Activity screen, int year, int month, int day, int hour) {
        // Both pickers open in turn from one tap. The month argument is zero-based, as in
        // Calendar, so 5 is the sixth month, and the minutes are always 0.
        click(screen, R.id.from_et);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after each positive button lets the next dialog open before getLatestDialog reads
        // it.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The file the media scanner was told of whose path holds the text. */
    private static File scanned(String text) {
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            // The first path that contains the text wins. A null result means nothing matching has
            // been scanned yet, which the waits below poll for.
            if (path.contains(text)) return new File(path);
        }
        return null;
    }

    @Test
    public void adminGeneratesListsDownloadsAndClosesRecordings() throws Exception {
        // Storage is granted before the flow starts, so the download is not held up by a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity list = loginAs("admin", "admin123", "nw01");
        waitFor(() -> texts(list).contains("North Gate"));
        Activity admin = openMenu(list, "Admin");
        click(admin, R.id.direct_download_rl);
        Activity screen = next();
        String media = server.url() + "/media/download/";
        click(screen, R.id.http_url);
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        // The unit is picked by finding the index of its label in the dialog's items, not by a
        // fixed position.
        shadowOf(units).clickOnItem(Arrays.asList(shadowOf(units).getItems()).indexOf("North Gate"));
        pickFrom(screen, 2024, 5, 1, 10);
        // A duration of 0 minutes and 20 seconds.
        type(screen, R.id.mint_et, "0");
        type(screen, R.id.second_et, "20");
        type(screen, R.id.description_et, "Gate test");
        click(screen, R.id.generate_new_download_links_tv);
        LinearLayout links = screen.findViewById(R.id.generated_new_links_ll);
        waitFor(() -> links.getChildCount() > 0);
        View link = links.getChildAt(0);
        // The first generated row repeats the unit id, the description and the picked start time.
        assertTrue(texts(link).containsAll(Arrays.asList("Unit Id:- 101", "Gate test", "Clip Start Date:- Jun 01, 2024 10:00 AM")));
        link.findViewById(R.id.download_tv).performClick();
        // Tapping Download starts DownloaderService. Taking the started intent here also removes
        // it from the queue.
        assertEquals(DownloaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        View card = screen.findViewById(R.id.downloadProgress);
        // The progress card hides when the download ends, and the donut must then read a full 100.
        waitFor(() -> card.getVisibility() == View.GONE);
        assertEquals(100, ((DonutProgress) screen.findViewById(R.id.download_dp)).getProgress());
        assertEquals("Download Successfully.", ShadowToast.getTextOfLatestToast());
        File file = scanned("/101-local-");
        // The name is the unit id, the word local, a numeric id, the start time and the duration
        // in whole minutes. The 20 seconds do not appear, so the duration reads 0 mins.
        assertTrue(file.getName().matches("101-local-\\d+-Jun-01-2024_10:00-0-mins\\.mp4"));
        // Splitting on hyphens puts the numeric id at index 2. For example, 101-local-7-... gives
        // 7, so the file is compared with the server's 7.mp4, and equal lengths show the whole
        // body was written.
        assertEquals(length(media + file.getName().split("-")[2] + ".mp4"), file.length());

        // The available links, with the Wi-Fi notice as a dialog once, then as a toast.
        click(screen, R.id.get_available_links_rl);
        ListView available = screen.findViewById(R.id.available_new_links_lv);
        // Waits for at least three rows, and this first request also shows the Wi-Fi notice as a
        // dialog.
        waitFor(() -> available.getChildCount() >= 3);
        dialog("Connect to Unit's local WiFi");
        click(screen, R.id.generate_new_links_Rl);
        click(screen, R.id.get_available_links_rl);
        // String.valueOf keeps the wait going while no toast exists yet, because it turns a null
        // text into the word null instead of throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("This feature requires"));

        // Close stops a running download.
        row(available, "Gate check before shift").findViewById(R.id.download_tv).performClick();
        idle();
        click(screen, R.id.close_tv);
        // Close hides the card at once, without waiting for the download to end.
        assertEquals(View.GONE, card.getVisibility());
        waitFor(() -> scanned("/101-local-1-") != null);
        // The cancelled file is still scanned under id 1 and is shorter than the server's 1.mp4,
        // which shows the transfer stopped early.
        assertTrue(scanned("/101-local-1-").length() < length(media + "1.mp4"));
    }

    /**
     * Taps Generate and expects exactly this error. Moving the virtual clock 2.6 seconds then runs
     * any delayed work the error posted, before the next check starts.
     */
    private void assertError(Activity screen, String message) {
        click(screen, R.id.generate_new_download_links_tv);
        assertEquals(message, text(screen, R.id.error_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    }

    @Test
    public void formChecksItsFieldsAndShiftsTheRangeByTheUnitZone() throws Exception {
        loginAs("admin", "admin123", "nw01");
        // A unit built by hand with a zone of 5.5 hours goes straight into the screen's intent,
        // skipping the unit list.
        ContentUnitModel unit = new ContentUnitModel();
        unit.setmUnitId("101");
        unit.setmLabel("North Gate");
        unit.setmTimeZone("5.5");
        Activity screen = start(DirectDownloadActivity.getIntent(app(), new ArrayList<>(Arrays.asList(unit))));
        // The checks fire in a fixed order: a missing start first, then a missing duration, then a
        // future start. Each is reached only once the fields before it are filled.
        assertError(screen, "Please select from date/time");
        // A start in year 2100 lies in the future, so once a duration is typed the third error
        // fires.
        pickFrom(screen, 2100, 0, 1, 10);
        assertError(screen, "Please enter duration");
        type(screen, R.id.mint_et, "1");
        assertError(screen, "Please enter past date for event");
        pickFrom(screen, 2024, 5, 1, 10);
        click(screen, R.id.generate_new_download_links_tv);
        LinearLayout links = screen.findViewById(R.id.generated_new_links_ll);
        waitFor(() -> links.getChildCount() > 0);
        // A start picked at 10:00 shows as 04:30, which is 5.5 hours earlier (10:00 − 5:30 =
        // 04:30). The one-minute duration puts the end at 04:31.
        assertTrue(texts(links.getChildAt(0)).containsAll(Arrays.asList(
                "Clip Start Date:- Jun 01, 2024 04:30 AM", "Clip End Date:- Jun 01, 2024 04:31 AM")));
    }

    @Test
    public void downloaderScreenDownloadsTheUrlItIsGiven() throws Exception {
        String url = server.url() + "/media/download/2.mp4";
        // The screen takes only a URL. The finished file is looked up in DCIM under the URL's last
        // segment, 2.mp4.
        Activity screen = start(DownloaderActivity.getIntent(app(), url));
        // The close icon hides once the download has ended.
        waitFor(() -> screen.findViewById(R.id.close_iv).getVisibility() == View.GONE);
        assertEquals(100, ((DonutProgress) screen.findViewById(R.id.download_dp)).getProgress());
        assertEquals(length(url), new FileCache().getDCIMFile("2.mp4").length());
    }

    @Test
    public void executorReportsProgressAndCancels() throws Exception {
        DownloadExecutor executor = new DownloadExecutor(app());
        List<Integer> progress = new ArrayList<>();
        // One-element arrays let the anonymous listener and the lambda store results that the test
        // reads afterwards. -1 and null mean nothing has been reported yet.
        long[] ended = {-1};
        File[] cancelled = {null};
        executor.setDownloadListener(new DownloadExecutor.DownloadListener() {
            public void onDownloadStart(String url) {
            }

            public void onProgressChange(String url, int percent) {
                progress.add(percent);
            }

            public void onDownloadEnd(String url, File file, long bytes) {
                ended[0] = bytes;
            }
        });
        executor.setCancelListener((url, file) -> cancelled[0] = file);
        String url = server.url() + "/media/download/2.mp4";
        File whole = new File(app().getCacheDir(), "whole"), part = new File(app().getCacheDir(), "part");
        executor.start(url, whole, true);
        waitFor(() -> ended[0] >= 0);
        assertEquals(length(url), whole.length());
        // The last progress report must be exactly 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Percentages never go down from one report to the next.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i - 1) <= progress.get(i));
        // A download that runs to the end never calls the cancel listener.
        assertNull(cancelled[0]);

        // Resets the end marker, so the wait below sees only the second run's end.
        ended[0] = -1;
        executor.start(url, part, true);
        // Cancelling right after start still ends through onDownloadEnd. The cancel listener
        // receives the partial file, which is shorter than the whole one.
        executor.cancel();
        waitFor(() -> ended[0] >= 0);
        assertEquals(part, cancelled[0]);
        assertTrue(part.length() < whole.length());
    }

    // J11: a download the server does not have ends without showing it as done.
    @Test
    public void downloaderScreenDoesNotShowAFailedDownloadAsDone() throws Exception {
        // The server has no such file. The screen must still finish, but the donut stays at 0
        // instead of showing a completed download.
        Activity screen = start(DownloaderActivity.getIntent(app(), server.url() + "/media/download/404.mp4"));
        waitFor(() -> screen.findViewById(R.id.close_iv).getVisibility() == View.GONE);
        assertEquals(0, ((DonutProgress) screen.findViewById(R.id.download_dp)).getProgress());
    }

    @Test
    public void closingOrLeavingReleasesTheDownloadService() throws Exception {
        Activity list = loginAs("admin", "admin123", "nw01");
        waitFor(() -> texts(list).contains("North Gate"));
        Activity admin = openMenu(list, "Admin");
        click(admin, R.id.direct_download_rl);
        Activity screen = next();
        click(screen, R.id.get_available_links_rl);
        ListView available = screen.findViewById(R.id.available_new_links_lv);
        // Two rows are enough here, because the named row is the only one tapped.
        waitFor(() -> available.getChildCount() >= 2);
        View card = screen.findViewById(R.id.downloadProgress);

        // A storage request that the phone interrupts answers with empty arrays: nothing starts.
        row(available, "Gate check before shift").findViewById(R.id.download_tv).performClick();
        // Answers the last permission request with empty arrays, as a phone does when the request
        // is interrupted. The card staying hidden shows that nothing started.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(View.GONE, card.getVisibility());

        // Close lets go of the service, so the next download's bind connects (and starts it) again.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(available, "Gate check before shift").findViewById(R.id.download_tv).performClick();
        idle();
        click(screen, R.id.close_tv);
        // After Close, no service connection may stay bound.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        // Waits until the cut-short file is scanned, so the first run has ended before the next
        // one begins.
        waitFor(() -> scanned("/101-local-1-") != null);

        // Leaving the screen during a download lets go of the service too. (Close stopped the
        // service; the phone makes a new one for the next bind.)
        bindDownloaderService();
        row(available, "Gate check before shift").findViewById(R.id.download_tv).performClick();
        idle();
        // The card is showing, so a download is running when the screen is torn down.
        assertEquals(View.VISIBLE, card.getVisibility());
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // Calls pause, stop and destroy in the order the system uses when the screen is left.
        // After destroy, no connection may remain bound.
        device.callActivityOnPause(screen);
        device.callActivityOnStop(screen);
        device.callActivityOnDestroy(screen);
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        // The download left running is stopped.
        DownloaderService.getServiceObject().stopAllDownloads();
        waitFor(() -> card.getVisibility() == View.GONE);
    }
}
