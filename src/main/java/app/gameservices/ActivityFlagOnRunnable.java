package app.gameservices;

import com.solsalin.limbo.LimboActivity;

/**
 * Runnable that sets the activity flag through setActivityFlag.
 */
public final class ActivityFlagOnRunnable implements Runnable {
    public final LimboActivity activity;

    public ActivityFlagOnRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        LimboActivity.setActivityFlag(this.activity, true);
    }
}
