package com.solsalin.limbo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.gameservices.LicenseCheckerCallback;
import auth.internal.GoogleSignInStore;
import games.client.CloudStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The device's part under Robolectric: a display whose frames come as the clock moves (the
 * engine's vsync callback posts itself every frame), external storage with an obb folder, a
 * network, and
 * what the system does for a started service or activity.
 */
public final class Host {
    public static Application prepare() {
        LimboActivity.gameServicesEnabled = false;
        LimboActivity.cloudFetching = false;
        LimboActivity.cloudDataRequestDone = false;
        LimboActivity.obbDownloading = false;
        LimboActivity.obbWasDownloading = false;
        LimboOBBDownloaderActivity.obbDescription = null;
        LicenseCheckerCallback.retryCount = 0;
        CloudStore.reset();
        GoogleSignInStore.getInstance(null).clear();
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        app.getObbDir().mkdirs();
        // The obb folder outlives a test: what one test placed there is removed for the next.
        for (File file : app.getObbDir().listFiles()) {
            file.delete();
        }
        setOnline(app, true);
        return app;
    }

    /** The active network has internet access, or none at all. */
    public static void setOnline(Application app, boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Lets a second of the device's time pass on the UI thread. */
    public static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Places an OBB file of the expected name and size (obb_file_size, padded with the zip's
     * comment) in the app's obb folder. It holds data/level1.dat and titledata/boot.dat.
     */
    public static File placeObb(Application app) throws IOException {
        int size = Integer.parseInt(app.getString(R.string.obb_file_size));
        File file = new File(app.getObbDir(), app.getString(R.string.obb_file_name));
        Files.write(file.toPath(), obb(size - obb(0).length));
        return file;
    }

    private static byte[] obb(int commentLength) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"data/level1.dat", "titledata/boot.dat"}) {
                // Stored, as OBB files are made: the sizes stand in each entry's header.
                byte[] data = ("contents of " + name).getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry entry = new ZipEntry(name);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
            zip.setComment(" ".repeat(commentLength));
        }
        return bytes.toByteArray();
    }

    /** Starts the game from its launcher intent with the OBB file in place. */
    public static ActivityController<LimboActivity> startGame(Application app) throws IOException {
        placeObb(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LimboActivity> game = Robolectric.buildActivity(LimboActivity.class, launch).setup();
        run();
        return game;
    }

    /** Plays the sign-in screen that the game services open: the player signs in. */
    public static void signIn(LimboActivity game) throws InterruptedException {
        ShadowActivity.IntentForResult signIn = awaitActivityForResult(game);
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        run();
    }

    /** The system starts the service the downloader screen asked for, and binds it. */
    public static LimboOBBDownloaderService startDownloaderService(Application app) {
        shadowOf(app).getNextStartedService();
        Intent bind = shadowOf(app).getNextStartedService();
        LimboOBBDownloaderService service = Robolectric.buildService(LimboOBBDownloaderService.class, bind).create().bind().get();
        run();
        run();
        return service;
    }

    /** Waits up to 3 s for work on background threads (sign-in, cloud saves) to bring about the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++) {
            Thread.sleep(50);
            run();
        }
        assertTrue(condition.call());
    }

    /** Waits for a screen that a background thread starts for a result (the sign-in screen). */
    public static ShadowActivity.IntentForResult awaitActivityForResult(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            run();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }
}
