package app.gameservices;

import com.solsalin.limbo.LimboActivity;

/**
 * Runnable that reports the game as playable through native_ReportIsPlayable.
 */
public final class ActivityFlagOnRunnable implements Runnable {
    public final LimboActivity activity;

    public ActivityFlagOnRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.native_ReportIsPlayable(true);
    }
}
