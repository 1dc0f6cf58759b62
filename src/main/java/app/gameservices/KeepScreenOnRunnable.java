package app.gameservices;

import com.solsalin.limbo.LimboActivity;

/**
 * Sets or clears the keep-screen-on window flag when run.
 */
public final class KeepScreenOnRunnable implements Runnable {
    public final LimboActivity activity;
    public final boolean keepScreenOn;

    public KeepScreenOnRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
        // Always true here, so run only ever adds the flag.
        this.keepScreenOn = true;
    }

    @Override
    public final void run() {
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (this.keepScreenOn) {
            this.activity.logInfo("Java", "****** Adding FLAG_KEEP_SCREEN_ON flag");
            this.activity.getWindow().addFlags(128);
        }
        else {
            this.activity.logInfo("Java", "****** Clearing FLAG_KEEP_SCREEN_ON flag");
            this.activity.getWindow().clearFlags(128);
        }
    }
}
