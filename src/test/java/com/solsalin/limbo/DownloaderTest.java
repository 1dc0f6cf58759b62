/*
 * Drives the OBB download flow through Robolectric. A game launched without its OBB file finishes
 * and opens LimboOBBDownloaderActivity, which starts LimboOBBDownloaderService with a
 * PendingIntent under the "EPI" extra that reopens the screen. The tests feed download states and
 * progress straight into the screen's callbacks and read its views. They click its buttons to
 * check what reaches the service, and place or cut short the OBB file to drive validation, which
 * can end by restarting LimboActivity. The static LimboOBBDownloaderActivity.obbDescription and
 * LimboActivity.obbDownloading are shared between the activities, so tests set them before
 * building a screen or clicking.
 */
package com.solsalin.limbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import downloader.DownloadProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The OBB downloader screen, its service and alarm receiver, as the game and the system use them. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Takes the real path: the launcher intent starts LimboActivity with no OBB present, the game
     * must finish itself, and the next started activity is built as the downloader screen, so that
     * screen gets exactly the intent the game sent.
     */
    private static LimboOBBDownloaderActivity launchGameWithoutObb(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LimboActivity game = Robolectric.buildActivity(LimboActivity.class, launch).setup().get();
        Host.run();
        assertTrue(game.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LimboOBBDownloaderActivity.class, next).setup().get();
    }

    private static LimboOBBDownloaderActivity downloader(Application app) {
        // Builds the static OBB description from the obb_file_name and obb_file_size resources
        // before the screen exists, because the activity reads this static field rather than its
        // intent. The size is parsed with Long.parseLong, so the resource must hold plain digits.
        LimboOBBDownloaderActivity.obbDescription = new LimboOBBDownloaderActivity.ObbFileDescription(
                app.getString(R.string.obb_file_name), null, Long.parseLong(app.getString(R.string.obb_file_size)));
        return Robolectric.buildActivity(LimboOBBDownloaderActivity.class).setup().get();
    }

    /**
     * Views are fields typed as View on the screen; the cast only holds for views that are
     * TextViews or Buttons.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void missingObbOpensDownloaderThatReportsFailedDownloadToGame() {
        Application app = Host.prepare();
        LimboOBBDownloaderActivity screen = launchGameWithoutObb(app);
        assertTrue(LimboActivity.obbDownloading);
        // peekNextStartedService leaves the intent queued, so Host.startDownloaderService below
        // can still consume it.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(LimboOBBDownloaderService.class.getName(), start.getComponent().getClassName());
        // The service is handed a PendingIntent under "EPI"; unwrapping it must show a reopen of
        // the downloader screen with NEW_TASK and CLEAR_TOP only, so a tap brings back a single
        // screen.
        Intent reopen = shadowOf((PendingIntent) start.getParcelableExtra("EPI")).getSavedIntent();
        assertEquals(LimboOBBDownloaderActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, reopen.getFlags());

        Host.startDownloaderService(app);
        // After the service runs, the screen ends in state 15, clears the shared obbDownloading
        // flag, shows the unlicensed failure text and hides the progress dashboard.
        assertEquals(15, screen.state);
        assertFalse(LimboActivity.obbDownloading);
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(screen.statusText));
        assertEquals(View.GONE, screen.dashboard.getVisibility());
    }

    @Test
    public void stateChangesAndProgressUpdateTheViews() {
        Application app = Host.prepare();
        LimboOBBDownloaderActivity screen = downloader(app);
        // State 2 leaves the bar indeterminate; state 4 switches it to a real range and shows the
        // dashboard with "Pause".
        screen.onDownloadStateChanged(2);
        assertTrue(screen.progressBar.isIndeterminate());
        screen.onDownloadStateChanged(4);
        assertEquals(app.getString(R.string.state_downloading), text(screen.statusText));
        assertEquals(View.VISIBLE, screen.dashboard.getVisibility());
        assertEquals(View.GONE, screen.cellMessage.getVisibility());
        assertFalse(screen.progressBar.isIndeterminate());
        assertEquals("Pause", text(screen.pauseButton));

        // State 8 swaps the dashboard for the cellular message and relabels the button "Resume".
        screen.onDownloadStateChanged(8);
        assertEquals(View.VISIBLE, screen.cellMessage.getVisibility());
        assertEquals(View.GONE, screen.dashboard.getVisibility());
        assertEquals("Resume", text(screen.pauseButton));

        screen.onDownloadStateChanged(4);
        // Worked numbers: 600000 total and 150000 done give a max of 600000 >> 8 = 2343 and
        // progress 150000 >> 8 = 585, so both stay within int range for large files; 150000 /
        // 600000 shows as "25%". A reported 512 must display as 500.00, a ratio of 1.024, and
        // 5400000 ms remaining is 90 minutes, shown as "1:30".
        screen.onDownloadProgress(new DownloadProgress(600000L, 150000L, 5400000L, 512f));
        assertEquals(600000 >> 8, screen.progressBar.getMax());
        assertEquals(150000 >> 8, screen.progressBar.getProgress());
        assertEquals("25%", text(screen.progressPercentage));
        assertEquals(app.getString(R.string.kilobytes_per_second, String.format("%.2f", 500f)),
                text(screen.averageSpeed));
        assertEquals(app.getString(R.string.time_remaining, "1:30"), text(screen.timeRemaining));
    }

    @Test
    public void buttonsSendRequestsToTheService() {
        Application app = Host.prepare();
        LimboOBBDownloaderActivity screen = downloader(app);
        screen.onDownloadStateChanged(8);
        // With no service bound yet, a click in state 8 only relabels the button "Pause" and
        // leaves paused false.
        screen.pauseButton.performClick();
        assertEquals("Pause", text(screen.pauseButton));
        assertFalse(screen.paused);

        screen.wifiSettingsButton.performClick();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        // Once the service is up, paused reads true; the first click then shows "Pause", and only
        // the second sets pauseRequested and shows "Resume".
        LimboOBBDownloaderService service = Host.startDownloaderService(app);
        assertTrue(screen.paused);
        screen.pauseButton.performClick();
        Host.run();
        assertEquals("Pause", text(screen.pauseButton));
        screen.pauseButton.performClick();
        Host.run();
        assertTrue(service.pauseRequested);
        assertEquals("Resume", text(screen.pauseButton));

        // The cellular message is made visible by hand so its resumeOverCellular button can be
        // clicked; that click must set service flags to 1, clear pauseRequested and hide the
        // message again.
        screen.cellMessage.setVisibility(View.VISIBLE);
        screen.findViewById(R.id.resumeOverCellular).performClick();
        Host.run();
        assertEquals(1, service.flags);
        assertFalse(service.pauseRequested);
        assertEquals(View.GONE, screen.cellMessage.getVisibility());
    }

    @Test
    public void presentObbIsValidatedAndConfirmRestartsGame() throws Exception {
        Application app = Host.prepare();
        // With the OBB already in place, building the screen runs validation on its own; after it
        // completes, the same pause button acts as a confirm that restarts LimboActivity, finishes
        // the screen and clears obbDownloading.
        Host.placeObb(app);
        LimboActivity.obbDownloading = true;
        LimboOBBDownloaderActivity screen = downloader(app);
        Host.run();
        assertEquals(app.getString(R.string.text_validation_complete), text(screen.statusText));
        screen.pauseButton.performClick();
        assertEquals(LimboActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(LimboActivity.obbDownloading);
    }

    @Test
    public void wrongSizeDownloadFailsValidationAndSkipRestartsGame() throws Exception {
        Application app = Host.prepare();
        LimboOBBDownloaderActivity screen = downloader(app);
        // A 10-byte file under the expected name is far short of obb_file_size, so validation
        // started by state 5 must fail.
        Files.write(new File(app.getObbDir(), app.getString(R.string.obb_file_name)).toPath(), new byte[10]);
        screen.onDownloadStateChanged(5);
        Host.run();
        assertEquals(app.getString(R.string.text_validation_failed), text(screen.statusText));
        LimboActivity.obbDownloading = true;
        // Clicking after a failed validation clears obbDownloading but starts nothing and keeps
        // the screen open.
        screen.pauseButton.performClick();
        assertFalse(LimboActivity.obbDownloading);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // Reporting state 5 again relabels the button to skip validation, and this click does
        // restart the game and finish the screen.
        screen.onDownloadStateChanged(5);
        assertEquals(app.getString(R.string.text_button_skip_validation), text(screen.pauseButton));
        LimboActivity.obbDownloading = true;
        screen.pauseButton.performClick();
        assertFalse(LimboActivity.obbDownloading);
        assertEquals(LimboActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newerVersionCodeRenamesObbAndValidatesTheOldFile() throws Exception {
        Application app = Host.prepare();
        // Raising the installed version code to 3 before launch makes the game expect
        // "main.3.<package>.obb" and record the file Host.placeObb puts down as tempFileName; the
        // screen then validates that file and reports completion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(3);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LimboActivity.class, launch).setup();
        Host.run();
        File old = Host.placeObb(app);
        assertEquals("main.3." + app.getPackageName() + ".obb", LimboOBBDownloaderActivity.obbDescription.fileName);
        assertEquals(old.getPath(), LimboOBBDownloaderActivity.obbDescription.tempFileName);
        LimboOBBDownloaderActivity screen = Robolectric.buildActivity(LimboOBBDownloaderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Host.run();
        assertEquals(app.getString(R.string.text_validation_complete), text(screen.statusText));
    }

    @Test
    public void alarmRestartsServiceWithItsPendingIntentUnlessObbIsPresent() throws Exception {
        Application app = Host.prepare();
        // The receiver is given an immutable PendingIntent under "EPI" and must pass the very same
        // object on to the service it starts.
        PendingIntent pending = PendingIntent.getActivity(app, 0,
                new Intent(app, LimboOBBDownloaderActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent alarm = new Intent().putExtra("EPI", pending);
        new LimboOBBDownloaderAlarmReceiver().onReceive(app, alarm);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LimboOBBDownloaderService.class.getName(), start.getComponent().getClassName());
        assertEquals(pending, start.getParcelableExtra("EPI"));

        // Once the OBB exists, the same alarm starts no service at all.
        Host.placeObb(app);
        new LimboOBBDownloaderAlarmReceiver().onReceive(app, alarm);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
