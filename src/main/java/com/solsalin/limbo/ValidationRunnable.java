/*
 * Validates the downloaded OBB file, then switches the activity's dashboard to a finished state.
 * The pause button is wired either to end with success and restart Limbo, or to end with failure.
 * The code reads and writes the activity's views and the shared static obbDescription, so it must
 * run on the thread Android allows to change views. The activity's dashboard, cellMessage,
 * statusText and pauseButton must already be set.
 */
package com.solsalin.limbo;

import android.view.View;
import android.widget.TextView;

import downloader.DownloadUtils;

public final class ValidationRunnable implements Runnable {
    /**
     * The activity whose files are checked and whose views are updated; it is set once, by the
     * constructor.
     */
    public final LimboOBBDownloaderActivity activity;

    @Override
    public final void run() {
        LimboOBBDownloaderActivity.logInfo("OBB: LimboOBBDownloaderActivity validating!!");
        boolean destroyed = activity.destroyed;
        // This starts true, so a destroyed activity skips all file work and still falls through to
        // the success screen.
        boolean success = true;
        if (!destroyed) {
            String currentFileName = DownloadUtils.resolvePath(activity, LimboOBBDownloaderActivity.obbDescription.tempFileName);
            // A temp file that passes the check is first renamed to the final OBB name, so the
            // validation below runs on the file under fileName.
            if (this.activity.isTempFileValid()) {
                LimboOBBDownloaderActivity.logVerbose(new StringBuilder("OBB: LimboOBBDownloaderActivity renaming '")
                        .append(LimboOBBDownloaderActivity.obbDescription.tempFileName).append("' back to '")
                        .append(LimboOBBDownloaderActivity.obbDescription.fileName).append("'").toString());
                LimboOBBDownloaderActivity.renameObbFile(this.activity, currentFileName, LimboOBBDownloaderActivity.obbDescription.fileName);
            }
            success = this.activity.validateObbFile(true);
        }
        if (success) {
            LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity validation task Succeeded");
        } else {
            LimboOBBDownloaderActivity.logError("Resource", "OBB: LimboOBBDownloaderActivity validation task FAILED");
        }
        TextView button;
        int buttonTextId;
        // Both branches show the dashboard and hide the cellular message. They differ only in the
        // status text, the click action, and whether the button reads OK or Cancel.
        if (success) {
            activity.dashboard.setVisibility(View.VISIBLE);
            this.activity.cellMessage.setVisibility(View.GONE);
            this.activity.statusText.setText(R.string.text_validation_complete);
            this.activity.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity user confirmed. Ending download process (success)");
                    // The success path ends the download and then restarts Limbo; the failure path
                    // below only ends the download.
                    ValidationRunnable.this.activity.onDownloadCompleted(true);
                    LimboOBBDownloaderActivity.restartLimbo(ValidationRunnable.this.activity);
                }
            });
            button = this.activity.pauseButton;
            buttonTextId = android.R.string.ok;
        } else {
            activity.dashboard.setVisibility(View.VISIBLE);
            this.activity.cellMessage.setVisibility(View.GONE);
            this.activity.statusText.setText(R.string.text_validation_failed);
            this.activity.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity user confirmed. Ending download process (fail)");
                    ValidationRunnable.this.activity.onDownloadCompleted(false);
                }
            });
            button = this.activity.pauseButton;
            buttonTextId = android.R.string.cancel;
        }
        button.setText(buttonTextId);
    }

    public ValidationRunnable(LimboOBBDownloaderActivity activity) {
        this.activity = activity;
    }
}
