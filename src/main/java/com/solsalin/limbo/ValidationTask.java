/*
 * Runs the same OBB rename-and-validate step as ValidationRunnable, but as an AsyncTask.
 * onPreExecute shows a validating screen on the UI thread, doInBackground renames and checks the
 * file on a worker thread, and onPostExecute turns the Boolean result into a success or failure
 * screen. Because the AsyncTask is raw, results and progress arrive as Object and are cast back.
 * The task and its skip button share the activity's destroyed flag: if the flag is set before
 * doInBackground checks it, validation reports success without touching the file.
 */
package com.solsalin.limbo;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import app.gameservices.ObbFailClickListener;
import app.gameservices.ObbSuccessClickListener;

import downloader.DownloadProgress;
import downloader.DownloadUtils;

public final class ValidationTask extends AsyncTask {
    public final LimboOBBDownloaderActivity activity;

    @Override
    public final Object doInBackground(Object[] params) {
        LimboOBBDownloaderActivity.logInfo("OBB: LimboOBBDownloaderActivity validating!!");
        Boolean result;
        // The flag is checked only once, at the start. A skip pressed after this point does not
        // stop a rename or validation that is already under way.
        if (activity.destroyed) {
            result = Boolean.TRUE;
        } else {
            String currentFileName = DownloadUtils.resolvePath(activity, LimboOBBDownloaderActivity.obbDescription.tempFileName);
            if (this.activity.isTempFileValid()) {
                LimboOBBDownloaderActivity.logVerbose(new StringBuilder("OBB: LimboOBBDownloaderActivity renaming '")
                        .append(LimboOBBDownloaderActivity.obbDescription.tempFileName).append("' back to '")
                        .append(LimboOBBDownloaderActivity.obbDescription.fileName).append("'").toString());
                LimboOBBDownloaderActivity.renameObbFile(this.activity, currentFileName, LimboOBBDownloaderActivity.obbDescription.fileName);
            }
            result = this.activity.validateObbFile(true);
        }
        return result;
    }

    @Override
    public final void onPostExecute(Object o) {
        Boolean result = (Boolean) o;
        // Unboxes the Boolean from doInBackground. The branches set the final status text, hand
        // this task to the matching click listener, and label the button OK for success or Cancel
        // for failure.
        if (result) {
            LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity validation task Succeeded");
        } else {
            LimboOBBDownloaderActivity.logError("Resource", "OBB: LimboOBBDownloaderActivity validation task FAILED");
        }
        TextView button;
        int buttonTextId;
        if (result) {
            activity.dashboard.setVisibility(View.VISIBLE);
            activity.cellMessage.setVisibility(View.GONE);
            activity.statusText.setText(R.string.text_validation_complete);
            activity.pauseButton.setOnClickListener(new ObbSuccessClickListener(this));
            button = activity.pauseButton;
            buttonTextId = android.R.string.ok;
        } else {
            activity.dashboard.setVisibility(View.VISIBLE);
            activity.cellMessage.setVisibility(View.GONE);
            activity.statusText.setText(R.string.text_validation_failed);
            activity.pauseButton.setOnClickListener(new ObbFailClickListener(this));
            button = activity.pauseButton;
            buttonTextId = android.R.string.cancel;
        }
        button.setText(buttonTextId);
        super.onPostExecute(result);
    }

    @Override
    public final void onPreExecute() {
        activity.dashboard.setVisibility(View.VISIBLE);
        activity.cellMessage.setVisibility(View.GONE);
        activity.statusText.setText(R.string.text_validating_download);
        // The skip button marks the activity destroyed, so a doInBackground that has not yet
        // reached its check skips validation. It then finishes as a success and restarts Limbo.
        activity.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ValidationTask.this.activity.destroyed = true;
                LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity user confirmed. Ending download process (success)");
                ValidationTask.this.activity.onDownloadCompleted(true);
                LimboOBBDownloaderActivity.restartLimbo(ValidationTask.this.activity);
            }
        });
        activity.pauseButton.setText(R.string.text_button_skip_validation);
        // Pushes one fixed progress snapshot, which AsyncTask delivers to onProgressUpdate on the
        // UI thread and so to the activity's progress display.
        publishProgress(new DownloadProgress[]{new DownloadProgress(25600L, 25600L, 0L, 0.0F)});
        super.onPreExecute();
    }

    public ValidationTask(LimboOBBDownloaderActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressUpdate(Object[] params) {
        // The publishProgress call in onPreExecute passes a one-element DownloadProgress array,
        // which is what this cast and the index 0 rely on.
        DownloadProgress[] progress = (DownloadProgress[]) params;
        activity.onDownloadProgress(progress[0]);
        super.onProgressUpdate(progress);
    }
}
