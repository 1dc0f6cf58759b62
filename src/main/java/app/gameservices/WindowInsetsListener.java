/*
 * Turns the visibility of the navigation bars in applied window insets into a single value for
 * onSystemUiVisibilityChanged, and returns the insets unchanged.
 */
package app.gameservices;

import android.view.View;
import android.view.WindowInsets;

import com.solsalin.limbo.LimboActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final LimboActivity activity;

    public WindowInsetsListener(final LimboActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets windowInsets) {
        // Null insets cause no call to the activity.
        if (windowInsets != null) {
            int navigationBarsVisible;
            // Visible bars pass 1, and hidden bars pass SYSTEM_UI_FLAG_HIDE_NAVIGATION, the same
            // flag that can appear in values from the older visibility listener.
            if (windowInsets.isVisible(WindowInsets.Type.navigationBars())) {
                navigationBarsVisible = 1;
            }
            else {
                navigationBarsVisible = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            this.activity.onSystemUiVisibilityChanged(navigationBarsVisible);
        }
        return windowInsets;
    }
}
