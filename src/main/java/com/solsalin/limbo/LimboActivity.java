/*
 * Hosts the native "Limbo" library as a NativeActivity and gives it the Java-side services it
 * needs. onCreate copies bundled assets into a cache directory, finds or downloads the expansion
 * (OBB) file, loads the local save game from shared preferences, merges in progress from a trial
 * install, and picks a game-services backend. Lifecycle callbacks forward each vsync timestamp to
 * native code, watch gamepads on TV devices and pass events on to the game-services object.
 * Save-game setters post to the UI thread, update the in-memory SaveGameData, then write it to
 * preferences and, when services are enabled, to cloud storage. The static flags
 * gameServicesEnabled and cloudFetching reach native code as one bitfield: 1 means enabled, 2
 * means fetching.
 */
package com.solsalin.limbo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NativeActivity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.gameservices.ActivityFlagOffRunnable;
import app.gameservices.ActivityFlagOnRunnable;
import app.gameservices.BaseGameServices;
import app.gameservices.GooglePlayGameServices;
import app.gameservices.KeepScreenOnRunnable;
import app.gameservices.LicenseCheckerCallback;
import app.gameservices.ModeComparator;
import app.gameservices.NullGameServices;
import app.gameservices.NullableValue;
import app.gameservices.PreferenceLog;
import app.gameservices.PreferencesProvider;
import app.gameservices.SaveGameData;
import app.gameservices.SystemUiVisibilityListener;
import app.gameservices.WindowInsetsListener;

import config.LicenseConfig;

import logging.Logger;

import licensing.LicenseCallbackWrapper;
import licensing.LicenseChecker;
import licensing.LicenseRequestData;

/**
 * Nearly all state is in public fields so that GamepadListener, the static checkGamepadConnection
 * and the runnable helpers it is passed to can read and change it. Methods with capitalized names
 * are the Java entry points for save data, controls, storage and trial handling; the lower-case
 * save methods assume the UI thread recorded in uiThreadId.
 */
public class LimboActivity extends NativeActivity {

	/** Load native libraries now */
    static {
        // Loads libLimbo.so once, when the class is initialized, so the native_Report methods
        // below are bound before any instance reaches onCreate.
        System.loadLibrary ("Limbo");
    }

    /**
     * Set from a string resource in onCreate and checked by every log helper, error logging
     * included. It is static so the value outlives a single activity instance and can be copied to
     * the downloader activity and other logging classes.
     */
    public static boolean debugLogEnabled;
    /**
     * When true, checkUiThread throws its AssertionError. When false, a wrong-thread call is only
     * logged.
     */
    public boolean assertsEnabled = false;
    /**
     * A development build never starts the OBB downloader and is the only case in which logMemory
     * produces output.
     */
    public boolean developmentBuild = false;

    /**
     * Set by Abort. onCreate can abort before gameServices is assigned, so the lifecycle callbacks
     * return early while this is set instead of dereferencing it. onDestroy resets it to false.
     */
    public boolean aborting;

    /**
     * Makes ExtractOBB request the storage permission at most once per activity instance, even
     * when extraction fails again.
     */
    public boolean permissionRequested = false;

    /**
     * Starts true. On a TV device with no controller, the first check then counts as a
     * disconnection, showing the "disconnected" toast and posting ActivityFlagOffRunnable. The
     * "connected" path runs only after a disconnection has been recorded.
     */
    public boolean gamepadConnected = true;

    /**
     * Device id, vendor id and product id of the gamepad found by DetectControls. They keep their
     * previous values when no gamepad is present.
     */
    public int gamepadDeviceId;
    public int gamepadVendorId;
    public int gamepadProductId;
    /**
     * gamepadAxisCodes, gamepadAxisMinVals, gamepadAxisMaxVals and gamepadAxisSources are parallel
     * arrays indexed by axis number and always rebuilt together, so they have the same length.
     * DumpControls relies on that.
     */
    public int[] gamepadAxisCodes = new int[0];
    public float[] gamepadAxisMinVals = new float[0];
    public float[] gamepadAxisMaxVals = new float[0];
    public int[] gamepadAxisSources = new int[0];

    /**
     * Candidate buttons probed by DetectControls. Their order here is kept in gamepadButtonCodes,
     * so index 0 there is the first of these the device reports.
     */
    public static final int[] gamepadKeyCodes = new int[]{
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_CENTER
    };

    /**
     * Subset of gamepadKeyCodes that the detected device reports having. It is empty until
     * DetectControls finds a device with a key character map.
     */
    public int[] gamepadButtonCodes = new int[0];

    /**
     * inputManager and inputDeviceListener are non-null only between onResume and onPause on a TV
     * device.
     */
    public InputManager inputManager;
    public GamepadListener inputDeviceListener;

    /**
     * GetLimboCachedAssetsPath clears this on Amazon devices. After that it stays false for the
     * life of the instance.
     */
    public boolean useExternalCache = true;
    /**
     * Memoized cache root, ending in a path separator, so that an asset-relative path can be
     * appended directly. It is null until the first call to GetLimboCachedAssetsPath.
     */
    public String cachedAssetsPath = null;

    /**
     * existingAssetCount, missingAssetsFound and assetExtractionDone hold the state of the
     * extraction loop in onCreate. They are reset before it starts.
     */
    public int existingAssetCount = 0;
    public boolean missingAssetsFound = false;
    public boolean assetExtractionDone = false;
    /**
     * Asset directories visited in this order. The empty entry is the asset root, which maps to
     * the cache root itself and needs no directory created.
     */
    public String[] assetDirs = {
        "",
        "data",
        "data/shaders",
        "data/shaders/gles",
        "data/audio",
        "data/audio/android",
        "titledata",
        "titledata/bootscreen",
    };

    /**
     * Fallback roots that findObbPath tries last, appending the package name and the OBB file name
     * to each.
     */
    public static final String[] obbSearchPaths = {
        "/sdcard/Android/obb/",
        "/sdcard1/Android/obb/",
        "/extSdCard/Android/obb/",
        "/storage/sdcard1/Android/obb/",
        "/storage/extSdCard/Android/obb/"
    };

    /**
     * The OBB flags are static so they survive this activity finishing and being relaunched after
     * the downloader, as long as the process lives. An expected size of 0 means unknown, and size
     * checks are then skipped.
     */
    public static boolean obbDownloading = false;
    public static boolean obbWasDownloading = false;
    public static long obbExpectedSize = 0;

    /**
     * Static state shared with native code through native_ReportGameServicesState.
     * cloudDataRequestDone marks that a cloud request was actually sent while cloudFetching is
     * set.
     */
    public static boolean gameServicesEnabled = false;
    public static boolean cloudFetching = false;
    public static boolean cloudDataRequestDone = false;

    /**
     * Choreographer frame callbacks fire once, so this callback re-posts itself on every frame to
     * keep the nanosecond vsync timestamps flowing to native code. onPause removes it and onResume
     * posts it again.
     */
    public Choreographer.FrameCallback vsyncCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long timestamp) {
            Choreographer.getInstance().postFrameCallback(this);
            native_ReportVSyncCallEvent(timestamp);
        }
    };

    /**
     * Created anew on each checkLicense call; onDestroy cleans up the last one and quits its
     * handler's looper.
     */
    public LicenseChecker licenseChecker;
    public boolean licenseAllowed;

    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables run
     * on that thread's looper.
     */
    public final Handler handler = new Handler();

    /**
     * Posted 3000 ms after window focus returns, or after the navigation bar becomes visible, to
     * hide the system UI again.
     */
    public final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

	/**
	 * In-memory save game. The SaveGame setters change it in place. Loading, merging and clearing
	 * replace it with a new object.
	 */
	public SaveGameData saveGame = new SaveGameData();
    /**
     * Identity of the player who owns the local save, read from the "savegameowner" preference. It
     * is written to logs only as its hashCode. An empty string means no owner.
     */
    public String saveGameOwner = "";
    /**
     * Null until onCreate gets past the asset and OBB checks, which is why the lifecycle callbacks
     * test aborting first.
     */
    public BaseGameServices gameServices = null;

    /**
     * fetchingAchievements stops a second achievement request while one is pending.
     * achievementRetries is set to 1 when a request starts and reset to 0 in onStart.
     */
    public int achievementRetries = 0;
    public boolean fetchingAchievements = false;

    public final native void native_ReportIsPlayable(boolean playable);
    public final native void native_ReportVSyncCallEvent(long timestampNs);
    /**
     * The argument is a bitfield: 1 when game services are enabled, 2 when a cloud fetch is in
     * progress, 3 for both.
     */
    public final native void native_ReportGameServicesState(int stateFlags);

    /**
     * abiDescription and ramDescription are computed on the first GetDeviceDescription call and
     * reused after that.
     */
    public String abiDescription = null;
    public String ramDescription = null;
    /**
     * Kernel thread id of the thread that ran onCreate. checkUiThread compares Process.myTid()
     * against it.
     */
    public int uiThreadId = 0;

    /**
     * Order matters. It records the UI thread, chooses a display mode, reads build flags, clears
     * the cache if the app version changed, extracts assets, checks the OBB, loads and merges save
     * data, then sets up game services and the system UI. A failed asset or OBB step calls Abort
     * and returns, so none of the later steps run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured first because LoadLocalSaveGame and setGameServicesEnabled, both called later
        // here, run checkUiThread against this value.
        uiThreadId = Process.myTid();
        logInfo("SaveGame", "UI thread id is " + uiThreadId);

        // Chooses the preferred display mode on the window attributes before the superclass setup
        // runs.
        SetRefreshRateAndResolution();

        super.onCreate(savedInstanceState);

        logInfo("OnCreate", "OnCreate");

        // Each flag is true only when the resource string equals exactly "true". "TRUE", "1" or an
        // empty value all count as false.
        debugLogEnabled = getString(R.string.debug_log_enabled).equals("true");
        logVerbose("Java", "Debug log " + (debugLogEnabled ? "ENABLED" : "DISABLED"));

        assertsEnabled = getString(R.string.asserts_enabled).equals("true");
        logVerbose("Java", "Asserts " + (assertsEnabled ? "ENABLED" : "DISABLED"));

        developmentBuild = getString(R.string.development_build).equals("true");
        logVerbose("Java", "Development build - " + (developmentBuild ? "YES" : "NO"));

        LimboOBBDownloaderActivity.loggingEnabled = debugLogEnabled;
        // A trial build never runs the license check; checkLicense tests this flag.
        LicenseConfig.licenseCheckDisabled = this.IsTrial();

        // Must run before extraction. On a version change it deletes the whole cache directory, so
        // the loop below then finds missing files and extracts them again.
        ClearOutdatedAssets(); // clear cached assets in case the APK changed

        logInfo("OnCreate", "Extract APK");
        boolean apkOK = false;
        AssetManager am = getAssets();
        if (am != null) {
            apkOK = true;

            existingAssetCount = 0;
            missingAssetsFound = false;
            assetExtractionDone = false;

            // Walks the directories in order and stops at the first one that sets
            // assetExtractionDone. apkOK stays true only if every directory visited reports ok.
            for (String targetDir : assetDirs) {
                boolean ok = false;

                try {
                    String[] files = am.list(targetDir);
                    // The cache root ends in a separator, so "cache/" plus "data/shaders" forms
                    // the output directory path.
                    String oedir = GetLimboCachedAssetsPath();

                    File wof = new File(oedir + targetDir);

                    // The root entry skips mkdirs. Any other directory must already exist or be
                    // created, otherwise extraction stops with a failure.
                    if (TextUtils.isEmpty(targetDir) || (wof.exists() || wof.mkdirs())) {
                        int failCount = 0;
                        boolean insufficientStorage = false;
                        for (String f : files) {
                            File of = new File(oedir + targetDir, f);

                            if (!of.exists()) {
                                // Free space is checked once, at the first missing file. If it is
                                // too small, the file loop ends, assetExtractionDone is set with
                                // ok still false, apkOK turns false and onCreate aborts.
                                if (!missingAssetsFound) {
                                    missingAssetsFound = true;
                                    logInfo("Resource", "Found missing APK/Assets files. APK will be extracted after checking free storage space.");

                                    if (!CheckIfFreeStorageIsEnough()) {
                                        insufficientStorage = true;
                                        break;
                                    }
                                }

                                // AssetManager paths are relative to the asset root, so files in
                                // the root get no directory prefix, for example "data/audio" plus
                                // "x" gives "data/audio/x".
                                String n = !TextUtils.isEmpty(targetDir) ? targetDir + File.separator + f : f;
                                InputStream is = null;
                                OutputStream os = null;
                                boolean success;
                                try {
                                    // A FileNotFoundException from open() is not counted as a
                                    // failure. Names that list() returns but open() cannot read
                                    // are skipped without failing extraction. Other IOExceptions
                                    // count toward failCount.
                                    success = true;
                                    is = am.open(n);
                                } catch (FileNotFoundException e) {
                                    success = false;
                                } catch (IOException e) {
                                    logError("Resource", "Failed to copy asset file: " + n);
                                    e.printStackTrace();
                                    failCount++;
                                    success = false;
                                }
                                if (success) {
                                    try {
                                        os = new FileOutputStream(of);
                                    } catch (FileNotFoundException e) {
                                        logError("Resource", "Failed to create output stream: " + of.getAbsolutePath());
                                        e.printStackTrace();
                                        failCount++;
                                        success = false;
                                    }
                                }
                                if (success) {
                                    try {
                                        // Copies in 1 KB chunks until read() returns -1. A write
                                        // or read error counts one failure but does not stop the
                                        // other files.
                                        byte[] buffer = new byte[1024];
                                        int read;
                                        while ((read = is.read(buffer)) != -1) {
                                            os.write(buffer, 0, read);
                                        }
                                    } catch (FileNotFoundException e) {
                                        logError("Resource", "Failed to create output stream: " + of.getAbsolutePath());
                                        e.printStackTrace();
                                        failCount++;
                                    } catch (IOException e) {
                                        logError("Resource", "Failed to copy asset file: " + n);
                                        e.printStackTrace();
                                        failCount++;
                                    }
                                }
                                // Both streams are closed whether or not the copy worked. Errors
                                // while closing are ignored.
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                    }
                                }
                                if (os != null) {
                                    try {
                                        os.close();
                                    } catch (IOException e) {
                                    }
                                }
                            } else {
                                // Shortcut: if the first two files checked, across directories,
                                // already exist before any missing one is seen, everything is
                                // assumed extracted. The file loop breaks with failCount 0, so ok
                                // becomes true, and assetExtractionDone then ends the directory
                                // loop with apkOK still true.
                                if (!missingAssetsFound) {
                                    existingAssetCount++;
                                    if (existingAssetCount >= 2) {
                                        logDebug("Resource", "Found 2 extracted APK/Assets files. Assuming the rest is also there. APK will NOT be extracted.");
                                        assetExtractionDone = true;
                                        break;
                                    }
                                }

                                continue;
                            }
                        }
                        // Running short of storage or having any copy failure marks extraction
                        // done, with ok still false, so onCreate aborts. Only a clean pass sets
                        // ok.
                        if (insufficientStorage) {
                            assetExtractionDone = true;
                        } else if (failCount <= 0) {
                            ok = true;
                        } else {
                            logError("Resource", "Could not extract " + failCount + " asset files from the LIMBO apk directory " + targetDir);
                            assetExtractionDone = true;
                        }
                    } else {
                        logError("Resource", "Failed to create output dir " + oedir + targetDir);
                        assetExtractionDone = true;
                    }
                } catch (IOException e) {
                    logError("Resource", "Failed to get asset file list.");
                    e.printStackTrace();
                    assetExtractionDone = true;
                }

                apkOK = ok && apkOK;

                if (assetExtractionDone) {
                    break;
                }
            }
        } else {
            logError("Resource", "LIMBO asset manager is unavailable!");
        }
        // Aborting here returns before gameServices is assigned; the aborting flag makes the
        // lifecycle callbacks skip it.
        if (!apkOK) {
            logWarning("OnCreate", "Extract APK Failed");
            Abort();
            return;
        }

        logInfo("OnCreate", "Setup OBB");
        boolean obbOK = true;
		logDebug("Resource", "SetupOBB()");

        // Development builds never start the downloader; a missing OBB there only shows a toast
        // and aborts.
        final boolean obbDownloaderAvailable = !developmentBuild;

        // Amazon devices skip the whole OBB check, and obbOK stays true.
        if (!Build.MANUFACTURER.equals("Amazon")) {
            String obbName = getString(R.string.obb_file_name);
            logDebug("Resource", "OBB file name (from \\res\\values\\obb_version.xml) is '" + obbName + "'");
            // An empty name or "None" means this build uses no OBB file.
            if (!TextUtils.isEmpty(obbName) && !obbName.equals("None")) {
                String expectedFileSizeStr = getString(R.string.obb_file_size);
                logDebug("Resource", "OBB file size (from \\res\\values\\storage.xml) should be '" + expectedFileSizeStr + "'");
                // A size that cannot be parsed, or is empty, becomes 0, which turns off size
                // validation here and in onObbDownloadComplete.
                obbExpectedSize = 0;
                if (!TextUtils.isEmpty(expectedFileSizeStr)) {
                    try {
                        obbExpectedSize = Long.parseLong(expectedFileSizeStr, 10);
                    } catch (NumberFormatException e) {
                        logError("Resource", "FAILED to parse OBB file size from \\res\\values\\storage.xml: '" + expectedFileSizeStr + "'. Skipping OBB file size validation.");
                        obbExpectedSize = 0;
                    }
                }

                String obbFile = findObbPath(obbName);

                // An OBB of the wrong size is only logged and the game goes on. Finding the file
                // clears obbDownloading.
                if (!TextUtils.isEmpty(obbFile)) {
                    if (obbExpectedSize != 0) {
                        File file = new File(obbFile);
                        long fileSize = file.length();
                        if (fileSize == obbExpectedSize) {
                            logDebug("Resource", "OBB file size matches expected size.");
                        } else {
                            logError("Resource", "OBB file size (" + fileSize + ") is not as expected (" + obbExpectedSize + ") for OBB " + obbFile + ". Attempting to run the game anyway...");
                        }
                    } else {
                        logWarning("Resource", "Unknown expected OBB file size. Cannot validate OBB file.");
                    }

                    obbDownloading = false;
                } else {
                    logWarning("Resource", "OBB: Could not locate OBB file!");

                    // there is no file
                    if (obbWasDownloading) {
                        logWarning("Resource", "OBB: was downloading.. Lets try the DownloadOBB again");

                        // we were downloading
                        if (obbDownloading) {
                            logWarning("Resource", "OBB: was downloading and is still downloading.. Let's try the DownloadOBB again");
                            LimboOBBDownloaderActivity.startDownloaderActivity(this, obbName, obbExpectedSize);
                        } else {
                            // but we're not downloading anymore and no file is there...
                            logError("Resource", "OBB: was downloading and is no longer downloading but it couldn't be located. Let's try the DownloadOBB again");

                            // let's try launching it again...
                            LimboOBBDownloaderActivity.startDownloaderActivity(this, obbName, obbExpectedSize);

                            obbDownloading = true;
                        }
                        obbOK = false;

                        finish();
                    } else {
                        // First attempt: set both flags and start the downloader. obbOK false then
                        // leads to Abort, so this activity ends while the download runs.
                        if (obbDownloaderAvailable) {
                            logDebug("Resource", "OBB: obbWasDownloading = true; invoking DownloadOBB()");
                            // we were not downloading before
                            obbWasDownloading = true;

                            // and begin downloading it now

                            LimboOBBDownloaderActivity.startDownloaderActivity(this, obbName, obbExpectedSize);
                            logDebug("Resource", "OBB: DownloadOBB() returned true. obbDownloading = true;");
                            obbDownloading = true;

                            // also fail but don't toast
                            obbOK = false;

                            // also, finish this activity...
                            finish();
                        } else {
                            // Without a downloader, the flags are cleared and a localized "missing
                            // OBB" toast is shown before aborting.
                            obbWasDownloading = false;
                            obbDownloading = false;
                            obbOK = false;

                            logError("Resource", "OBB: file missing");
                            showToast(getLocalizedString(R.string.limbo_string_missing_obb));
                        }
                    }
                }
			}
		}
		if (!obbOK) {
            logWarning("OnCreate", "Setup OBB Failed");
            Abort();
            return;
        }

        logVerbose("SaveGame", "Enabled local save game - " + true);
        // The owner defaults to an empty string when the preference is missing or unreadable.
        NullableValue<String> maybeLastSaveGameOwner = getStringPreference(getGamePreferences(), "savegameowner");
        saveGameOwner = maybeLastSaveGameOwner.hasValue ? maybeLastSaveGameOwner.getValue() : "";
        logVerbose("SaveGame", "Last save game owner: '" + saveGameOwner.hashCode() + "'");
        // The local save is loaded first because both trial-merge steps below merge into saveGame
        // and compare against saveGameOwner.
        LoadLocalSaveGame();

        // Both run in turn. Each returns at once on the trial build; on the full build each merges
        // any trial progress it can read into saveGame.
        ProcessTrialSaveGameViaContentProvider();
        ProcessTrialSaveGameViaFileSystem();

        BaseGameServices.loggingEnabled = debugLogEnabled;
        SaveGameData.loggingEnabled = debugLogEnabled;
        // gameServicesEnabled is static and may still be true from an earlier instance. Setting it
        // false here notifies native code only if it changes.
        setGameServicesEnabled(false);

        String gameServicesProvider = getString(R.string.game_services_provider);
        BaseGameServices.logDebug("GameServices: game services provider (from \\res\\values\\limbo.xml) is '" + gameServicesProvider + "'");
        // Only the exact value "GooglePlay" picks the Google Play backend. Any other value except
        // "None" is logged as unknown; every other case falls back to NullGameServices.
        if (gameServicesProvider.equals("GooglePlay")) {
            gameServices = new GooglePlayGameServices(this);
            gameServices.isSupported();
            BaseGameServices.logInfo("SaveGame", "GameServices: using GOOGLE PLAY game services");
        } else {
            if (!gameServicesProvider.equals("None")) {
                BaseGameServices.logError("SaveGame", "GameServices: unknown game services provider in limbo.xml configuration: '" + gameServicesProvider + "'");
            }
            gameServices = new NullGameServices(this);
            BaseGameServices.logInfo("SaveGame", "GameServices: NOT USING GAME SERVICES!");
        }
        gameServices.onCreate();

        hideSystemUi();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        // The window-insets listener is installed only on API 30 and above; the visibility
        // listener is always installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().getDecorView().setOnApplyWindowInsetsListener(new WindowInsetsListener(this));

        runOnUiThread(new KeepScreenOnRunnable(this));
        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logMemory("onDestroy");

        // Reset so the flag does not carry over. The fields themselves are per instance.
        aborting = false;

        // stop playing around with licenses
        if (licenseChecker != null) {
            // Synchronizes on the checker object while cleaning up and quitting the looper of its
            // handler.
            synchronized (licenseChecker) {
                licenseChecker.cleanup();
                licenseChecker.handler.getLooper().quit();
            }
        }
    }

    @Override
    public void onPause() {
        logMemory("onPause");
        super.onPause();
        logDebug("Render", "onPause unhooking choreographer");
        // The vsync callback is removed before the aborting check, so frame reporting stops even
        // for an aborted activity.
        Choreographer.getInstance().removeFrameCallback(vsyncCallback);
        if (aborting) return;
        // Undoes the gamepad listener registration done in onResume on TV devices.
        if (IsTVDevice()) {
            logInfo("TV", "Disable game controller checks");
            inputManager.unregisterInputDeviceListener(inputDeviceListener);
            inputManager = null;
            inputDeviceListener = null;
        }
        gameServices.activity.checkUiThread("GameServicesProxy.onPause");
        BaseGameServices.logDebug("GameServices: onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("Render", "onResume: re-hooking choreographer");
        // Posted before the aborting check, matching onPause, which always removes it.
        Choreographer.getInstance().postFrameCallback(vsyncCallback);
        if (aborting) return;
        gameServices.activity.checkUiThread("GameServicesProxy.onResume");
        BaseGameServices.logDebug("GameServices: onResume()");
        if (IsTVDevice()) {
            logInfo("TV", "Enable game controller checks");
            logVerbose("TV", "using input device add/remove callbacks for game controller checks");
            // With a null handler, callbacks arrive on the calling thread's looper, which is the
            // main thread here.
            inputManager = (InputManager)getSystemService(Context.INPUT_SERVICE);
            inputDeviceListener = new GamepadListener(this);
            inputManager.registerInputDeviceListener(inputDeviceListener, null);
        }

        logMemory("onResume");
    }

    @Override
    public void onStart() {
        logMemory("onStart");
        super.onStart();
        logInfo("Render", "onStart");
        if (aborting) return;

        gameServices.onStart();
        // Each start resets the achievement retry counter.
        achievementRetries = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (aborting) return;
        gameServices.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Known trim levels are logged by name; any other level keeps its number, for example
        // "onTrimMemory 5".
        String msg = "onTrimMemory " + level;
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            msg = "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            msg = "onTrimMemory TRIM_MEMORY_RUNNING_LOW";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            msg = "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            msg = "onTrimMemory TRIM_MEMORY_BACKGROUND";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            msg = "onTrimMemory TRIM_MEMORY_COMPLETE";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            msg = "onTrimMemory TRIM_MEMORY_MODERATE";
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            msg = "onTrimMemory TRIM_MEMORY_UI_HIDDEN";
        }
        logError("Jave", msg);

        logMemory("onTrimMemory");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logError("Jave", "onLowMemory (onTrimMemory TRIM_MEMORY_COMPLETE)");

        logMemory("onLowMemory");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the game-services object; super is not called.
        gameServices.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        logInfo("Java", "onWindowFocusChanged");
        if (hasFocus) {
            logInfo("Java", "onWindowFocusChanged - Has Focus");
            logInfo("SysUi", "Will hide system ui in 3 seconds");
            // Schedules the system UI to hide after 3000 ms, then starts a license check. This
            // happens each time focus returns, so each return builds a new checker.
            handler.postDelayed(hideUiRunnable, 3000);
            checkLicense();
        }
    }

    /**
     * Runs only when the provider resource is "GooglePlay", the backend reports support and
     * license checks are not disabled. The Android ID is passed to the request data, or null if
     * reading it throws.
     */
    public void checkLicense() {
        logInfo("Render", "checkLicense");

        if (getString(R.string.game_services_provider).equals("GooglePlay") && gameServices.isSupported() && !LicenseConfig.licenseCheckDisabled) {
            String androidId = null;
            try {
                logInfo("Render", "Checking License");
                androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                logError("Render", "Call to Settings.Secure.getString threw exception: " + e.getMessage());
                androidId = null;
            }

            if (licenseChecker != null) {
                licenseChecker = null;
            }

            // Inside this branch licenseCheckDisabled is always false, so the second key string is
            // the one passed.
            licenseChecker = new LicenseChecker(this, new LicenseCallbackWrapper(this, new LicenseRequestData(LicenseConfig.salt, getPackageName(), androidId)), LicenseConfig.licenseCheckDisabled ? "YOUR_TRIAL_LICENSE_PUBLIC_KEY" : "YOUR_LICENSE_PUBLIC_KEY");
            licenseChecker.checkAccess(new LicenseCheckerCallback(licenseChecker, this));
        }
    }

    public void onSystemUiVisibilityChanged(int visibility) {
        // When the hide-navigation flag is clear, the navigation bar is showing, so hiding is
        // scheduled again after 3000 ms. Repeated changes post repeated runnables.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            handler.postDelayed(hideUiRunnable, 3000);
        }
    }

    /**
     * The getters read saveGame directly on the calling thread. The setters post their change to
     * the UI thread.
     */
    public int SaveGame_GetLastSavePoint() {
		return saveGame.lastSavepoint;
	}

    public void SaveGame_SetLastSavePoint(final int lastSavePoint) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise. After the
        // change, onSaveGameUpdated writes both the local and the cloud copy.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logInfo("SaveGame", "NEW lastsavepoint = " + lastSavePoint);
                saveGame.setLastSavepoint(lastSavePoint);
                onSaveGameUpdated(LimboActivity.this);
            }
        });
    }

    public boolean SaveGame_GetAutoResume() {
		return saveGame.autoresume;
	}

    public void SaveGame_SetAutoResume(final boolean autoResume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logInfo("SaveGame", "NEW autoresume = " + autoResume);
                saveGame.setAutoresume(autoResume);
                onSaveGameUpdated(LimboActivity.this);
            }
        });
    }

    public int SaveGame_GetSavePointReached() {
		return saveGame.savepointReached;
	}

    public void SaveGame_SetSavePointReached(final int savePointReached) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logInfo("SaveGame", "NEW savepointreached = " + savePointReached);
                saveGame.setSavepointReached(savePointReached);
                onSaveGameUpdated(LimboActivity.this);
            }
        });
    }

    public int SaveGame_GetAchievementBitfield() {
		return saveGame.achievements;
	}

    public void SaveGame_SetAchievementBitfield(final int achievementBitfield) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logInfo("SaveGame", "NEW achievements = " + achievementBitfield);
                saveGame.setAchievements(achievementBitfield);
                onSaveGameUpdated(LimboActivity.this);
            }
        });
    }

    public int GetGamma() {
        NullableValue<Integer> maybe_gammaLevel = getIntPreference(getGamePreferences(), "gamma");
        // Defaults to 10 when the preference is missing. getIntPreference treats a stored -1 as
        // missing, so a saved gamma of -1 reads back as 10.
        int gammaLevel = maybe_gammaLevel.hasValue ? maybe_gammaLevel.getValue() : 10;
        logInfo("TV", "Current gamma is " + gammaLevel);
        return gammaLevel;
    }

    public void SetGamma(int value) {
        writeIntPreference(getGamePreferences(), "gamma", value);
    }

    public boolean IsTrialCompleted() {
        NullableValue<Boolean> maybe_trialcompleted = getBooleanPreference(getGamePreferences(), "trialcompleted");
        // Defaults to false when the preference is missing or stored with another type.
        boolean trialcompleted = maybe_trialcompleted.hasValue ? maybe_trialcompleted.getValue() : false;
        logInfo("TV", "Current trial completed setting is " + trialcompleted);
        return trialcompleted;
    }

    public void SetTrialCompleted(boolean value) {
        writeBooleanPreference(getGamePreferences(), "trialcompleted", value);
    }

    public void UnlockAchievement(final int achievementId) {
		// With services disabled, the unlock is dropped. When the backend is not supported at all,
		// a toast is shown instead, with the first "_" in the localized text replaced by the id,
		// for example "_" becoming "7" for achievement 7.
		if (!gameServicesEnabled) {
			logWarning("SaveGame", "Cannot unlock achievement " + achievementId + " - game services aren't enabled");
			
			if (!gameServices.isSupported()) {
			    showToast(getLocalizedString(R.string.limbo_string_achievement_unlocked).replaceFirst("_", String.valueOf(achievementId)));
			}
            return;
        }
		
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logInfo("SaveGame", "Unlocked achievement "+achievementId);
				gameServices.unlockAchievement(achievementId);
            }
        });
    }

    public void ShowAchievementsUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The support check runs on the UI thread when the posted runnable executes, not
                // when the request is made.
                if (gameServices.isSupported()) {
                    logInfo("Achievements", "Show Achievements requested");
                    gameServices.showAchievementsUi();
                } else {
                    logError("Achievements", "The Game Services UI can't be shown - game services not supported");
                }
            }
        });
    }

    public void SynchronizeGameServices() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted because requestCloudSaveGame checks for the UI thread.
                requestCloudSaveGame();
            }
        });
    }

    public void ClearGameProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				// Starts over from an empty SaveGameData marked as demo. When services are
				// enabled, that empty save is uploaded directly through gameServices, bypassing
				// the fetching and trial checks in saveCloudSaveGame, and achievements are reset.
				saveGame = new SaveGameData();
                saveGame.isDemo = true;
				
				if (gameServicesEnabled) {
                    byte[] data = saveGame.serialize();
                    if (saveGame.verifySerialization(data)) {
                        gameServices.saveCloudData(data);
                        logInfo("SaveGame", "Cleared CLOUD save game! current = " + saveGame);
                    } else {
                        logError("SaveGame", "Could clear cloud save data: Error serializing save game (version " + 3 + ") " + saveGame + "!");
                        Objects.toString(saveGame);
                    }
					gameServices.resetAchievements();
				}
				
				// Restores the flag to match this build before the local write.
				saveGame.isDemo = IsTrial();
                // Clears every key in the preference file, not just the save fields, so gamma,
                // trialcompleted, savegameowner and runtimeversioncode go too. With
                // runtimeversioncode gone, the next launch deletes and re-extracts the asset
                // cache.
                removeAllPreferences();
				saveLocalSaveGame();
            }
        });
        // The confirmation toast is not localized and is queued without waiting for the clear to
        // finish.
        showToast("Game progress and achievements CLEARED!");
    }

	/*
		 * Joypad/Keyboard
		 */

    public boolean IsTVDevice() {
        // A device counts as a TV if the UI mode is television or the package manager reports the
        // named TV feature.
        boolean isTV = (((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        isTV |= getPackageManager().hasSystemFeature("com.google.android.tv");
        return isTV;
    }

    public void DetectControls() {
        logDebug("GC", "****** Java's DetectControls() called.");
        // Uses the first device findGamepadDevice returns. With no device, every gamepad field
        // keeps the values from the last successful call.
        InputDevice gamepad = findGamepadDevice();
        if (gamepad != null) {
            KeyCharacterMap characterMap = gamepad.getKeyCharacterMap();

            int buttonCount = 0;
            // First pass counts the supported buttons so the array can be sized exactly. hasKeys
            // returns one boolean per code asked about, so [0] is the answer for this code.
            if (characterMap != null) {
                for (int i = 0; i < gamepadKeyCodes.length; ++i) {
                    int code = gamepadKeyCodes[i];
                    characterMap.getDisplayLabel(code);
                    buttonCount += gamepad.hasKeys(code)[0] ? 1 : 0;
                }
            }

            gamepadButtonCodes = new int[buttonCount];
            // The filling pass runs only when at least one button was counted. A null key
            // character map gives a count of 0, so characterMap is never used here when it is
            // null.
            if (buttonCount > 0) {
                int counter = 0;
                for (int i = 0; i < gamepadKeyCodes.length; ++i) {
                    int code = gamepadKeyCodes[i];
                    characterMap.getDisplayLabel(code);
                    boolean found = gamepad.hasKeys(code)[0];
                    if (found) {
                        gamepadButtonCodes[counter++] = code;
                    }
                }
            }
        }

        if (gamepad != null) {
            // One entry per motion range. A device may report the same axis for several sources,
            // and each such pair takes its own slot.
            List<InputDevice.MotionRange> ranges = gamepad.getMotionRanges();
            int numAxes = ranges.size();

            gamepadDeviceId = gamepad.getId();
            gamepadVendorId = gamepad.getVendorId();
            gamepadProductId = gamepad.getProductId();

            gamepadAxisCodes = new int[numAxes];
            gamepadAxisMinVals = new float[numAxes];
            gamepadAxisMaxVals = new float[numAxes];
            gamepadAxisSources = new int[numAxes];

            int axisNum = 0;
            for (InputDevice.MotionRange mr : ranges) {
                gamepadAxisCodes[axisNum] = mr.getAxis();
                gamepadAxisMinVals[axisNum] = mr.getMin();
                gamepadAxisMaxVals[axisNum] = mr.getMax();

                int motionRangeSource = mr.getSource();
                gamepadAxisSources[axisNum] = motionRangeSource;

                axisNum++;
            }
        }
    }

    public void DumpControls() {
        logDebug("GC", "****** Dump Controls");

        String aux = "";

        InputDevice gamepad = findGamepadDevice();

        if (gamepad != null) {
            aux += "Joystick attached: "+gamepad.getName()+"\n";

            // Axis data comes from the last DetectControls call while the device name is looked up
            // again, so the two may describe different devices if controllers changed since.
            int numAxes = gamepadAxisCodes.length;
            if (numAxes > 0) {
                for (int axisNum = 0; axisNum < numAxes; ++axisNum) {
                    int axisId = gamepadAxisCodes[axisNum];
                    float minVal = gamepadAxisMinVals[axisNum];
                    float maxVal = gamepadAxisMaxVals[axisNum];
                    int source = gamepadAxisSources[axisNum];
                    // Only the class bits of the source are tested, in a fixed order, and the
                    // first match names it. A source with both button and pointer bits shows as
                    // "Button".
                    int sourceClass = source & InputDevice.SOURCE_CLASS_MASK;
                    String sourceClassStr = "";
                    if ((sourceClass & InputDevice.SOURCE_CLASS_BUTTON) != 0) {
                        sourceClassStr = "Button";
                    } else if ((sourceClass & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        sourceClassStr = "Pointer";
                    } else if ((sourceClass & InputDevice.SOURCE_CLASS_TRACKBALL) != 0) {
                        sourceClassStr = "Trackball";
                    } else if ((sourceClass & InputDevice.SOURCE_CLASS_POSITION) != 0) {
                        sourceClassStr = "Position";
                    } else if ((sourceClass & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                        sourceClassStr = "Joystick";
                    } else {
                        sourceClassStr += "Unknown";
                    }

                    aux += "\tAxis["+axisNum+"]: " + MotionEvent.axisToString(axisId)+" (" + minVal + ", " + maxVal + ") from source class "+sourceClassStr+"\n";
                }
            } else {
                aux += "\tNo axes found\n";
            }
        } else {
            aux += "Joystick NOT available\n";
        }

        String buttons = "";
        int numKeys = gamepadButtonCodes.length;
        if (numKeys > 0) {
            for (int keyNum = 0; keyNum < numKeys; ++keyNum) {
                int keyCode = gamepadButtonCodes[keyNum];
                buttons += "\tButton["+keyNum+"]: " + KeyEvent.keyCodeToString(keyCode) + "\n";
            }
        } else {
            buttons = "\tNo buttons found\n";
        }
        logDebug("GC", aux + buttons);

        logDebug("GC", "****** Dump Controls - DONE");
    }

    public float GetScreenXdpi() {
		logInfo("GC", "* Screen stats: ");
		logInfo("GC", "*  width (pixels) " + getResources().getDisplayMetrics().widthPixels);
		logInfo("GC", "*  height (pixels) " + getResources().getDisplayMetrics().heightPixels);
		logInfo("GC", "*  dpi " + getResources().getDisplayMetrics().densityDpi);
        logInfo("GC", "*  xdpi " + getResources().getDisplayMetrics().xdpi);
        logInfo("GC", "*  ydpi " + getResources().getDisplayMetrics().ydpi);
		logInfo("GC", "*  logical density (dp factor) " + getResources().getDisplayMetrics().density);
	    return getResources().getDisplayMetrics().xdpi;
    }

    public float GetScreenYdpi() {
        return getResources().getDisplayMetrics().ydpi;
    }

    /*
		 * Cached obb/apk
		 */

    public static boolean deleteRecursively(File path) {
        boolean ok = true;
        if (path.isDirectory()) {
            String[] children = path.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = new File(path, children[i]);
                    ok = deleteRecursively(child) && ok;
                    ok = child.delete() && ok;
                }
            }
        }
        return ok;
    }

    /**
     * Compares the byte count in the needed_storage resource with the usable space under the cache
     * root. A missing value throws AssertionError; a non-numeric value throws
     * NumberFormatException, which is not caught here.
     */
    public boolean CheckIfFreeStorageIsEnough() {
        final String needed_storage = getString(R.string.needed_storage);
        if (TextUtils.isEmpty(needed_storage)) {
            throw new AssertionError("Missing needed_storage configuration. Should be in /res/values/storage.xml which is a link made by a setup_environment_for_****.bat script");
        }

        long needed = Long.parseLong(needed_storage);
        final float needed_mb = needed / (1024*1024f);
        logDebug("Resource", "Needed storage (from \\res\\values\\storage.xml) is '" + needed_mb + " MB ("+needed+" bytes)");

        String path = GetLimboCachedAssetsPath();
        File cache_root = new File(path);
        long free_space = cache_root.getUsableSpace();
        final float free_mb = free_space / (1024 * 1024f);
        logVerbose("Resource", "Free storage: " + free_mb + " MB ("+free_space+" bytes) in cache dir '" + path + "'");
        // The toast shows the shortfall in whole mebibytes, rounded down. Needing 300 MiB with
        // 100.5 MiB free gives 199 MiB, which replaces the first "_" in the message.
        if (needed > free_space) {
            logError("Resource", "Not enough space available for Limbo resources cache! Needed " + needed_mb + " MB, available " + free_mb);
            long required_free = (needed - free_space) / (1024*1024);
            showToast(getLocalizedString(R.string.limbo_string_insufficient_free_storage).replaceFirst("_", String.valueOf(required_free)));
            return false;
        }

        return true;
    }

    /**
     * Compares the version code stored at the last run with this package's version code and wipes
     * the asset cache when they differ, so assets from an older APK are not reused.
     */
    public void ClearOutdatedAssets() {
        SharedPreferences prefs = getGamePreferences();
        NullableValue<String> maybeLastRunVersionCode = getStringPreference(prefs, "runtimeversioncode");
        String lastRunVersionCode = maybeLastRunVersionCode.hasValue ? maybeLastRunVersionCode.getValue() : "";
        logVerbose("Resource", "lastRunVersionCode = " + lastRunVersionCode);

        String thisRunVersionCode = "";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // On API 28 and above, the long version code is cut to an int before being turned into
            // a string.
            int v = (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
            thisRunVersionCode = "" + v;
        } catch (PackageManager.NameNotFoundException e) {
            logWarning("Resource", "Failed getting app's versionCode for this pkg " + getPackageName());
            e.printStackTrace();
            getPackageName();
        }
        logVerbose("Resource", "thisRunVersionCode = " + thisRunVersionCode);

        // An empty stored value counts as changed, so the first run always clears. If the version
        // lookup fails, "" is stored, which makes every later launch clear again.
        boolean deleteAssets = TextUtils.isEmpty(lastRunVersionCode) || !lastRunVersionCode.equals(thisRunVersionCode);
        logVerbose("Resource", "deleteAssetsFromCache = " + deleteAssets);
        if (deleteAssets) {
            logVerbose("Resource", "Updating shared pref keyRuntimeVersionCode = " + thisRunVersionCode);
            // The new version is stored before deleting, so a failed deletion is not retried on
            // the next launch.
            writeStringPreference(prefs, "runtimeversioncode", thisRunVersionCode);

            String path = GetLimboCachedAssetsPath();
            logVerbose("Resource", "Deleting recursively path " + path);
            try {
                File f = new File(path);
                if (f.isDirectory()) {
                    deleteRecursively(f);
                }
            } catch (Exception e) {
                logWarning("Resource", "Failed recursive deleting path " + path);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when no OBB is needed (Amazon, no name, or "None") and false while a download
     * is still running. Otherwise it unpacks the OBB zip into the cache root and returns whether
     * that worked.
     */
    public boolean ExtractOBB() {
        String obbName;
        String obbFile;

        if (android.os.Build.MANUFACTURER.equals("Amazon")) {
            return true;
        }

        if (obbDownloading) {
            logInfo("Resource", "OBB: ExtractOBB() file is downloading...");
            return false;
        }
        // Reaching this point with obbWasDownloading still set means the download has ended, so
        // the flag is cleared.
        if (obbWasDownloading) {
            logWarning("Resource", "OBB: ExtractOBB() file should be downloaded now! obbWasDownloading = false");
            obbWasDownloading = false;
        }

        obbName = getString(R.string.obb_file_name);
        logDebug("Resource", "OBB: file name (from \\res\\values\\obb_version.xml) is '" + obbName + "'");

        if (TextUtils.isEmpty(obbName) || obbName.equals("None")) {
            return true;
        }

        obbFile = findObbPath(obbName);
		String cachedAssetsPath = "";

        if (TextUtils.isEmpty(obbFile)) {
            logError("Resource", "OBB: Could not locate OBB file!");
            showToast(getLocalizedString(R.string.limbo_string_missing_obb));
            return false;
        }

        logDebug("Resource", "OBB: file is located here: '" + obbFile + "'. Unzipping...");
        cachedAssetsPath = GetLimboCachedAssetsPath();

        boolean ok = false;
        try {
            FileInputStream fis = new FileInputStream(obbFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry;
            boolean shouldExtractOBB = false;
            byte[] buffer = null;
            int existingFiles = 0;
            ok = false;

            try {
                while ((zipEntry = zis.getNextEntry()) != null) {
                    String filename = zipEntry.getName();

                    if (!zipEntry.isDirectory()) {
                        String path = cachedAssetsPath + filename;
                        File f = new File(path);
                        // Each entry's canonical path must lie under the canonical cache root plus
                        // a separator. An entry such as "../x" throws IOException, which ends
                        // extraction with ok false.
                        if (!f.getCanonicalPath().startsWith(new File(cachedAssetsPath).getCanonicalPath() + File.separator)) {
                            throw new IOException("OBB entry outside the cache folder: " + filename);
                        }
                        boolean exists = f.exists();
                        // Zip entries with unknown size report -1, which never equals a file
                        // length, so such entries are always rewritten.
                        boolean sameSize = exists ? (f.length() == zipEntry.getSize()) : false;

                        if (!exists || !sameSize) {
                            if (!shouldExtractOBB) {
                                logInfo("Resource", "Found missing OBB files. OBB will be extracted.");
                                shouldExtractOBB = true;
                            }

                            // Parent directories are created on demand because directory entries
                            // are skipped.
                            f.getParentFile().mkdirs();
                            FileOutputStream fos = new FileOutputStream(path);
                            try {
                                int c;
                                // The 1 KB buffer is allocated only once something has to be
                                // written, and then shared by all entries.
                                if (buffer == null) {
                                    buffer = new byte[1024];
                                }
                                while ((c = zis.read(buffer)) != -1) {
                                    fos.write(buffer, 0, c);
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } else {
                            // Same shortcut as the APK assets: if the first two file entries
                            // already exist with matching sizes before anything is missing, the
                            // rest is assumed present and the method reports success.
                            if (!shouldExtractOBB) {
                                existingFiles++;
                                if (existingFiles >= 2) {
                                    zis.closeEntry();
                                    zis.close();
                                    logDebug("Resource", "Found 2 extractd OBB files. Assuming the rest is also there. OBB will NOT be extracted.");
                                    ok = true;
                                    break;
                                }
                            }
                        }
                    }

                    zis.closeEntry();
                }
                // Reached after a full pass or after the shortcut break. An IOException skips it,
                // leaving ok false.
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    zis.close();
                } catch (IOException e) {
                    // A failure while closing the stream makes the result false even after a full
                    // pass.
                    ok = false;
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (!ok) {
            // If reading may have failed for lack of permission, the storage permission is
            // requested once, with request code 1, together with a toast. Otherwise a failure
            // toast is shown.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!permissionRequested) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    permissionRequested = true;
                    showToast(getLocalizedString(R.string.limbo_string_resource_unpack_permissions_needed));
                }
            } else {
                logError("Resource", "OBB: Failed to unpack all Limbo resources!");
                showToast(getLocalizedString(R.string.limbo_string_resource_unpack_fail));
            }
        }
        {
            long free_space = new File(cachedAssetsPath).getUsableSpace();
            final float free_mb = free_space / (1024 * 1024f);
            logVerbose("Resource", "OBB: Free storage after unzipping: " + free_mb + " MB ("+free_space+" bytes)");
        }

        return ok;
    }

	/*
		 * platform specific routines
		 */

    public String GetLimboCachedAssetsPath() {
        // Computed once per instance. Later calls return the same path even if storage state
        // changes.
        if (cachedAssetsPath != null) {
            return cachedAssetsPath;
        }

        useExternalCache = useExternalCache && !android.os.Build.MANUFACTURER.equals("Amazon");

        File cacheDir = null;

        // External cache is used only when allowed, not on an Amazon device, and storage state is
        // "mounted". A null external directory falls back to internal.
        if (useExternalCache && "mounted".equals(Environment.getExternalStorageState())) {
            cacheDir = getExternalCacheDir();

            String msg = "EXTERNAL storage cache: ";
            if (cacheDir != null) {
                msg += cacheDir.getAbsolutePath();
                logInfo("Resource", "Using " + msg);
            } else {
                msg += "NONE!";
                logWarning("Resource", msg);
            }
        }

        if (cacheDir == null) {
            cacheDir = getCacheDir();
            String msg = "INTERNAL storage cache: " + cacheDir.getAbsolutePath();
            logInfo("Resource", "Using " + msg);
        }

        // The trailing separator lets callers append relative names, for example "data/x",
        // directly.
        cachedAssetsPath = cacheDir.getAbsolutePath() + File.separator;
        return cachedAssetsPath;
    }

    /**
     * Builds one line such as "maker model (device); SDK n; ABIs (32bit) … (64bit) …; RAM 3.5 GB
     * (/proc/meminfo: first line)". The ABI and RAM parts are computed on the first call and
     * reused.
     */
    public String GetDeviceDescription() {
        String description = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")";
        description += "; SDK " + android.os.Build.VERSION.SDK_INT;

        if (abiDescription == null) {
            abiDescription = "";

            // Below API 21 the ABI part stays empty, because the two ABI lists are only read on 21
            // and above.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abiDescription += "(32bit) ";
                if (android.os.Build.SUPPORTED_32_BIT_ABIS.length == 0) abiDescription += "_none_ ";
                for (int i = 0; i < android.os.Build.SUPPORTED_32_BIT_ABIS.length; ++i) {
                    abiDescription += android.os.Build.SUPPORTED_32_BIT_ABIS[i] + " ";
                }
                abiDescription += "(64bit) ";
                if (android.os.Build.SUPPORTED_64_BIT_ABIS.length == 0) abiDescription += "_none_ ";
                for (int i = 0; i < android.os.Build.SUPPORTED_64_BIT_ABIS.length; ++i) {
                    abiDescription += android.os.Build.SUPPORTED_64_BIT_ABIS[i] + " ";
                }
            }
        }

        description += "; ABIs " + abiDescription;

        if (ramDescription == null) {
            ramDescription = "";

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            ramDescription += formatBytes(memoryInfo.totalMem);

            String idleFrequency = null;
            // Only the first line of /proc/meminfo is appended. If it cannot be read, only the
            // total from ActivityManager is shown.
            try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
                idleFrequency = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                idleFrequency = null;
            }
            if (idleFrequency != null) ramDescription += " (/proc/meminfo: " + idleFrequency + ")";
        }

        description += "; RAM " + ramDescription;

        return description;
    }

    /**
     * Always clears obbDownloading. The existence and size checks only log errors, and the method
     * returns nothing either way.
     */
    public static void onObbDownloadComplete(String pathToFile) {
        obbDownloading = false;

        if (pathToFile == null) {
            return;
        }

        File file = new File(pathToFile);
        if (!file.exists()) {
            Log.e("Limbo-" + "Resource", "OBB: download is complete, but can't find downloaded file " + pathToFile);
            return;
        }

        if (obbExpectedSize != 0 && file.length() != obbExpectedSize) {
            Log.e("Limbo-" + "Resource", "OBB: download is complete, but file size (" + file.length() + ") does not match the expected size (" + obbExpectedSize + ") for " + pathToFile);
            return;
        }

        return;
    }

    /**
     * Full build only: reads the trial's save fields from a content provider at the api_authority
     * resource and merges them into saveGame. The merge is skipped when both owners are known and
     * differ.
     */
    private void ProcessTrialSaveGameViaContentProvider() {
        final boolean trial = IsTrial();
        logVerbose("ContentProvider - SaveGame", "(Java) ProcessTrialSaveGameViaContentProvider() called");
        if (trial) {
            logInfo("ContentProvider - Java", "**** This is a TRIAL version of the game ****");
            logDebug("ContentProvider - SaveGame", "(java) FIND TRIAL: this is the TRIAL");
            return;
        }
        logInfo("ContentProvider - Java", "**** This is the FULL version of the game ****");

        SharedPreferences prefs = getGamePreferences();
        logInfo("ContentProvider - SaveGame", "(Java) SharedPreferences: writing 'trialSaveGameProcessed' = true");
        // Marks the trial as processed before reading anything. The mark is written even if
        // nothing can be read.
        prefs.edit().putBoolean("trialSaveGameProcessed", true).commit();

        Context context = getApplicationContext();
        PreferencesProvider trialLimbo = new PreferencesProvider(context, context.getString(R.string.api_authority));

        SaveGameData trialSaveGame = new SaveGameData();

        String prettyKey;

        prettyKey = "lastsavepoint";
        NullableValue<Integer> trialSaveGame_lastsavepoint = trialLimbo.getInteger(prettyKey);
        if (trialSaveGame_lastsavepoint.hasValue) {
            Integer value = (Integer) PreferenceLog.logValue(trialSaveGame_lastsavepoint, new StringBuilder("(Java) FIND TRIAL: got 'lastsavepoint' = "), this, "ContentProvider - SaveGame");
            trialSaveGame.setLastSavepoint(value);
        }

        prettyKey = "savepointreached";
        NullableValue<Integer> trialSaveGame_savepointreached = trialLimbo.getInteger(prettyKey);
        if (trialSaveGame_savepointreached.hasValue) {
            Integer value = (Integer) PreferenceLog.logValue(trialSaveGame_savepointreached, new StringBuilder("(Java) FIND TRIAL: got 'savepointreached' = "), this, "ContentProvider - SaveGame");
            trialSaveGame.setSavepointReached(value);
        }

        prettyKey = "achievements";
        NullableValue<Integer> trialSaveGame_achievements = trialLimbo.getInteger(prettyKey);
        if (trialSaveGame_achievements.hasValue) {
            Integer value = (Integer) PreferenceLog.logValue(trialSaveGame_achievements, new StringBuilder("(Java) FIND TRIAL: got 'achievements' = "), this, "ContentProvider - SaveGame");
            trialSaveGame.setAchievements(value);
        }

        prettyKey = "autoresume";
        NullableValue<Boolean> trialSaveGame_autoresume;
        try {
            Uri uri = trialLimbo.buildUri(prettyKey, "Boolean");
            // The boolean and string fields are queried directly rather than through a provider
            // getter. A null cursor, no rows or an exception all leave the value empty.
            Cursor cursor = trialLimbo.resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                Logger.error("LimboPreferencesReceiver", "ContentProvider returned a null cursor in GetBoolean for key = " + prettyKey);
                trialSaveGame_autoresume = new NullableValue<>();
            } else {
                trialSaveGame_autoresume = new NullableValue<>();
                if (cursor.moveToFirst()) {
                    trialSaveGame_autoresume = new NullableValue<>(Boolean.parseBoolean(cursor.getString(0)));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error("LimboPreferencesReceiver", "ContentProvider threw exception = " + e.getMessage() + "in method GetBoolean for key = " + prettyKey);
            trialSaveGame_autoresume = new NullableValue<>();
        }
        if (trialSaveGame_autoresume.hasValue) {
            Boolean value = (Boolean) PreferenceLog.logValue(trialSaveGame_autoresume, new StringBuilder("(Java) FIND TRIAL: got 'autoresume' = "), this, "ContentProvider - SaveGame");
            trialSaveGame.setAutoresume(value);
        }

        prettyKey = "savegameowner";
        NullableValue<String> trialSaveGameOwner_string;
        try {
            Uri uri = trialLimbo.buildUri(prettyKey, "String");
            Cursor cursor = trialLimbo.resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                Logger.error("LimboPreferencesReceiver", "ContentProvider returned a null cursor in GetString for key = " + prettyKey);
                trialSaveGameOwner_string = new NullableValue<>();
            } else {
                trialSaveGameOwner_string = new NullableValue<>();
                if (cursor.moveToFirst()) {
                    trialSaveGameOwner_string = new NullableValue<>(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error("LimboPreferencesReceiver", "ContentProvider threw exception = " + e.getMessage() + "in method GetString for key = " + prettyKey);
            trialSaveGameOwner_string = new NullableValue<>();
        }
        String trialSaveGameOwner = "";
        if (trialSaveGameOwner_string.hasValue) {
            logInfo("ContentProvider - SaveGame", "(Java) FIND TRIAL: got '" + prettyKey + "' = " + trialSaveGameOwner_string.getValue().hashCode());
            trialSaveGameOwner = trialSaveGameOwner_string.getValue();
            // A stored null owner is treated as empty, so it never blocks the merge.
            if (trialSaveGameOwner == null) {
                trialSaveGameOwner = "";
            }
        }

        // The merge is refused only when both owners are non-empty and different. For example,
        // trial "A" with local "" merges and adopts "A", while trial "A" with local "B" is
        // ignored.
        if (!trialSaveGameOwner.equals("") && !saveGameOwner.equals("") && !trialSaveGameOwner.equals(saveGameOwner)) {
            logError("ContentProvider - SaveGame", "(Java) FIND TRIAL: ignorring trial save game due to different save game owners: trial " + trialSaveGameOwner.hashCode() + "' != current " + saveGameOwner.hashCode());
        } else {
            logInfo("ContentProvider - SaveGame", "(Java) FIND TRIAL: merging local save game with trial save game from player " + trialSaveGameOwner.hashCode());
            logInfo("ContentProvider - SaveGame", "(Java) FIND TRIAL: current (before) = " + saveGame + "', player = " + saveGameOwner.hashCode());

            SaveGameData merged = SaveGameData.merge(trialSaveGame, saveGame, false);
            // The merged save keeps the local demo flag, so the trial's flag does not change the
            // full build's status.
            merged.isDemo = saveGame.isDemo;
            saveGame = merged;

            // An empty local owner takes the trial owner, both in memory and in preferences.
            if (saveGameOwner.equals("")) {
                logInfo("ContentProvider - SaveGame", "(Java) FIND TRIAL: updating save game player from " + saveGameOwner.hashCode() + " (empty) to " + trialSaveGameOwner.hashCode());
                saveGameOwner = trialSaveGameOwner;
                writeStringPreference(prefs, "savegameowner", trialSaveGameOwner);
            }

            logInfo("ContentProvider - SaveGame", "(Java) FIND TRIAL: current (after) = " + saveGame + "', player = " + saveGameOwner.hashCode());

            saveLocalSaveGame();
        }

        logVerbose("ContentProvider - SaveGame", "(Java)  FIND TRIAL: DONE");
	}

    /**
     * Trial status depends only on the package name: true only when the running package is exactly
     * "com.solsalin.limbo".
     */
    public boolean IsTrial() {
        String appName = getPackageName();
        return appName.equals("com.solsalin.limbo");
    }

    /**
     * Full build only: opens the trial package's context and reads its preference file with the
     * same name used here, then merges exactly as the content-provider path does. It returns
     * quietly if that context cannot be created.
     */
    private void ProcessTrialSaveGameViaFileSystem() {
        final boolean trial = IsTrial();
        logVerbose("FileSystem - SaveGame", "(Java) ProcessTrialSaveGameViaFileSystem() called");
        if (trial) {
            logInfo("FileSystem - Java", "**** This is a TRIAL version of the game ****");
            logDebug("FileSystem - SaveGame", "(java) FIND TRIAL: this is the TRIAL");
            return;
        }
        logInfo("FileSystem - Java", "**** This is the FULL version of the game ****");

        final SharedPreferences prefs = getGamePreferences();
        logInfo("FileSystem - SaveGame", "(Java) SharedPreferences: writing 'trialSaveGameProcessed' = true");
        prefs.edit().putBoolean("trialSaveGameProcessed", true).commit();

        Context trialContext = null;
        try {
            trialContext = getApplicationContext().createPackageContext("com.solsalin.limbo", 0);
        } catch (PackageManager.NameNotFoundException e) {
            logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: trial app not found");
            return;
        } catch (SecurityException e) {
            logWarning("FileSystem - SaveGame", "(Java) FIND TRIAL: trial app not found (create trial context failed with '" + e.toString() + "')");
            e.printStackTrace();
            return;
        }
        // Mode 0 is MODE_PRIVATE. Reading another package's file succeeds only if the platform
        // allows access to it.
        final SharedPreferences trialPrefs = trialContext.getSharedPreferences(LimboPreferenceFile, 0);

        {
            // Only the number of trial keys is logged, as a diagnostic.
            Map<String, ?> allTrilKeyValues = trialPrefs.getAll();
            logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: there is " + allTrilKeyValues.size() + " saved preferences in the trial app");
        }

        SaveGameData trialSaveGame = new SaveGameData();

        String prettyKey;

        prettyKey = "lastsavepoint";
        NullableValue<Integer> trialSaveGame_lastsavepoint = getIntPreference(trialPrefs, prettyKey);
        if (trialSaveGame_lastsavepoint.hasValue) {
            Integer value = (Integer) PreferenceLog.logValue(trialSaveGame_lastsavepoint, new StringBuilder("(Java) FIND TRIAL: got 'lastsavepoint' = "), this, "FileSystem - SaveGame");
            trialSaveGame.setLastSavepoint(value);
        }

        prettyKey = "savepointreached";
        NullableValue<Integer> trialSaveGame_savepointreached = getIntPreference(trialPrefs, prettyKey);
        if (trialSaveGame_savepointreached.hasValue) {
            Integer value = (Integer) PreferenceLog.logValue(trialSaveGame_savepointreached, new StringBuilder("(Java) FIND TRIAL: got 'savepointreached' = "), this, "FileSystem - SaveGame");
            trialSaveGame.setSavepointReached(value);
        }

        prettyKey = "achievements";
        NullableValue<Integer> trialSaveGame_achievements = getIntPreference(trialPrefs, prettyKey);
        if (trialSaveGame_achievements.hasValue) {
            Integer value = (Integer) PreferenceLog.logValue(trialSaveGame_achievements, new StringBuilder("(Java) FIND TRIAL: got 'achievements' = "), this, "FileSystem - SaveGame");
            trialSaveGame.setAchievements(value);
        }

        prettyKey = "autoresume";
        NullableValue<Boolean> trialSaveGame_autoresume = getBooleanPreference(trialPrefs, prettyKey);
        if (trialSaveGame_autoresume.hasValue) {
            Boolean value = (Boolean) PreferenceLog.logValue(trialSaveGame_autoresume, new StringBuilder("(Java) FIND TRIAL: got 'autoresume' = "), this, "FileSystem - SaveGame");
            trialSaveGame.setAutoresume(value);
        }

        prettyKey = "savegameowner";
        NullableValue<String> trialSaveGameOwner_string = getStringPreference(trialPrefs, prettyKey);
        String trialSaveGameOwner = "";
        if (trialSaveGameOwner_string.hasValue) {
            logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: got '" + prettyKey + "' = " + trialSaveGameOwner_string.getValue().hashCode());
            trialSaveGameOwner = trialSaveGameOwner_string.getValue();
            if (trialSaveGameOwner == null) {
                trialSaveGameOwner = "";
            }
        }

        if (!trialSaveGameOwner.equals("") && !saveGameOwner.equals("") && !trialSaveGameOwner.equals(saveGameOwner)) {
            logError("FileSystem - SaveGame", "(Java) FIND TRIAL: ignorring trial save game due to different save game owners: trial " + trialSaveGameOwner.hashCode() + "' != current " + saveGameOwner.hashCode());
        } else {
            logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: merging local save game with trial save game from player " + trialSaveGameOwner.hashCode());
            logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: current (before) = " + saveGame + "', player = " + saveGameOwner.hashCode());

            SaveGameData merged = SaveGameData.merge(trialSaveGame, saveGame, false);
            merged.isDemo = saveGame.isDemo;
            saveGame = merged;

            if (saveGameOwner.equals("")) {
                logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: updating save game player from " + saveGameOwner.hashCode() + " (empty) to " + trialSaveGameOwner.hashCode());
                saveGameOwner = trialSaveGameOwner;
                writeStringPreference(prefs, "savegameowner", trialSaveGameOwner);
            }

            logInfo("FileSystem - SaveGame", "(Java) FIND TRIAL: current (after) = " + saveGame + "', player = " + saveGameOwner.hashCode());

            saveLocalSaveGame();
        }

        logVerbose("FileSystem - SaveGame", "(Java)  FIND TRIAL: DONE");
	}

    public void ShowMarketPlace() {
        String url = getString(R.string.LIMBO_full_game_appstore_link);
        logVerbose("Java", "Linking to full game in app store: " + url);
        // An empty link or "None" disables the store link. A device with nothing to handle the
        // VIEW intent only logs.
        if (!TextUtils.isEmpty(url) && !url.equals("None")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logWarning("Trial", "(Java) Failed to open app store link to full game: '" + e.toString() + "'");
                e.toString();
                e.printStackTrace();
            }
        }
    }

    /**
     * One preference file name serves this app's settings and save, and is also the name read from
     * the trial package.
     */
    private final String LimboPreferenceFile = "LIMBO_PREFERENCE_FILE_0";

    public SharedPreferences getGamePreferences() {
        return getSharedPreferences(LimboPreferenceFile, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty NullableValue when the key is missing or stored with another type; a
     * ClassCastException is logged and absorbed.
     */
    public NullableValue<Boolean> getBooleanPreference(SharedPreferences preferences, String key) {
        NullableValue<Boolean> maybe = new NullableValue<>();
        if (preferences.contains(key)) {
            try {
                maybe.setValue(preferences.getBoolean(key, false));
            } catch (ClassCastException e) {
                Logger.warn("\t SharedPreferences: read '" + key + "' FAILED: " + e.toString());
                e.printStackTrace();
            }
        } else {
            Logger.info("SaveGame", "\t SharedPreferences: '" + key + "' not found");
        }
        if (maybe.hasValue) {
            Logger.info("SaveGame", "\t SharedPreferences: read '" + key + "' = " + maybe.getValue());
        }
        return maybe;
    }

    public NullableValue<Integer> getIntPreference(SharedPreferences preferences, String key) {
        NullableValue<Integer> maybe = new NullableValue<>();
        if (preferences.contains(key)) {
            try {
                // -1 is the read default, so a stored -1 cannot be told apart from failure and is
                // returned as missing.
                int value = preferences.getInt(key, -1);
                if (value != -1) {
                    maybe.setValue(value);
                } else {
                    Logger.warn("\t SharedPreferences: Got default -1 when reading '" + key + "', but it's supposed to be there according to preferences.contains()");
                }
            } catch (ClassCastException e) {
                Logger.warn("\t SharedPreferences: read '" + key + "' FAILED: " + e.toString());
                e.printStackTrace();
            }
        } else {
            Logger.info("SaveGame", "\t SharedPreferences: '" + key + "' not found");
        }
        if (maybe.hasValue) {
            Logger.info("SaveGame", "\t SharedPreferences: read '" + key + "' = " + maybe.getValue());
        }
        return maybe;
    }

    public NullableValue<String> getStringPreference(SharedPreferences preferences, String key) {
        NullableValue<String> maybe = new NullableValue<>();
        if (preferences.contains(key)) {
            try {
                // A stored value is reported only as its hashCode, so owner strings never reach
                // the log in full.
                String value = preferences.getString(key, null);
                if (value != null) {
                    maybe.hasValue = true;
                    maybe.value = value;
                } else {
                    Logger.warn("\t SharedPreferences: Got default null when reading '" + key + "', but it's supposed to be there according to preferences.contains()");
                }
            } catch (ClassCastException e) {
                Logger.warn("\t SharedPreferences: read '" + key + "' FAILED: " + e.toString());
                e.printStackTrace();
            }
        } else {
            Logger.info("SaveGame", "\t SharedPreferences: '" + key + "' not found");
        }
        if (maybe.hasValue) {
            Logger.info("SaveGame", "\t SharedPreferences: read '" + key + "' = " + maybe.getValue().hashCode());
        }
        return maybe;
    }

    public void writeBooleanPreference(SharedPreferences preferences, String key, boolean value) {
        logVerbose("SaveGame", "\t SharedPreferences: writing '" + key + "' = " + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit() writes to disk synchronously on the calling thread; its boolean result is
        // ignored.
        editor.commit();
    }

    public void writeIntPreference(SharedPreferences preferences, String key, int value) {
        logVerbose("SaveGame", "\t SharedPreferences: writing '" + key + "' = " + value);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void writeStringPreference(SharedPreferences preferences, String key, String value) {
        logVerbose("SaveGame", "\t SharedPreferences: writing '" + key + "' = " + value.hashCode());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void removePreference(SharedPreferences preferences, String key) {
        logVerbose("SaveGame", "\t SharedPreferences: removing '" + key + "'");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
        // Reads the key back after commit and logs a warning if it is still present.
        if (preferences.contains(key)) {
            logWarning("SaveGame", "SharedPreferences: removing '" + key + "' failed!");
        }
    }

	/*
		 * misc
		 */

    public final void hideSystemUi() {
        int systemUiVisibility;
        String which;

        // Amazon devices get SYSTEM_UI_FLAG_VISIBLE, which clears the hide flags. Others get
        // immersive-sticky mode with the navigation bar hidden and the layout extended under it.
        if (Build.MANUFACTURER.equals("Amazon")) {
            which = "HideSystemUi_buggyAmazonDevice";

            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
        } else {
            which = "HideSystemUi_api19";

            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        logInfo("SysUi", which + "(" + systemUiVisibility + ")");
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Returns the current mode's refresh rate, cut to an int, on API 26 and above, and -1 below
     * that.
     */
    private int GetRefreshRate() {
        int maxRefreshRate = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Display display = getWindowManager().getDefaultDisplay();
            maxRefreshRate = (int) display.getMode().getRefreshRate();
        }

        return maxRefreshRate;
    }

    /**
     * Keeps only modes at the current physical resolution whose integer refresh rate is at least
     * 120 and a multiple of 60. From 60, 90, 120, 144 and 240 Hz it keeps 120 and 240. A rate of
     * 119.88 becomes 119 and is left out.
     */
    private void SetRefreshRateAndResolution() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getMode().getRefreshRate();
            int width = display.getMode().getPhysicalWidth();
            int height = display.getMode().getPhysicalHeight();
            ArrayList<Display.Mode> finalModes = new ArrayList<Display.Mode>();

            for (Display.Mode mode: display.getSupportedModes()) {
                int refresh = (int)mode.getRefreshRate();
                int modeWidth = mode.getPhysicalWidth();
                int modeHeight = mode.getPhysicalHeight();

                if (refresh >= 120 && refresh % 60 == 0 && width == modeWidth && height == modeHeight) {
                    finalModes.add(mode);
                }
            }

            if (!finalModes.isEmpty()) {
                // After sorting with ModeComparator, the last mode is set as the window's
                // preferred mode. With no matching mode the window is left unchanged.
                Collections.sort(finalModes, ModeComparator.INSTANCE);
                final Display.Mode highestMode = finalModes.get(finalModes.size() - 1);

                // Sets resolution and refresh rate to highest combination
                getWindow().getAttributes().preferredDisplayModeId = highestMode.getModeId();
            }
        }
    }

    /**
     * Picks the largest unit whose value is strictly above 1 and shows at most two decimals. For
     * example, 1536 gives "1.5 KB", while exactly 1024 gives "1024 B" because 1 is not above 1.
     */
    public final String formatBytes(long bytes) {
        double bytesD = bytes;
        double kb = bytesD / (1024);
        double mb = ((bytesD / 1024) / 1024);
        double gb = (((bytesD / 1024) / 1024) / 1024);

        DecimalFormat dec = new DecimalFormat("#.##");

        String postfix = "";
        String decString = "";

        if (gb > 1) {
            postfix = " GB";
            decString = dec.format(gb);
        } else if (mb > 1) {
            postfix = " MB";
            decString = dec.format(mb);
        } else if (kb > 1) {
            postfix = " KB";
            decString = dec.format(kb);
        } else {
            postfix = " B";
            decString = dec.format(bytes);
        }

        return decString + postfix;
    }

    /**
     * Logs only in development builds. Debug.MemoryInfo figures are in kilobytes, so each is
     * multiplied by 1024L before formatting; the long literal avoids int overflow.
     */
    public void logMemory(String where) {
        if (!developmentBuild) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if (memoryInfo.lowMemory) {
            logError("Mem", "MEM (" + where + "): system is LOW ON MEMORY");
        }
        logDebug("Mem", "MEM (" + where + "): total mem " + formatBytes(memoryInfo.totalMem));
        logInfo("Mem", "MEM (" + where + "): avail mem " + formatBytes(memoryInfo.availMem));
        logDebug("Mem", "MEM (" + where + "): threshold " + formatBytes(memoryInfo.threshold));
        Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugInfo);
        logDebug("Mem", "DMEM (" + where + "): dalvikPrivateDirty " + formatBytes(debugInfo.dalvikPrivateDirty * 1024L));
        logDebug("Mem", "DMEM (" + where + "): nativePrivateDirty " + formatBytes(debugInfo.nativePrivateDirty * 1024L));
        logDebug("Mem", "DMEM (" + where + "): otherPrivateDirty " + formatBytes(debugInfo.otherPrivateDirty * 1024L));
        logInfo("Mem", "DMEM (" + where + "): TotalPrivateDirty " + formatBytes(debugInfo.getTotalPrivateDirty() * 1024L));
        logDebug("Mem", "DMEM (" + where + "): TotalPrivateClean " + formatBytes(debugInfo.getTotalPrivateClean() * 1024L));
        logDebug("Mem", "DMEM (" + where + "): dalvikSharedDirty " + formatBytes(debugInfo.dalvikSharedDirty * 1024L));
        logDebug("Mem", "DMEM (" + where + "): nativeSharedDirty " + formatBytes(debugInfo.nativeSharedDirty * 1024L));
        logDebug("Mem", "DMEM (" + where + "): otherSharedDirty " + formatBytes(debugInfo.otherSharedDirty * 1024L));
        logInfo("Mem", "DMEM (" + where + "): TotalSharedDirty " + formatBytes(debugInfo.getTotalSharedDirty() * 1024L));
        logDebug("Mem", "DMEM (" + where + "): TotalSharedClean " + formatBytes(debugInfo.getTotalSharedClean() * 1024L));
        logDebug("Mem", "DMEM (" + where + "): dalvikPss " + formatBytes(debugInfo.dalvikPss * 1024L));
        logDebug("Mem", "DMEM (" + where + "): nativePss " + formatBytes(debugInfo.nativePss * 1024L));
        logDebug("Mem", "DMEM (" + where + "): otherPss " + formatBytes(debugInfo.otherPss * 1024L));
        logInfo("Mem", "DMEM (" + where + "): TotalPss " + formatBytes(debugInfo.getTotalPss() * 1024L));
        logDebug("Mem", "DMEM (" + where + "): TotalSwappablePss " + formatBytes(debugInfo.getTotalSwappablePss() * 1024L));
    }

    /**
     * Every log helper, error level included, writes only while debugLogEnabled is set, with tag
     * "Limbo-" plus the given tag.
     */
    public final void logDebug(String tag, String message) {
        if (debugLogEnabled) {
            Log.d("Limbo-" + tag, "Java\t\t## " + message);
        }
    }

    public final void logError(String tag, String message) {
        if (debugLogEnabled) {
            Log.e("Limbo-" + tag, "Java\t\t## " + message);
        }
    }

    public final void logInfo(String tag, String message) {
        if (debugLogEnabled) {
            Log.i("Limbo-" + tag, "Java\t\t## " + message);
        }
    }

    public final void logVerbose(String tag, String message) {
        if (debugLogEnabled) {
            Log.v("Limbo-" + tag, "Java\t\t## " + message);
        }
    }

    public final void logWarning(String tag, String message) {
        if (debugLogEnabled) {
            Log.w("Limbo-" + tag, "Java\t\t## " + message);
        }
    }

    /**
     * Returns null instead of throwing when the resource is missing. showToast rejects null, so a
     * missing string just logs an error.
     */
    public String getLocalizedString(int id) {
        String string;
        try {
            string = getString(id);
        } catch (Resources.NotFoundException e) {
            logError("Java", "Failed for get localized string " + id);
            e.printStackTrace();
            string = null;
        }
        return string;
    }

    /**
     * Empty or null messages are dropped. The toast is posted to the UI thread and skipped if the
     * activity is already finishing.
     */
    public void showToast(final String message) {
        if (TextUtils.isEmpty(message)) {
            logError("Java", "Failed to show a toast message: message empty!");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!LimboActivity.this.isFinishing()) {
                    Toast.makeText(LimboActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sets the flag before finish() so the lifecycle callbacks that follow skip game services.
     */
    public void Abort() {
        aborting = true;
        finish();
    }

    /**
     * Compares the kernel thread id with the one recorded in onCreate. A mismatch is always logged
     * but throws only when assertsEnabled.
     */
    public void checkUiThread(String where) {
        int myTid = Process.myTid();
        if (myTid != uiThreadId) {
            logError("SaveGame", "!!!Wrong Thread!!!");
            AssertionError error = new AssertionError(where + "() on thread " + myTid + " - other than the UI thread " + uiThreadId);
            if (assertsEnabled) {
                throw error;
            }
        }
    }

    /**
     * Tries, in order: the primary OBB directory, every entry from getObbDirs,
     * Android/obb/<package> on primary external storage, then each fixed root. It returns the
     * first existing path or null. The primary directory may be checked again within the
     * getObbDirs list.
     */
    public final String findObbPath(String obbName) {
        File obbDir = getObbDir();
        String path;
        if (obbDir != null) {
            path = obbDir.getAbsolutePath() + File.separator + obbName;
            logDebug("Resource", "Looking for OBB at primary obb location: " + path);
            if (fileExists(path)) {
                logVerbose("Resource", "OBB found.");
                return path;
            }
        } else {
            logWarning("Resource", "Context.getObbDir() returned null.");
            path = null;
        }

        File[] obbDirs = getObbDirs();
        if (obbDirs != null) {
            for (int i = 0; i < obbDirs.length; i++) {
                File dir = obbDirs[i];
                if (dir != null) {
                    path = dir.getAbsolutePath() + File.separator + obbName;
                    logDebug("Resource", "Looking for OBB at obb location " + i + ": " + path);
                    if (fileExists(path)) {
                        logVerbose("Resource", "OBB found.");
                        return path;
                    }
                } else {
                    logWarning("Resource", "Context.getObbDirs() returned null for element " + i);
                }
            }
        } else {
            logWarning("Resource", "Context.getObbDirs() returned null.");
        }

        String extPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName() + File.separator + obbName;
        logDebug("Resource", "Looking for OBB at ext-storage: " + extPath);
        if (fileExists(extPath)) {
            logVerbose("Resource", "OBB found.");
            return extPath;
        }

        for (int i = 0; i < obbSearchPaths.length; i++) {
            String storagePath = obbSearchPaths[i] + getPackageName() + File.separator + obbName;
            logDebug("Resource", "Looking for OBB at storage location " + i + ": " + storagePath);
            if (fileExists(storagePath)) {
                logVerbose("Resource", "OBB found.");
                return storagePath;
            }
        }
        return null;
    }

    /**
     * Builds a fresh SaveGameData holding only fields present in preferences, so missing keys stay
     * unset rather than taking a default. The demo flag follows this build's trial status.
     */
    private void LoadLocalSaveGame() {
		checkUiThread("LimboActivity.LoadLocalSaveGame");

        SaveGameData newLoadedSaveGame = new SaveGameData();
		SharedPreferences prefs = getGamePreferences();

        NullableValue<Integer> lastSavePoint = getIntPreference(prefs, "lastsavepoint");
        if (lastSavePoint.hasValue) {
            newLoadedSaveGame.setLastSavepoint(lastSavePoint.getValue());
        }

        NullableValue<Integer> savePointReached = getIntPreference(prefs, "savepointreached");
        if (savePointReached.hasValue) {
            newLoadedSaveGame.setSavepointReached(savePointReached.getValue());
        }

        NullableValue<Integer> achievementBitfield = getIntPreference(prefs, "achievements");
        if (achievementBitfield.hasValue) {
            newLoadedSaveGame.setAchievements(achievementBitfield.getValue());
        }

        NullableValue<Boolean> autoResume = getBooleanPreference(prefs, "autoresume");
        if (autoResume.hasValue) {
            newLoadedSaveGame.setAutoresume(autoResume.getValue());
        }

		newLoadedSaveGame.isDemo = IsTrial();

        saveGame = newLoadedSaveGame;
        logInfo("SaveGame", "Load LOCAL save game. current = " + saveGame);
	}
	
	/**
	 * Ignored while services are disabled. Data that fails to deserialize keeps the current save
	 * unchanged. Either way the cloud state ends with fetching cleared.
	 */
	public void onCloudSaveGameLoaded(byte[] obj) {
		checkUiThread("LimboActivity.OnCloudSaveGameLoaded");

        if (!gameServicesEnabled) {
            return;
        }

        SaveGameData newCloudSaveGame = new SaveGameData();
        if (!newCloudSaveGame.deserialize(obj)) {
            newCloudSaveGame = null;
        }			

        if (newCloudSaveGame != null) {
            // The full build accepts any cloud save. The trial accepts only a demo save. An
            // accepted save is merged with the local one, takes the cloud's demo flag, is written
            // both ways, and then achievements are requested.
            if (!IsTrial() || newCloudSaveGame.isDemo) {
                SaveGameData merged = SaveGameData.merge(newCloudSaveGame, saveGame, true);
                merged.isDemo = newCloudSaveGame.isDemo;
                logDebug("SaveGame", "\t Merged cloud with local. cloud = " + newCloudSaveGame + ", current = " + saveGame + ", merge = " + merged);

                saveGame = merged;
                saveCloudSaveGame();
                saveLocalSaveGame();

                RequestGameServiceAchievements();
            } else {
                // Marking the local save as non-demo on the trial makes later saveCloudSaveGame
                // calls refuse to upload, because they reject a non-demo save from a trial.
                saveGame.isDemo = false;
                logWarning("SaveGame", "IGNORED cloud save because it's from a full-game and this is a trial. cloud = " + newCloudSaveGame + ", current = " + saveGame);
            }
        } else {
            logWarning("SaveGame", "\t cloud = null. Keeping current = " + saveGame);
        }
		logInfo("SaveGame", "Load CLOUD save game (DONE). current = " + saveGame);
        setCloudSaveGameState(false, false);
	}

    /**
     * Decodes both copies and returns the serialized merge, or null when either cannot be
     * deserialized.
     */
    public byte[] mergeCloudData(byte[] server, byte[] conflicting) {
        SaveGameData serverSaveGame = new SaveGameData();
        SaveGameData conflictingSaveGame = new SaveGameData();
        if (!serverSaveGame.deserialize(server) || !conflictingSaveGame.deserialize(conflicting)) {
            return null;
        }
        return SaveGameData.merge(serverSaveGame, conflictingSaveGame, true).serialize();
    }

    private void RequestGameServiceAchievements() {
        checkUiThread("LimboActivity.RequestGameServiceAchievements");
        if (!gameServicesEnabled) {
            return;
        }
        if (fetchingAchievements) {
            logWarning("Achievements", "Ignored a call to RequestGameServiceAchievements() because fetchingGameServiceAchievements == true");
            return;
        }
        // The flag stays set while the request is pending and is cleared at once only when the
        // backend reports the request could not be sent.
        fetchingAchievements = true;
        achievementRetries = 1;
        logDebug("Achievements", "Requesting achievements from the game service (1st attempt), force sync " + "OFF");
        if (!gameServices.requestAchievements()) {
            fetchingAchievements = false;
        }
    }
	
	public void onCloudSaveGameEmpty(boolean keepCurrentData) {
        logWarning("SaveGame", "Load CLOUD save game (No data, same player). Keeping current = " + saveGame);

        // When the cloud is empty and the caller does not ask to keep it so, the local save is
        // uploaded.
        if (!keepCurrentData) {
            saveCloudSaveGame();
        }
        setCloudSaveGameState(false, false);
    }
	
	private void onGameServicesUnknownError() {
		logError("SaveGame", "Load CLOUD save game (UNKNOWN ERROR). NOT GOING TO USE GAME SERVICES! Keeping current = " + saveGame);
		Objects.toString(saveGame);
		setGameServicesEnabled(false);
        setCloudSaveGameState(false, false);
    }
	
	public void onGameServicesConnectionResult(boolean success) {
        if (success) {
            logInfo("SaveGame", "Reconnecting game services client. current save game = " + saveGame);
			// A successful connection does not enable services here. It marks them disabled and
			// fetching, then asks the client to reconnect.
			setGameServicesEnabled(false);
            setCloudSaveGameState(true, false);
			
			gameServices.reconnectClient();
        } else {
            onGameServicesUnknownError();
        }
	}

    /**
     * Updates the static flag and notifies native code only when the value changes. For example,
     * enabling while a fetch is running reports 1 | 2 = 3.
     */
    public final void setGameServicesEnabled(boolean enabled) {
        checkUiThread("LimboActivity.SetGameServicesEnabled");
        if (gameServicesEnabled != enabled) {
            gameServicesEnabled = enabled;
            native_ReportGameServicesState((enabled ? 1 : 0) | (cloudFetching ? 2 : 0));
        }
    }

    public final void setCloudSaveGameState(boolean fetching, boolean requestDone) {
        checkUiThread("LimboActivity.SetCloudSaveGameState");
        // requestDone is always stored. Native code is notified only when the fetching flag
        // changes.
        cloudDataRequestDone = requestDone;
        if (cloudFetching != fetching) {
            cloudFetching = fetching;
            native_ReportGameServicesState((fetching ? 2 : 0) | (gameServicesEnabled ? 1 : 0));
        }
    }

    public final void requestCloudSaveGame() {
        checkUiThread("LimboActivity.RequestCloudSaveGame");
        if (!gameServicesEnabled) {
            return;
        }
        // A request is skipped only while one is both marked fetching and actually sent. The state
        // (true, false) set after a connection therefore still lets this request go out.
        if (cloudFetching && cloudDataRequestDone) {
            return;
        }
        setCloudSaveGameState(true, true);
        logDebug("SaveGame", "Request CLOUD save game");
        gameServices.requestCloudData();
    }
	
	public final void saveLocalSaveGame() {
        checkUiThread("LimboActivity.SaveLocalSaveGame");
		SharedPreferences prefs = getGamePreferences();

        // Each of the four fields is written when set and removed when not, so those keys always
        // match the in-memory save.
        if (saveGame.hasLastSavepoint) {
            writeIntPreference(prefs, "lastsavepoint", saveGame.lastSavepoint);
        } else {
            removePreference(prefs, "lastsavepoint");
        }
        if (saveGame.hasSavepointReached) {
            writeIntPreference(prefs, "savepointreached", saveGame.savepointReached);
        } else {
            removePreference(prefs, "savepointreached");
        }
        if (saveGame.hasAchievements) {
            writeIntPreference(prefs, "achievements", saveGame.achievements);
        } else {
            removePreference(prefs, "achievements");
        }
        if (saveGame.hasAutoresume) {
            writeBooleanPreference(prefs, "autoresume", saveGame.autoresume);
        } else {
            removePreference(prefs, "autoresume");
        }
        logInfo("SaveGame", "Saved LOCAL save game! current = " + saveGame);
    }

    public final void saveCloudSaveGame() {
        checkUiThread("LimboActivity.SaveCloudSaveGame");
        // Guards run in order: services disabled, a fetch still running, and the trial trying to
        // overwrite a full-game save. The full build turns a demo save into a full one before
        // uploading it.
        if (!gameServicesEnabled) {
            return;
        } else if (cloudFetching) {
            logWarning("SaveGame", "Ignoring SaveCloudSaveGame() call because fe are still fetchingCloudSaveGame. cloudDataRequestDone = " + cloudDataRequestDone);
            return;
        } else if (!saveGame.isDemo && IsTrial()) {
            logWarning("SaveGame", "IGNORED request to SAVE CLOUD save game! save game from full Limbo game cannot be overwritten by this trial. current = " + saveGame);
            return;
        } else if (saveGame.isDemo && !IsTrial()) {
            saveGame.isDemo = false;
            logWarning("SaveGame", "Converting CLOUD save game from trial to full-game save game! current = " + saveGame);
        }

        byte[] data = saveGame.serialize();
        // The upload happens only when the serialized bytes pass verifySerialization. Otherwise
        // only an error is logged.
        if (saveGame.verifySerialization(data)) {
            gameServices.saveCloudData(data);
            logInfo("SaveGame", "Saved CLOUD save game! current = " + saveGame);
        } else {
            logError("SaveGame", "Could not save cloud data: Error serializing save game (version " + 3 + ") " + saveGame + "!");
            Objects.toString(saveGame);
        }
    }

    /**
     * Local first, then cloud, so progress is stored on the device even when the cloud write is
     * skipped.
     */
    public static void onSaveGameUpdated(LimboActivity activity) {
        activity.checkUiThread("LimboActivity.OnSaveGameUpdated");
        activity.logDebug("SaveGame", "Save game progress! current = " + activity.saveGame);
        activity.saveLocalSaveGame();
        activity.saveCloudSaveGame();
	}
	
    private void removeAllPreferences() {
		logDebug("SaveGame", "\t SharedPreferences: removing all previously stored shared preferences");
		SharedPreferences prefs = getGamePreferences();
		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();
		ed.commit();
		// Only the lastsavepoint key is checked to confirm the clear.
		if (getGamePreferences().contains("lastsavepoint")) {
			logWarning("SaveGame", "SharedPreferences: removing all shared preferences failed!");
		}
	}

    /**
     * Each callback ignores the device id and rescans every input device, so adding, removing or
     * changing any device re-runs the same check.
     */
    public static class GamepadListener implements InputManager.InputDeviceListener {
        public LimboActivity activity;

        public GamepadListener(LimboActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onInputDeviceAdded(int deviceId) {
            activity.logDebug("TV", "Got a onInputDeviceAdded notification. Checking controllers...");
            checkGamepadConnection(activity);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            activity.logDebug("TV", "Got a onInputDeviceRemoved notification. Checking controllers...");
            checkGamepadConnection(activity);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            activity.logDebug("TV", "Got a onInputDeviceChanged notification. Checking controllers...");
            checkGamepadConnection(activity);
        }
    }

    /**
     * On TV devices, counts distinct devices whose sources include all the bits of SOURCE_GAMEPAD
     * or of SOURCE_JOYSTICK. Toasts and the flag runnables fire only when the connected state
     * changes, so repeated checks in the same state do nothing visible.
     */
    public static void checkGamepadConnection(LimboActivity activity) {
        if (!activity.IsTVDevice()) return;

        List<Integer> physgamepads = new ArrayList<Integer>();
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                if (!physgamepads.contains(deviceId)) {
                    physgamepads.add(deviceId);
                }
            }
        }

        boolean gamepadFound = physgamepads.size() > 0;

        activity.logVerbose("TV", "\t found " + physgamepads.size());

        if (gamepadFound) {
            activity.logDebug("TV", "Game controller check: controllers present");
            if (!activity.gamepadConnected) {
                activity.gamepadConnected = true;
                activity.showToast(activity.getLocalizedString(R.string.limbo_string_gamepad_connected));
                activity.runOnUiThread(new ActivityFlagOnRunnable(activity));
            }
        } else {
            activity.logWarning("TV", "Game controller check: NO CONTROLLER!");
            if (activity.gamepadConnected) {
                activity.showToast(activity.getLocalizedString(R.string.limbo_string_gamepad_disconnected));
                activity.gamepadConnected = false;
                activity.runOnUiThread(new ActivityFlagOffRunnable(activity));
            }
        }
    }

    /**
     * Masks out the source-class bits before testing SOURCE_JOYSTICK, so only its device-specific
     * bit counts and another source of the joystick class does not match. Returns the first match
     * in device-id order, or null.
     */
    public final InputDevice findGamepadDevice() {
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i = 0; i < deviceIds.length; ++i) {
            InputDevice dev = InputDevice.getDevice(deviceIds[i]);
            if ((dev.getSources() & ~InputDevice.SOURCE_CLASS_MASK & InputDevice.SOURCE_JOYSTICK) != 0) {
                return dev;
            }
        }

        return null;
    }

    public final boolean fileExists(String file) {
        return new File(file).exists();
    }
}
