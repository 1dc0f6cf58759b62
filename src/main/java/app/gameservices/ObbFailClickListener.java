/*
 * Click handler that reports a failed download to the activity of the owning ValidationTask;
 * unlike the success handlers, it neither restarts the game nor sets destroyed.
 */
package app.gameservices;

import android.view.View;

import com.solsalin.limbo.LimboOBBDownloaderActivity;
import com.solsalin.limbo.ValidationTask;

public final class ObbFailClickListener implements View.OnClickListener {
    public final ValidationTask owner;

    public ObbFailClickListener(final ValidationTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity user confirmed. Ending download process (fail)");
        this.owner.activity.onDownloadCompleted(false);
    }
}
