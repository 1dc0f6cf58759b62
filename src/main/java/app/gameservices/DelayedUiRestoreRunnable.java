/*
 * Waits five seconds on the calling thread and then runs the activity's checkLicense on the UI
 * thread. LicenseCheckerCallback starts it on a new thread, so the sleep does not block the UI.
 */
package app.gameservices;

import com.solsalin.limbo.LimboActivity;

import java.util.concurrent.TimeUnit;

public final class DelayedUiRestoreRunnable implements Runnable {
    public final LimboActivity activity;

    public DelayedUiRestoreRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            TimeUnit.SECONDS.sleep(5L);
        }
        catch (Exception ex) {}
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DelayedUiRestoreRunnable.this.activity.checkLicense();
            }
        });
    }
}
