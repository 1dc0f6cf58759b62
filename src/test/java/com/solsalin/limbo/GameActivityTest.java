/*
 * Runs LimboActivity under Robolectric and checks the work it does for the engine. Startup copies
 * assets into a cache folder it clears when the stored runtime version differs, and loads the save
 * game from the shared preferences file "LIMBO_PREFERENCE_FILE_0". It also checks OBB extraction,
 * saves stored locally and in the cloud, settings, gamepad detection, system UI hiding and device
 * queries. Cloud work runs on background threads and sets the static cloudFetching flag, so tests
 * wait on it before reading or restarting. Restarts build a fresh activity against the same
 * preferences, which is how persistence is proven.
 */
package com.solsalin.limbo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import auth.internal.GoogleSignInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** LimboActivity's jobs: start, OBB, save game, settings, controls and system UI, device queries. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static SharedPreferences prefs(Application app) {
        // Opens the same preference file the game writes, so tests can seed or inspect the save
        // without going through the activity.
        return app.getSharedPreferences("LIMBO_PREFERENCE_FILE_0", 0);
    }

    /** The next started screen with this action or class, or null. */
    private static Intent started(Application app, String actionOrClass) {
        // Drains started activities until one matches by action or by component class name, so any
        // non-matching intents before it are consumed and lost to later calls. An intent with no
        // component is compared against null, which a non-null argument never equals.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !actionOrClass.equals(next.getAction())
                && !actionOrClass.equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        return next;
    }

    /** Lets the cloud save in flight (background threads) finish. */
    private static void awaitCloud() throws Exception {
        // The short sleep gives background threads time to post their results before the queued
        // work is run; the wait on cloudFetching then covers a fetch that is still running.
        Thread.sleep(50);
        Host.run();
        Host.await(() -> !LimboActivity.cloudFetching);
    }

    /** Another device: no local data, the player signs in there, so the save comes from the cloud. */
    private static LimboActivity newDeviceSignedIn(Application app) throws Exception {
        // Both the local preferences and the stored sign-in are cleared, so the only source of a
        // save left for the new game is the cloud.
        prefs(app).edit().clear().commit();
        GoogleSignInStore.getInstance(null).clear();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        return game;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void startClearsOutdatedCacheCreatesAssetFoldersAndLoadsLocalSave() throws Exception {
        Application app = Host.prepare();
        File cache = new File(Host.startGame(app).get().GetLimboCachedAssetsPath());
        // The copied README must match the asset in the source tree byte for byte, and the shader
        // and boot screen folders must exist even when empty.
        assertEquals(read(new File("src/main/assets/data/README.txt")), read(new File(cache, "data/README.txt")));
        assertTrue(new File(cache, "data/shaders/gles").isDirectory());
        assertTrue(new File(cache, "titledata/bootscreen").isDirectory());
        File cached = new File(cache, "data/old.dat");
        Files.write(cached.toPath(), new byte[]{1});
        Host.startGame(app);
        assertTrue("same version keeps the cache", cached.exists());

        // Storing version "0" forces a mismatch with the installed version code, so the next start
        // deletes the cached old.dat, writes the real version back, and still loads the seeded
        // save values 3, 4, 5 and true.
        prefs(app).edit().putString("runtimeversioncode", "0").putInt("lastsavepoint", 3)
                .putInt("savepointreached", 4).putInt("achievements", 5).putBoolean("autoresume", true).commit();
        LimboActivity game = Host.startGame(app).get();
        assertFalse(cached.exists());
        long version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        assertEquals(String.valueOf(version), prefs(app).getString("runtimeversioncode", null));
        assertEquals(3, game.SaveGame_GetLastSavePoint());
        assertEquals(4, game.SaveGame_GetSavePointReached());
        assertEquals(5, game.SaveGame_GetAchievementBitfield());
        assertTrue(game.SaveGame_GetAutoResume());
    }

    @Test
    public void missingObbOpensDownloaderPresentObbGoesOnAndIsUnpackedOnce() throws Exception {
        Application app = Host.prepare();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch here has no OBB, so the game finishes at once, opens the downloader, and
        // ExtractOBB reports false while the download is under way.
        LimboActivity waiting = Robolectric.buildActivity(LimboActivity.class, launch).setup().get();
        assertTrue(waiting.isFinishing());
        assertNotNull(started(app, LimboOBBDownloaderActivity.class.getName()));
        assertFalse("still downloading", waiting.ExtractOBB());

        // Reporting the placed file as downloaded lets the next start proceed without reopening
        // the downloader.
        LimboActivity.onObbDownloadComplete(Host.placeObb(app).getPath());
        LimboActivity game = Host.startGame(app).get();
        assertFalse(game.isFinishing());
        assertNull(started(app, LimboOBBDownloaderActivity.class.getName()));

        assertTrue(game.ExtractOBB());
        File level = new File(game.GetLimboCachedAssetsPath(), "data/level1.dat");
        File boot = new File(game.GetLimboCachedAssetsPath(), "titledata/boot.dat");
        assertEquals("contents of data/level1.dat", read(level));
        assertEquals("contents of titledata/boot.dat", read(boot));
        // The fixed timestamp marks the files: a second ExtractOBB must leave matching files
        // untouched, while a file overwritten with one byte must be written again with its real
        // contents.
        assertTrue(level.setLastModified(1_000_000L) && boot.setLastModified(1_000_000L));
        assertTrue(game.ExtractOBB());
        assertEquals("already there: not unpacked again", 1_000_000L, level.lastModified());

        Files.write(level.toPath(), new byte[]{1});
        assertTrue(game.ExtractOBB());
        assertEquals("a damaged file is unpacked again", "contents of data/level1.dat", read(level));
    }

    @Test
    public void engineSaveGameIsStoredLocallyAndInTheCloud() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        assertTrue(LimboActivity.gameServicesEnabled);
        awaitCloud();
        // Each setter must reach the preferences once queued work runs, and the later restart
        // signed out must still read 7, 9, 5 and true from local storage alone.
        game.SaveGame_SetLastSavePoint(7);
        game.SaveGame_SetSavePointReached(9);
        game.SaveGame_SetAchievementBitfield(5);
        game.SaveGame_SetAutoResume(true);
        Host.run();
        assertEquals(7, prefs(app).getInt("lastsavepoint", -1));
        assertEquals(9, prefs(app).getInt("savepointreached", -1));
        assertEquals(5, prefs(app).getInt("achievements", -1));
        assertTrue(prefs(app).getBoolean("autoresume", false));
        awaitCloud();

        // Restarted signed out: a silent sign-in races onCreate (see report).
        GoogleSignInStore.getInstance(null).clear();
        LimboActivity again = Host.startGame(app).get();
        assertEquals(7, again.SaveGame_GetLastSavePoint());
        assertEquals(9, again.SaveGame_GetSavePointReached());
        assertEquals(5, again.SaveGame_GetAchievementBitfield());
        assertTrue(again.SaveGame_GetAutoResume());

        // The same save point must arrive on a device with no local data, proving the setters also
        // reached the cloud.
        assertEquals(7, newDeviceSignedIn(app).SaveGame_GetLastSavePoint());
    }

    @Test
    public void settingsRoundTripAndClearGameProgressClearsLocalAndCloudSave() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        // Fresh defaults are a gamma of 10 and trial not completed; both setters must read back at
        // once.
        assertEquals(10, game.GetGamma());
        assertFalse(game.IsTrialCompleted());
        game.SetGamma(14);
        game.SetTrialCompleted(true);
        assertEquals(14, game.GetGamma());
        assertTrue(game.IsTrialCompleted());

        // The last save point of an empty save is captured first, since ClearGameProgress must
        // return to it rather than to a fixed number.
        int noSave = game.SaveGame_GetLastSavePoint();
        Host.signIn(game);
        awaitCloud();
        game.SaveGame_SetLastSavePoint(7);
        Host.run();
        awaitCloud();
        game.ClearGameProgress();
        Host.run();
        assertEquals(noSave, game.SaveGame_GetLastSavePoint());
        // Clearing removes the key from the preferences instead of writing a value, shows a toast,
        // and pushes the empty save to the cloud so a new device sees it too.
        assertFalse(prefs(app).contains("lastsavepoint"));
        assertEquals("Game progress and achievements CLEARED!", ShadowToast.getTextOfLatestToast());
        awaitCloud();
        assertEquals("the cloud holds the cleared save", noSave, newDeviceSignedIn(app).SaveGame_GetLastSavePoint());
    }

    @Test
    public void gamepadIsDetectedAndItsConnectionReportedOnTv() throws Exception {
        Application app = Host.prepare();
        LimboActivity phone = Host.startGame(app).get();
        // On a phone with no gamepad, detection leaves empty code arrays and no input device
        // listener is registered.
        phone.DetectControls();
        phone.DumpControls();
        assertEquals(0, phone.gamepadAxisCodes.length);
        assertEquals(0, phone.gamepadButtonCodes.length);
        assertNull("a phone does not watch for gamepads", phone.inputDeviceListener);

        // The fake pad has two motion ranges and two buttons, so detection must report exactly
        // those, in that order, with their minimum and maximum values: -1 to 1 for X and 0 to 1
        // for the right trigger.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setVendorId(0x45e).setProductId(0x28e)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD))
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f).build();
        InputManager input = app.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(pad);
        shadowOf(input).addInputDeviceKeys(7, new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
        phone.DetectControls();
        phone.DumpControls();
        assertEquals(7, phone.gamepadDeviceId);
        assertEquals(0x45e, phone.gamepadVendorId);
        assertEquals(0x28e, phone.gamepadProductId);
        assertArrayEquals(new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_RTRIGGER}, phone.gamepadAxisCodes);
        assertArrayEquals(new float[]{-1f, 0f}, phone.gamepadAxisMinVals, 0f);
        assertArrayEquals(new float[]{1f, 1f}, phone.gamepadAxisMaxVals, 0f);
        assertArrayEquals(new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B}, phone.gamepadButtonCodes);

        // Switching the UI mode to television before the next start makes the game register an
        // input device listener; removing and re-adding device 7 must flip gamepadConnected and
        // toast the matching string.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        LimboActivity tv = Host.startGame(app).get();
        shadowOf(input).removeInputDevice(7);
        tv.inputDeviceListener.onInputDeviceRemoved(7);
        Host.run();
        assertFalse(tv.gamepadConnected);
        assertEquals(app.getString(R.string.limbo_string_gamepad_disconnected), ShadowToast.getTextOfLatestToast());
        shadowOf(input).addInputDevice(pad);
        tv.inputDeviceListener.onInputDeviceAdded(7);
        Host.run();
        assertTrue(tv.gamepadConnected);
        assertEquals(app.getString(R.string.limbo_string_gamepad_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemUiIsHiddenAgainWhenTheNavigationBarShows() throws Exception {
        LimboActivity game = Host.startGame(Host.prepare()).get();
        // Three rounds of queued work are run before the decor view must carry the hide-navigation
        // flag.
        Host.run();
        Host.run();
        Host.run();
        View decor = game.getWindow().getDecorView();
        int hidden = decor.getSystemUiVisibility();
        assertTrue((hidden & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // After the bar is shown, the visible state must still hold after two rounds of work and
        // be hidden again with the same flags after the third.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        Host.run();
        Host.run();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        Host.run();
        assertEquals(hidden, decor.getSystemUiVisibility());
    }

    @Test
    public void deviceQueriesAnswerTheEngine() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        String description = game.GetDeviceDescription();
        // The description must name the maker and model and mention RAM, and the dpi values must
        // equal the display metrics exactly.
        assertTrue(description, description.contains(Build.MANUFACTURER + " " + Build.MODEL));
        assertTrue(description, description.contains("RAM"));
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        assertEquals(metrics.xdpi, game.GetScreenXdpi(), 0f);
        assertEquals(metrics.ydpi, game.GetScreenYdpi(), 0f);
        assertEquals(app.getCacheDir().getPath() + File.separator, game.GetLimboCachedAssetsPath());
        // With external storage mounted, a newly started game uses the external cache folder
        // instead of the internal one; the path always ends in a separator.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(app.getExternalCacheDir().getPath() + File.separator,
                Host.startGame(app).get().GetLimboCachedAssetsPath());

        game.ShowMarketPlace();
        Intent store = started(app, Intent.ACTION_VIEW);
        assertEquals(Uri.parse(app.getString(R.string.LIMBO_full_game_appstore_link)), store.getData());
    }
}
