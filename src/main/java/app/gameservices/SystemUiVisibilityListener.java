/*
 * Forwards system UI visibility changes from a view to the activity's onSystemUiVisibilityChanged,
 * which also receives values built by WindowInsetsListener.
 */
package app.gameservices;

import android.view.View;

import com.solsalin.limbo.LimboActivity;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final LimboActivity activity;

    public SystemUiVisibilityListener(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(final int visibility) {
        this.activity.onSystemUiVisibilityChanged(visibility);
    }
}
