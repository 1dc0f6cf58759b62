/*
 * Runs the game once, as a launch would: it prepares the host, copies in an OBB when the variable
 * is set, and starts LimboActivity. It then follows one of two paths, the downloader screen with
 * its service or the answer to a sign-in request, and prints the screen it ended on.
 */
package com.solsalin.limbo;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: launches LimboActivity from its launcher intent, as the launcher does, and plays the
 * host's part (starting the downloader's service, the sign-in screen's result). LIMBO_OBB names an
 * OBB file that is copied into the app's obb folder first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric's log is sent to standard output, so the game's log shows up in the run's
        // output.
        ShadowLog.stream = System.out;
        Application app = Host.prepare();
        String obb = System.getenv("LIMBO_OBB");
        if (obb != null && !obb.isEmpty()) {
            File target = new File(app.getObbDir(), app.getString(R.string.obb_file_name));
            // An OBB of the same name already in the folder is overwritten.
            Files.copy(new File(obb).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(LimboActivity.class, launch).setup().get();
        Host.run();

        Intent next = shadowOf(app).getNextStartedActivity();
        // A first screen that is finishing and has started another activity has handed over to the
        // downloader, so that intent is built as the next screen.
        if (screen.isFinishing() && next != null) {
            screen = Robolectric.buildActivity(LimboOBBDownloaderActivity.class, next).setup().get();
            Host.startDownloaderService(app);
        } else {
            // Polls up to 100 times, 50 ms apart, for about 5 s; null means the game never asked
            // for a sign-in.
            ShadowActivity.IntentForResult signIn = Host.awaitActivityForResult(screen);
            if (signIn != null) {
                System.out.println("Sign-in screen: player@example.com signs in");
                shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
                Host.run();
            }
        }
        System.out.println("Ended on: " + screen.getClass().getSimpleName());
        // Whichever path ran, the last screen must still be open.
        assertFalse(screen.isFinishing());
    }
}
