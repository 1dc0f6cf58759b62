/*
 * Click handler that reports a successful download to the activity of the owning ValidationTask
 * and then restarts the game with restartLimbo; it does not set destroyed, unlike
 * ObbDownloadConfirmListener.
 */
package app.gameservices;

import android.view.View;

import com.solsalin.limbo.LimboOBBDownloaderActivity;
import com.solsalin.limbo.ValidationTask;

public final class ObbSuccessClickListener implements View.OnClickListener {
    public final ValidationTask owner;

    @Override
    public final void onClick(final View view) {
        LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity user confirmed. Ending download process (success)");
        this.owner.activity.onDownloadCompleted(true);
        LimboOBBDownloaderActivity.restartLimbo(this.owner.activity);
    }

    public ObbSuccessClickListener(final ValidationTask owner) {
        super();
        this.owner = owner;
    }
}
