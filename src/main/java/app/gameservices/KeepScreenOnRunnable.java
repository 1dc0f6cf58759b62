/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window depending on keepScreenOn, and logs
 * which of the two it did.
 */
package app.gameservices;

import android.view.WindowManager;

import com.solsalin.limbo.LimboActivity;

public final class KeepScreenOnRunnable implements Runnable {
    public final LimboActivity activity;
    public final boolean keepScreenOn;

    public KeepScreenOnRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
        // The only constructor sets keepScreenOn to true, so run takes the add branch.
        this.keepScreenOn = true;
    }

    @Override
    public final void run() {
        if (this.keepScreenOn) {
            this.activity.logInfo("Java", "****** Adding FLAG_KEEP_SCREEN_ON flag");
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            this.activity.logInfo("Java", "****** Clearing FLAG_KEEP_SCREEN_ON flag");
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
