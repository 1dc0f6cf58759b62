/*
 * Click handler that marks the downloader activity as destroyed, reports a successful download to
 * it, and then restarts the game through restartLimbo.
 */
package app.gameservices;

import android.view.View;

import com.solsalin.limbo.LimboOBBDownloaderActivity;

public final class ObbDownloadConfirmListener implements View.OnClickListener {
    public final LimboOBBDownloaderActivity downloaderActivity;

    @Override
    public final void onClick(final View view) {
        // destroyed is set before onDownloadCompleted and restartLimbo run.
        this.downloaderActivity.destroyed = true;
        LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity user confirmed. Ending download process (success)");
        this.downloaderActivity.onDownloadCompleted(true);
        LimboOBBDownloaderActivity.restartLimbo(this.downloaderActivity);
    }

    public ObbDownloadConfirmListener(final LimboOBBDownloaderActivity downloaderActivity) {
        super();
        this.downloaderActivity = downloaderActivity;
    }
}
