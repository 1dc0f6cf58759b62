/*
 * Shows progress for downloading the app's OBB expansion file and decides whether to validate an
 * existing file or start a download. startDownloaderActivity fills the static obbDescription and
 * replaces the calling LimboActivity with this activity. onCreate then checks the final file, then
 * the temporary file, and otherwise starts LimboOBBDownloaderService. While the activity is
 * started, onStart binds the service through clientStub, and the service answers through the
 * DownloaderCallback methods, which update the views cached by initializeDownloadUI.
 * onDownloadCompleted passes a file path to LimboActivity.onObbDownloadComplete, or null when it
 * is called with false.
 */
package com.solsalin.limbo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.gameservices.LicenseCheckerCallback;
import app.gameservices.ObbDownloadConfirmListener;
import app.gameservices.QuietMessageHandler;

import downloadservice.DownloadServiceHelper;

import licensing.LicenseCallbackWrapper;
import licensing.LicenseChecker;
import licensing.LicenseRequestData;

import config.LicenseConfig;

import androidx.core.content.pm.PackageInfoCompat;

import downloader.DownloadProgress;
import downloader.DownloadUtils;
import downloader.DownloaderCallback;
import downloader.DownloaderClient;
import downloader.DownloaderClientStub;

import java.io.File;
import java.util.Objects;

public class LimboOBBDownloaderActivity extends Activity implements DownloaderCallback {
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView progressFraction;
    public TextView progressPercentage;
    public TextView averageSpeed;
    public TextView timeRemaining;
    public View dashboard;
    public View cellMessage;
    public Button pauseButton;
    public Button wifiSettingsButton;
    /**
     * True when the pause button currently offers Resume; both onDownloadStateChanged and the
     * pause button's listener write it.
     */
    public boolean paused;
    /**
     * Last state seen by onDownloadStateChanged, used only to avoid rewriting the same status
     * text.
     */
    public int state;
    /**
     * Assigned in onServiceConnected and null until the service connects; the pause and cellular
     * buttons both act through it.
     */
    public DownloaderClient downloaderClient;
    public DownloaderClientStub clientStub;
    public boolean destroyed = false;
    /**
     * Gates all five log helpers in this class, so clearing it silences every message they would
     * write.
     */
    public static boolean loggingEnabled = true;
    /**
     * Static handoff from startDownloaderActivity to onCreate: it must be set before this activity
     * starts, and because it is static it outlives any single instance.
     */
    public static ObbFileDescription obbDescription;

    /**
     * Immutable description of the file to fetch: the final name, an optional temporary path that
     * is checked instead when non-empty, and the expected size in bytes, where 0 turns off the
     * size check in validateObbFile.
     */
    public static final class ObbFileDescription {
        public final long fileSize;
        public final String fileName;
        public final String tempFileName;

        public ObbFileDescription(String newFileName, String newTempFileName, long newFileSize) {
            LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity OBB file desc ('" + newFileName + "', '" + (newTempFileName != null ? newTempFileName : "") + "', " + newFileSize + ")");
            this.fileName = newFileName;
            this.tempFileName = newTempFileName;
            this.fileSize = newFileSize;
        }
    }

    /**
     * Rewrites the default version-1 OBB name to match the installed version code, stores the
     * description, then swaps activities. For example, with versionCode 42 the name becomes
     * main.42.<package>.obb, and tempFileName becomes the save path of the version-1 name, which
     * validation then prefers. Any exception is logged and reported as false.
     */
    public static boolean startDownloaderActivity(LimboActivity activity, String fileName, long fileSize) {
        try {
            String tempFileName = null;
            if (fileName.equals("main.1.com.solsalin.limbo.obb")) {
                int versionCode = 1;
                PackageManager packageManager = activity.getPackageManager();
                try {
                    // The long version code is cast to int before it is compared with 1.
                    int packageVersionCode = (int) PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(activity.getPackageName(), 0));
                    if (packageVersionCode != 1) {
                        tempFileName = DownloadUtils.getSaveFilePath(activity, fileName);
                        versionCode = packageVersionCode;
                    } else {
                        versionCode = packageVersionCode;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // When the lookup fails, versionCode stays 1, so the default name and a null
                    // tempFileName are kept.
                    activity.logError("Java", "Failed getting app's versionCode for this pkg " + activity.getPackageName());
                }
                if (versionCode != 1) {
                    String modifiedFileName = "main." + versionCode + "." + activity.getPackageName() + ".obb";
                    logWarn("OBB: Corrected the obb file name from 'main.1.com.solsalin.limbo.obb' to '" + modifiedFileName + "'");
                    fileName = modifiedFileName;
                }
            }
            obbDescription = new ObbFileDescription(fileName, tempFileName, fileSize);
            logInfo("OBB: Starting LimboOBBDownloaderActivity.");
            // The caller is finished before this activity starts, so it is not left on the back
            // stack.
            activity.finish();
            activity.startActivity(new Intent(activity, LimboOBBDownloaderActivity.class));
            return true;
        } catch (Exception exception) {
            logError("Resource", "OBB: Failed to start LimboOBBDownloaderActivity with exception: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Unlike the other helpers, the tag suffix comes from the caller; tag "Resource" logs under
     * "Limbo-Resource".
     */
    public static void logError(String tag, String message) {
        if (loggingEnabled) {
            Log.e("Limbo-" + tag, "Downloader\t\t## " + message);
        }
    }

    @Override
    public final void onDownloadProgress(DownloadProgress progress) {
        logVerbose("OBB: LimboOBBDownloaderActivity received onDownloadProgress message. speed " + progress.currentSpeed + ", time remaining " + progress.timeRemaining);
        // currentSpeed is scaled by 1000/1024 and shown to two decimals; a value of 512 is shown
        // as "500.00".
        this.averageSpeed.setText(getString(R.string.kilobytes_per_second, String.format("%.2f", Float.valueOf((((float) progress.currentSpeed) * 1000.0f) / 1024.0f))));
        this.timeRemaining.setText(getString(R.string.time_remaining, DownloadUtils.formatTimeRemaining(progress.timeRemaining)));
        // Byte counts are shifted right by 8 (divided by 256) so large files fit ProgressBar's int
        // range; 1,073,741,824 bytes gives a max of 4,194,304.
        this.progressBar.setMax((int) (progress.totalBytes >> 8));
        this.progressBar.setProgress((int) (progress.currentBytes >> 8));
        // Integer division truncates the percentage: 299 of 1000 bytes shows 29%.
        this.progressPercentage.setText(Long.toString((progress.currentBytes * 100) / progress.totalBytes) + "%");
        this.progressFraction.setText(DownloadUtils.formatProgress(progress.currentBytes, progress.totalBytes));
    }

    @Override
    public final void onServiceConnected(Messenger messenger) {
        logInfo("OBB: LimboOBBDownloaderActivity onServiceConnected!");
        // Both the pause and cellular buttons work through downloaderClient, so they can act only
        // after this callback has run.
        this.downloaderClient = new DownloaderClient(messenger);
        this.downloaderClient.onClientUpdated(this.clientStub.messenger);
    }

    @Override
    public final void onDownloadStateChanged(int newState) {
        logVerbose("OBB: LimboOBBDownloaderActivity received onDownloadStateChanged message. newState = " + newState);
        // Only the status text depends on an actual change of state; the visibility and button
        // updates below run on every call.
        if (this.state != newState) {
            this.state = newState;
            this.statusText.setText(DownloadUtils.getStateMessage(newState));
        }
        boolean showDashboard = true;
        int cellMessageVisibility = View.VISIBLE;
        boolean showCellMessage;
        boolean justResume;
        boolean isIndeterminate;
        // Each group of cases decides whether the dashboard and cellular panels show, whether the
        // progress bar is indeterminate, and whether the button offers Resume (justResume).
        switch (newState) {
            case 1:
            case 2:
            case 3:
                justResume = false;
                showCellMessage = false;
                isIndeterminate = true;
                break;
            case 4:
                showCellMessage = false;
                justResume = false;
                isIndeterminate = false;
                break;
            case 5:
                // Validation takes over the UI, so this case returns before the shared view
                // updates below.
                logDebug("OBB: LimboOBBDownloaderActivity validateOBBZipFile called because STATE_COMPLETED");
                validateDownload();
                return;
            case 7:
            case 12:
            case 14:
                showCellMessage = false;
                showDashboard = true;
                justResume = true;
                isIndeterminate = false;
                break;
            case 8:
            case 9:
                showCellMessage = true;
                showDashboard = false;
                justResume = true;
                isIndeterminate = false;
                break;
            case 15:
                // Unless licensing is disabled, a license check is started before the code falls
                // into the failure handling it shares with 16, 18 and 19.
                if (!LicenseConfig.licenseCheckDisabled) {
                    String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
                    LicenseChecker licenseChecker = new LicenseChecker(this,
                            new LicenseCallbackWrapper(this, new LicenseRequestData(LicenseConfig.salt, getPackageName(), deviceId)),
                            LicenseConfig.licenseCheckDisabled
                            ? "YOUR_ALTERNATE_BASE64_PUBLIC_KEY"
                            : "YOUR_BASE64_PUBLIC_KEY");
                    licenseChecker.checkAccess(new LicenseCheckerCallback(licenseChecker, this));
                }
                // falls through
            case 16:
            case 18:
            case 19:
                // Reports failure to LimboActivity with a null path, then hides both the dashboard
                // and the cellular message.
                onDownloadCompleted(false);
                showCellMessage = false;
                showDashboard = false;
                justResume = true;
                isIndeterminate = false;
                break;
            default:
                justResume = true;
                showCellMessage = false;
                isIndeterminate = true;
                break;
        }
        // Each visibility is changed only when it differs from the view's current value.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (this.dashboard.getVisibility() != newDashboardVisibility) {
            this.dashboard.setVisibility(newDashboardVisibility);
        }
        if (!showCellMessage) {
            cellMessageVisibility = View.GONE;
        }
        if (this.cellMessage.getVisibility() != cellMessageVisibility) {
            this.cellMessage.setVisibility(cellMessageVisibility);
        }
        this.progressBar.setIndeterminate(isIndeterminate);
        // paused stays paired with the button text, true with Resume and false with Pause, and the
        // click listener relies on that pairing.
        this.paused = justResume;
        int buttonTextResource = justResume ? R.string.text_button_resume : R.string.text_button_pause;
        this.pauseButton.setText(buttonTextResource);
    }

    /**
     * Returns true when the expected file exists and, if fileSize is nonzero, matches it exactly;
     * verbose controls only whether failures are logged. For example, fileSize 1000 with a
     * 999-byte file fails, while fileSize 0 accepts any existing file.
     */
    public final boolean validateObbFile(boolean verbose) {
        String filePath = null;
        try {
            // The temporary path wins whenever it is non-empty; a NullPointerException here, for
            // example from a null obbDescription, leaves filePath null, so the method returns
            // false.
            filePath = TextUtils.isEmpty(obbDescription.tempFileName) ? DownloadUtils.getSaveFilePath(this, obbDescription.fileName) : obbDescription.tempFileName;
        } catch (NullPointerException e) {
        }
        if (filePath == null) {
            return false;
        }
        File obbFile = new File(filePath);
        if (obbFile.exists()) {
            if (obbDescription.fileSize != 0 && obbFile.length() != obbDescription.fileSize) {
                if (verbose) {
                    logError("Resource", "OBB: LimboOBBDownloaderActivity validation FAILED: file size does not match. Current size " + obbFile.length() + ", should be " + obbDescription.fileSize);
                }
                return false;
            }
            return true;
        }
        if (verbose) {
            logError("Resource", "OBB: LimboOBBDownloaderActivity validation FAILED: file '" + filePath + "'does not exist.");
        }
        return false;
    }

    /**
     * Creates a DownloaderClientStub for LimboOBBDownloaderService, inflates the layout, caches
     * the views the callbacks update and wires the three buttons. It runs from onCreate and again
     * from startDownloadService on a nonzero result, and each call replaces clientStub and every
     * cached view.
     */
    public final void initializeDownloadUI() {
        logDebug("OBB: LimboOBBDownloaderActivity called initializeDownloadUI");
        this.clientStub = new DownloaderClientStub(this, LimboOBBDownloaderService.class);
        setContentView(R.layout.main);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.statusText = (TextView) findViewById(R.id.statusText);
        this.progressFraction = (TextView) findViewById(R.id.progressAsFraction);
        this.progressPercentage = (TextView) findViewById(R.id.progressAsPercentage);
        this.averageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        this.timeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
        this.dashboard = findViewById(R.id.downloaderDashboard);
        this.cellMessage = findViewById(R.id.approveCellular);
        this.pauseButton = (Button) findViewById(R.id.pauseButton);
        this.wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                // If the service has not connected yet, the click only resets the button to the
                // Pause state.
                DownloaderClient downloaderClient = LimboOBBDownloaderActivity.this.downloaderClient;
                int buttonTextResource = R.string.text_button_pause;
                if (downloaderClient != null) {
                    if (LimboOBBDownloaderActivity.this.paused) {
                        LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity requestContinueDownload");
                        LimboOBBDownloaderActivity.this.downloaderClient.requestContinueDownload();
                    } else {
                        LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity requestPauseDownload");
                        // Pausing sends message code 2 with an empty bundle, while resuming goes
                        // through requestContinueDownload.
                        downloaderClient.send(2, new Bundle());
                    }
                    // The toggle follows the request, so after a pause the button offers Resume.
                    LimboOBBDownloaderActivity.this.paused = !LimboOBBDownloaderActivity.this.paused;
                    if (LimboOBBDownloaderActivity.this.paused) {
                        buttonTextResource = R.string.text_button_resume;
                    }
                } else {
                    LimboOBBDownloaderActivity.this.paused = false;
                }
                LimboOBBDownloaderActivity.this.pauseButton.setText(buttonTextResource);
            }
        });
        this.wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity about to show WiFi settings");
                try {
                    // Opening Wi-Fi settings is best effort, and any exception, such as no
                    // activity handling the action, is ignored.
                    LimboOBBDownloaderActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                } catch (Exception e) {
                }
            }
        });
        ((Button) findViewById(R.id.resumeOverCellular)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                LimboOBBDownloaderActivity.logDebug("OBB: LimboOBBDownloaderActivity requestContinueDownload (on cellular)");
                DownloaderClient downloaderClient = LimboOBBDownloaderActivity.this.downloaderClient;
                // Throws NullPointerException if the button is pressed before onServiceConnected
                // has run.
                Objects.requireNonNull(downloaderClient);
                Bundle bundle = new Bundle();
                bundle.putInt("flags", 1);
                // Sends code 3 with flags 1, then asks the service to continue, then hides the
                // cellular prompt.
                downloaderClient.send(3, bundle);
                LimboOBBDownloaderActivity.this.downloaderClient.requestContinueDownload();
                LimboOBBDownloaderActivity.this.cellMessage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public final void onStart() {
        logDebug("OBB: LimboOBBDownloaderActivity onStart");
        if (this.clientStub != null) {
            logDebug("OBB: LimboOBBDownloaderActivity calling mDownloaderClientStub.connect()");
            // Connects the stub inline: it attaches this activity as the client and passes the
            // stub's messenger under the "EMH" extra.
            DownloaderClientStub stub = this.clientStub;
            stub.client = this;
            Intent intent = new Intent(this, stub.serviceClass);
            intent.putExtra("EMH", stub.messenger);
            // bound is set only when bindService returns true, so onStop unbinds only a binding
            // that was made.
            if (bindService(intent, stub.connection, Context.BIND_DEBUG_UNBIND)) {
                stub.bound = true;
            }
        }
        super.onStart();
    }

    @Override
    public final void onStop() {
        logDebug("OBB: LimboOBBDownloaderActivity onStop");
        if (this.clientStub != null) {
            logDebug("OBB: LimboOBBDownloaderActivity calling mDownloaderClientStub.disconnect()");
            DownloaderClientStub stub = this.clientStub;
            // Unbinds only a binding that onStart made, then detaches this activity from the stub
            // even when nothing was bound.
            if (stub.bound) {
                unbindService(stub.connection);
                stub.bound = false;
            }
            stub.client = null;
        }
        super.onStop();
    }

    /**
     * Asks DownloadServiceHelper to start the download if needed, giving it a PendingIntent that
     * reopens this activity. A nonzero result rebuilds the UI; a missing own package and any other
     * exception are only logged.
     */
    public final void startDownloadService() {
        logDebug("OBB: LimboOBBDownloaderActivity didn't find the file...");
        String tag = "Downloader";
        String message = "OBB: LimboOBBDownloaderActivity canot start download service!";
        try {
            Intent intent = getIntent();
            Intent reopenIntent = new Intent(this, getClass());
            // The reopen intent copies the launch action and categories. NEW_TASK allows it to be
            // started from outside an activity, and CLEAR_TOP removes activities above an existing
            // instance.
            reopenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            reopenIntent.setAction(intent.getAction());
            if (intent.getCategories() != null) {
                for (String category : intent.getCategories()) {
                    reopenIntent.addCategory(category);
                }
            }
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists only from API 23 (M), so older releases pass
            // FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, 0, reopenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, reopenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            logDebug("OBB: LimboOBBDownloaderActivity about to call startDownloadServiceIfRequired");
            int result = DownloadServiceHelper.startDownloadServiceIfRequired(this, pendingIntent, LimboOBBDownloaderService.class);
            logDebug("OBB: LimboOBBDownloaderActivity startDownloadServiceIfRequired returned " + result);
            if (result != 0) {
                initializeDownloadUI();
            }
        } catch (PackageManager.NameNotFoundException e) {
            message = "OBB: LimboOBBDownloaderActivity cannot find own package! MAYDAY!";
            logError(tag, message);
        } catch (Exception e2) {
            logError(tag, message);
        }
    }

    public final void validateDownload() {
        // Up to API 29 the validation runs as a background task.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                new ValidationTask(this).execute(new Object());
            }
            return;
        }
        // From API 30 on, the UI first switches to a validating state, and then a
        // ValidationRunnable is posted to the main looper.
        this.dashboard.setVisibility(View.VISIBLE);
        this.cellMessage.setVisibility(View.GONE);
        this.statusText.setText(R.string.text_validating_download);
        // Replaces the pause listener set in initializeDownloadUI, and the button keeps this skip
        // role until the UI is rebuilt.
        this.pauseButton.setOnClickListener(new ObbDownloadConfirmListener(this));
        this.pauseButton.setText(R.string.text_button_skip_validation);
        new QuietMessageHandler(Looper.getMainLooper()).post(new ValidationRunnable(this));
    }

    /**
     * The debug, info, verbose and warn helpers all log under the fixed tag "Limbo-Resource", with
     * the same prefix that logError uses.
     */
    public static void logDebug(String message) {
        if (loggingEnabled) {
            Log.d("Limbo-Resource", "Downloader\t\t## " + message);
        }
    }

    public static void logInfo(String message) {
        if (loggingEnabled) {
            Log.i("Limbo-Resource", "Downloader\t\t## " + message);
        }
    }

    public static void logVerbose(String message) {
        if (loggingEnabled) {
            Log.v("Limbo-Resource", "Downloader\t\t## " + message);
        }
    }

    public static void logWarn(String str) {
        if (loggingEnabled) {
            Log.w("Limbo-Resource", "Downloader\t\t## " + str);
        }
    }

    /**
     * Finishes this activity before launching LimboActivity, the reverse of the swap in
     * startDownloaderActivity.
     */
    public static void restartLimbo(LimboOBBDownloaderActivity activity) {
        activity.finish();
        activity.startActivity(new Intent(activity, LimboActivity.class));
    }

    /**
     * Renames sourcePath to targetPath, then checks separately that the source is gone and the
     * target exists, logging each inconsistency. Nothing is thrown or returned, so failures show
     * only in the log.
     */
    public static void renameObbFile(LimboOBBDownloaderActivity activity, String sourcePath, String targetPath) {
        Objects.requireNonNull(activity);
        if (!new File(sourcePath).renameTo(new File(targetPath))) {
            logError("Resource", "OBB: LimboOBBDownloaderActivity failed to rename obb file to " + targetPath);
        }
        if (new File(sourcePath).exists()) {
            logError("Resource", "OBB: LimboOBBDownloaderActivity failed to rename - " + sourcePath + " still exists");
        }
        if (!new File(targetPath).exists()) {
            logError("Resource", "OBB: LimboOBBDownloaderActivity failed to rename - " + targetPath + " does not exist");
        }
    }

    /**
     * Resolves the path the same way validateObbFile does, temporary path first, and passes it to
     * LimboActivity.onObbDownloadComplete; false passes null instead.
     */
    public final void onDownloadCompleted(boolean successProcessingDownload) {
        String obbPath;
        logInfo("OBB: LimboOBBDownloaderActivity DownloadProcessCompleted. success = " + successProcessingDownload);
        if (successProcessingDownload) {
            logDebug("OBB: LimboOBBDownloaderActivity finishing and restarting LimboActivity which should be able to find the OBB");
            obbPath = TextUtils.isEmpty(obbDescription.tempFileName) ? DownloadUtils.getSaveFilePath(this, obbDescription.fileName) : obbDescription.tempFileName;
        } else {
            logError("Resource", "OBB: LimboOBBDownloaderActivity failed downloading the OBB file");
            obbPath = null;
        }
        LimboActivity.onObbDownloadComplete(obbPath);
    }

    /**
     * False whenever no temporary path is set; otherwise the result comes from
     * DownloadUtils.fileExists, given the final name, the expected size and false.
     */
    public final boolean isTempFileValid() {
        return TextUtils.isEmpty(obbDescription.tempFileName) ? false : DownloadUtils.fileExists(this, obbDescription.fileName, obbDescription.fileSize, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logInfo("OBB: LimboOBBDownloaderActivity onCreate!");
        // Without the static description there is nothing to fetch, so the activity closes at
        // once, for instance after a process restart has reset the static field.
        if (obbDescription == null) {
            logError("Resource", "OBB: LimboOBBDownloaderActivity onCreate called but no OBB file description found!");
            finish();
            return;
        }
        // The UI is built before any check so that validateDownload can reuse its views.
        initializeDownloadUI();
        // The final file is checked first and the temporary file second; a download starts only
        // when neither qualifies.
        if (validateObbFile(false)) {
            logDebug("OBB: LimboOBBDownloaderActivity found the OUT file. Validating...");
            validateDownload();
        } else if (isTempFileValid()) {
            logDebug("OBB: LimboOBBDownloaderActivity found the TEMP file. Validating...");
            validateDownload();
        } else {
            startDownloadService();
        }
    }

    @Override
    public final void onDestroy() {
        logDebug("OBB: LimboOBBDownloaderActivity onDestroy");
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 with its first result granted starts the download; denials and other
        // codes are ignored.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownloadService();
        }
    }
}
