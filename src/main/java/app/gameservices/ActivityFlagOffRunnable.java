package app.gameservices;

import com.solsalin.limbo.LimboActivity;

/**
 * Runnable that reports the game as not playable through native_ReportIsPlayable.
 */
public final class ActivityFlagOffRunnable implements Runnable {
    public final LimboActivity activity;

    public ActivityFlagOffRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.native_ReportIsPlayable(false);
    }
}
