package com.solsalin.limbo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The device's part under Robolectric: a display whose frames come as the clock moves (the
 * engine's vsync callback posts itself every frame), external storage with an obb folder, and
 * what the system does for a started service or activity.
 */
public final class Host {
    public static Application prepare() {
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        app.getObbDir().mkdirs();
        return app;
    }

    /** Lets a second of the device's time pass on the UI thread. */
    public static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
