/*
 * Sets up the full game's signature and prefs next to the trial's, then checks two paths. At
 * start, the full game copies the trial's progress from the trial's prefs when both have the same
 * owner. The trial's preferences provider answers typed queries only from a caller with the same
 * signature. FullGame turns LimboActivity into the full game through its package name and by
 * keeping its prefs under the full package's data folder. fullPrefsFile finds that folder through
 * the package manager, so install must add the full package first.
 */
package com.solsalin.limbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.solsalin.limbo.provider.LimboPreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * This build is the trial (com.solsalin.limbo); the full game is the same code under another
 * package, run as FullGame. Under Robolectric the provider, the app and
 * createPackageContext("com.solsalin.limbo") all share the app's data folder: that is the trial's.
 * The full game, a separate install, keeps its preferences in its own package's data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialImportTest {
    static final String FULL = "com.solsalin.limbo.full";
    /**
     * The prefs file that both games read and that the provider answers from.
     */
    static final String PREFS = "LIMBO_PREFERENCE_FILE_0";

    /**
     * Only the package name and where prefs are kept change; all else runs as LimboActivity.
     */
    public static class FullGame extends LimboActivity {
        @Override
        public String getPackageName() {
            return FULL;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // Calls the File overload, so each named prefs file goes in the full package's
            // shared_prefs folder and not the trial's.
            return getSharedPreferences(fullPrefsFile(this, name), mode);
        }
    }

    /**
     * For example, LIMBO_PREFERENCE_FILE_0 maps to shared_prefs/LIMBO_PREFERENCE_FILE_0.xml under
     * the full package's dataDir; if that package is not added yet, this throws
     * IllegalStateException.
     */
    static File fullPrefsFile(Context context, String name) {
        try {
            return new File(context.getPackageManager().getApplicationInfo(FULL, 0).dataDir, "shared_prefs/" + name + ".xml");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs the full game signed with fullKey (the trial's key is 7a); it calls the trial's provider. */
    private static LimboPreferencesProvider install(Application app, String fullKey) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The trial's own signature is set, so the provider has a key to compare the caller's key
        // with.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("7a")};
        pm.addPackage(FULL);
        pm.getInternalMutablePackageInfo(FULL).signatures = new Signature[]{new Signature(fullKey)};
        // Registers the provider under the app's authority resource; after the next line its
        // queries count as coming from the full package.
        LimboPreferencesProvider provider = Robolectric.setupContentProvider(LimboPreferencesProvider.class, app.getString(R.string.api_authority));
        shadowOf(provider).setCallingPackage(FULL);
        return provider;
    }

    private static void saveTrial(Application app) {
        // commit writes at once, so the values are in place before the full game or the provider
        // reads them.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("lastsavepoint", 30).putInt("savepointreached", 25).putInt("achievements", 0b0011)
                .putBoolean("autoresume", true).putString("savegameowner", "player").commit();
    }

    private static SharedPreferences fullPrefs(Application app) {
        return app.getSharedPreferences(fullPrefsFile(app, PREFS), Context.MODE_PRIVATE);
    }

    private static FullGame startFullGame(Application app) throws Exception {
        // The OBB goes in first, as in Host.startGame, so the start takes the same course as a
        // normal launch.
        Host.placeObb(app);
        FullGame game = Robolectric.buildActivity(FullGame.class).setup().get();
        Host.run();
        return game;
    }

    @Test
    public void fullGameImportsTrialProgress() throws Exception {
        Application app = Host.prepare();
        install(app, "7a");
        saveTrial(app);
        fullPrefs(app).edit().putInt("savepointreached", 20).putInt("achievements", 0b0100).commit();
        // The trial holds 30, 25, 0b0011, autoresume true and owner player; the full game holds 20
        // and 0b0100 and no owner.
        FullGame game = startFullGame(app);

        // The last savepoint 30 comes from the trial, 25 is the greater of 25 and 20, and 0b0011 |
        // 0b0100 = 0b0111.
        assertEquals(30, game.SaveGame_GetLastSavePoint());
        assertEquals(25, game.SaveGame_GetSavePointReached());
        assertEquals(0b0111, game.SaveGame_GetAchievementBitfield());
        assertTrue(game.SaveGame_GetAutoResume());
        // The owner and the merged values are also written back to the full game's prefs, not only
        // held in memory.
        assertEquals("player", fullPrefs(app).getString("savegameowner", null));
        assertEquals(25, fullPrefs(app).getInt("savepointreached", 0));
    }

    @Test
    public void fullGameIgnoresTrialOfAnotherOwner() throws Exception {
        Application app = Host.prepare();
        install(app, "7a");
        saveTrial(app);
        // The owners differ, player and other, so nothing from the trial may reach the full game.
        fullPrefs(app).edit().putInt("savepointreached", 20).putString("savegameowner", "other").commit();
        FullGame game = startFullGame(app);

        assertEquals(20, game.SaveGame_GetSavePointReached());
        // The trial's 30 was not taken, so no last savepoint is set, and achievements and
        // autoresume keep their defaults.
        assertFalse(game.saveGame.hasLastSavepoint);
        assertEquals(0, game.SaveGame_GetAchievementBitfield());
        assertFalse(game.SaveGame_GetAutoResume());
        assertEquals("other", fullPrefs(app).getString("savegameowner", null));
    }

    private static Cursor query(LimboPreferencesProvider provider, String path) {
        // Goes through the app's content resolver to the provider's authority; the path has the
        // form /key/Type.
        return provider.getContext().getContentResolver().query(Uri.parse("content://" + provider.authority + path), null, null, null, null);
    }

    @Test
    public void providerAnswersTypedQueriesOfSameSigner() {
        Application app = Host.prepare();
        LimboPreferencesProvider provider = install(app, "7a");
        saveTrial(app);
        // An Integer query gives one row with one column, named after the key.
        Cursor integer = query(provider, "/achievements/Integer");
        assertEquals(1, integer.getCount());
        assertTrue(integer.moveToFirst());
        assertEquals("achievements", integer.getColumnName(0));
        assertEquals(0b0011, integer.getInt(0));
        Cursor bool = query(provider, "/autoresume/Boolean");
        assertEquals(1, bool.getCount());
        assertTrue(bool.moveToFirst());
        // A Boolean value comes back as the text "true".
        assertEquals("true", bool.getString(0));
        Cursor string = query(provider, "/savegameowner/String");
        assertEquals(1, string.getCount());
        assertTrue(string.moveToFirst());
        assertEquals("player", string.getString(0));
    }

    @Test
    public void providerRefusesOtherSignersBadQueriesAndWrites() {
        Application app = Host.prepare();
        // The full game is signed 7b and the trial 7a, so the provider returns null.
        LimboPreferencesProvider provider = install(app, "7b");
        saveTrial(app);
        assertNull(query(provider, "/achievements/Integer"));

        // Signatures are compared at query time: once the full package's key matches, the same
        // provider answers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(FULL).signatures = new Signature[]{new Signature("7a")};
        assertEquals(1, query(provider, "/achievements/Integer").getCount());
        // Each of these must return null: another authority, a path with no type, a path with an
        // extra segment, an unknown key, and the type Long.
        assertNull(provider.query(Uri.parse("content://other.authority/achievements/Integer"), null, null, null, null));
        assertNull(query(provider, "/achievements"));
        assertNull(query(provider, "/achievements/Integer/1"));
        assertNull(query(provider, "/gamma/Integer"));
        assertNull(query(provider, "/achievements/Long"));

        Uri uri = Uri.parse("content://" + provider.authority + "/achievements/Integer");
        // Writes and getType throw instead of returning null.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.getType(uri));
    }
}
