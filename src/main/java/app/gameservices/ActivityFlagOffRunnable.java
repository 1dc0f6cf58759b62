package app.gameservices;

import com.solsalin.limbo.LimboActivity;

/**
 * Runnable that clears the activity flag through setActivityFlag.
 */
public final class ActivityFlagOffRunnable implements Runnable {
    public final LimboActivity activity;

    public ActivityFlagOffRunnable(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        LimboActivity.setActivityFlag(this.activity, false);
    }
}
