/*
 * Checks the game services wired into LimboActivity under Robolectric: sign-in and silent sign-in,
 * merging of the cloud save with the local one, snapshot conflicts, achievements and the licence
 * check. The cloud is reached through a second SnapshotsClientImpl that plays another device of
 * the same player, so tests can write, commit or force conflicts on the snapshot the game reads.
 * The server's achievements are read and set through GamesClientImpl calls. Work runs
 * asynchronously, so tests poll with Host.await until the cloud shows the expected save and no
 * save is in progress. Two subclasses change the package name or the services provider to reach
 * the full-game and no-services paths.
 */
package com.solsalin.limbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.res.Resources;

import app.gameservices.AchievementsLoadedHandler;
import app.gameservices.GooglePlayGameServices;
import app.gameservices.LicenseCheckerCallback;
import app.gameservices.NullGameServices;
import app.gameservices.SaveGameData;
import app.gameservices.SnapshotConflictResolver;

import achievements.Achievement;
import achievements.AchievementBuffer;
import games.Games;
import games.LoadResult;
import games.SnapshotsClient.SnapshotResult;
import games.client.GamesClientImpl;
import games.client.LoadAchievementsRequest;
import games.client.SnapshotCommit;
import games.client.SnapshotOpenOptions;
import games.client.SnapshotsClientImpl;
import games.client.UnlockAchievementRequest;
import games.snapshot.Snapshot;
import games.snapshot.SnapshotContents;
import games.snapshot.SnapshotMetadata;
import tasks.TaskImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.gameservices.PlayGameServices.ACHIEVEMENT_IDS;

/** Sign-in, cloud save, achievements and the licence check of the game services. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    @Test
    public void signInEnablesServicesSignOutDisablesAndNextStartSignsInSilently() throws Exception {
        Application app = Host.prepare();
        // The stored owner matches the player that Host.signIn signs in, so the seeded save point
        // 3 survives sign-in instead of being dropped.
        app.getSharedPreferences("LIMBO_PREFERENCE_FILE_0", 0).edit()
                .putString("savegameowner", "player@example.com").putInt("lastsavepoint", 3).commit();
        LimboActivity game = Host.startGame(app).get();
        Host.await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        // Request code 1973 is the sign-in screen the game starts on its own; the second start
        // must sign in silently and start nothing for a result.
        assertEquals(1973, shadowOf(game).peekNextStartedActivityForResult().requestCode);
        assertFalse(LimboActivity.gameServicesEnabled);
        Host.signIn(game);
        assertTrue(LimboActivity.gameServicesEnabled);
        assertEquals("the same player keeps the save", 3, game.SaveGame_GetLastSavePoint());

        LimboActivity again = Host.startGame(app).get();
        Host.await(() -> LimboActivity.gameServicesEnabled);
        assertNull(shadowOf(again).getNextStartedActivityForResult());

        ((GooglePlayGameServices) again.gameServices).signOut();
        Host.run();
        assertFalse(LimboActivity.gameServicesEnabled);
    }

    @Test
    public void withoutGameServicesAnAchievementIsOnlyToasted() throws Exception {
        Application app = Host.prepare();
        Host.placeObb(app);
        // NoServicesGame makes the provider resource read "None", so the game falls back to
        // NullGameServices and an unlock only shows a toast naming the achievement number.
        LimboActivity game = Robolectric.buildActivity(NoServicesGame.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Host.run();
        assertTrue(game.gameServices instanceof NullGameServices);
        game.UnlockAchievement(3);
        Host.run();
        assertEquals("Achievement 3 unlocked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void cloudSaveIsMergedWithLocalAndWrittenBack() throws Exception {
        Application app = Host.prepare();
        // Worked merge: cloud holds last 7, reached 40, autoresume true; locally last 3 and
        // reached 25. After sign-in the local last save point 3 wins, reached takes the larger 40,
        // autoresume comes from the cloud, and the merged save is written back to the cloud and
        // the preferences together with the owner.
        cloudWrite(save(7, 40, 0, true));
        LimboActivity game = Host.startGame(app).get();
        game.SaveGame_SetLastSavePoint(3);
        game.SaveGame_SetSavePointReached(25);
        Host.signIn(game);

        assertEquals(3, game.SaveGame_GetLastSavePoint());
        assertEquals(40, game.SaveGame_GetSavePointReached());
        assertTrue(game.SaveGame_GetAutoResume());
        assertEquals(40, game.getGamePreferences().getInt("savepointreached", -1));
        assertEquals("player@example.com", game.getGamePreferences().getString("savegameowner", null));
        Host.await(() -> cloud() != null && cloud().lastSavepoint == 3 && cloud().savepointReached == 40);
    }

    @Test
    public void progressIsCommittedAndAConflictIsMergedAndResolved() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        Host.await(() -> cloud() != null && !saving(game));
        game.SaveGame_SetLastSavePoint(12);
        Host.await(() -> cloud() != null && cloud().lastSavepoint == 12 && !saving(game));

        // Another device commits twice from the same open: the second commit conflicts.
        SnapshotsClientImpl client = client();
        // Committing the same opened snapshot twice makes the second commit conflict, which the
        // next open must report.
        Snapshot opened = (Snapshot) cloudOpen().data;
        ((SnapshotContents) opened.getContents()).writeBytes(save(5, 30, 1, false));
        client.execute(new SnapshotCommit(opened));
        ((SnapshotContents) opened.getContents()).writeBytes(save(8, 20, 2, false));
        client.execute(new SnapshotCommit(opened));
        assertTrue(cloudOpen().isConflict());

        game.SynchronizeGameServices();
        // Worked merge: the conflicting commits hold reached 30 with achievements 1, and reached
        // 20 with achievements 2. Resolution keeps the larger reached, 30, and ORs the
        // achievements to 3, and the game reads back the same values.
        Host.await(() -> cloud() != null && cloud().savepointReached == 30 && cloud().achievements == 3);
        assertEquals(30, game.SaveGame_GetSavePointReached());
        assertEquals(3, game.SaveGame_GetAchievementBitfield());
    }

    @Test
    public void conflictsAreResolvedUpToTenAttemptsThenServicesGiveUp() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        Host.await(() -> cloud() != null && !saving(game));
        GooglePlayGameServices services = (GooglePlayGameServices) game.gameServices;
        SnapshotsClientImpl client = client();
        Snapshot opened = (Snapshot) cloudOpen().data;
        client.execute(new SnapshotCommit(opened));
        client.execute(new SnapshotCommit(opened));

        // The second argument is the attempt count: at 9 the conflict is still resolved and
        // services stay on, while at 10 services are disabled.
        new SnapshotConflictResolver(services, 9).then(conflicted());
        Host.await(() -> cloud() != null && !saving(game));
        assertTrue(LimboActivity.gameServicesEnabled);

        client.execute(new SnapshotCommit(opened));
        new SnapshotConflictResolver(services, 10).then(conflicted());
        Host.run();
        assertFalse(LimboActivity.gameServicesEnabled);
    }

    @Test
    public void aConflictWhoseResolutionAlwaysFailsIsLoadedAgainUpToTenAttempts() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        Host.await(() -> cloud() != null && !saving(game));
        // Another device commits from an old open, with no played time: resolving it fails each time.
        Snapshot opened = (Snapshot) cloudOpen().data;
        // The metadata is rebuilt with the snapshot's unique name and a played time of -1, and
        // committed against a version one below the opened one, so every resolution of this
        // conflict fails until services are disabled.
        SnapshotMetadata noPlayedTime = new SnapshotMetadata(opened.getMetadata().getUniqueName(), null, null, -1L, null, 0);
        client().execute(new SnapshotCommit(new Snapshot(noPlayedTime, new SnapshotContents(save(5, 30, 1, false)), opened.version - 1)));

        game.SynchronizeGameServices();
        Host.run();
        assertFalse(LimboActivity.gameServicesEnabled);
    }

    @Test
    public void achievementsReachTheServerAndMergeBothWays() throws Exception {
        Application app = Host.prepare();
        GamesClientImpl server = new GamesClientImpl(app, Games.api);
        // The server starts with the first and third achievements unlocked and the cloud save has
        // none, while locally bit 2 is set; merging must give bits 1 | 2 | 4 = 7 locally and
        // unlock the second ID on the server.
        server.doCall(1, new UnlockAchievementRequest(ACHIEVEMENT_IDS[0]));
        server.doCall(1, new UnlockAchievementRequest(ACHIEVEMENT_IDS[2]));
        cloudWrite(new SaveGameData().serialize());
        LimboActivity game = Host.startGame(app).get();
        game.SaveGame_SetAchievementBitfield(2);
        Host.signIn(game);

        assertEquals(1 | 2 | 4, game.SaveGame_GetAchievementBitfield());
        assertTrue(serverUnlocked().contains(ACHIEVEMENT_IDS[1]));
        // Achievement numbers are counted from one: unlocking 5 must reach ACHIEVEMENT_IDS[4].
        game.UnlockAchievement(5);
        Host.run();
        assertTrue(serverUnlocked().contains(ACHIEVEMENT_IDS[4]));
    }

    @Test
    public void unknownAndLockedAchievementsAddNoBit() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        // An unknown ID adds nothing and an entry with state 1 adds nothing; only
        // ACHIEVEMENT_IDS[5] with state 0 sets its bit, 1 << 5 = 32.
        new AchievementsLoadedHandler((GooglePlayGameServices) game.gameServices).onSuccess(new LoadResult<>(new AchievementBuffer(
                new ArrayList<>(Arrays.asList(new Achievement("OTHER", 0), new Achievement(ACHIEVEMENT_IDS[3], 1),
                        new Achievement(ACHIEVEMENT_IDS[5], 0))))));
        Host.run();
        assertEquals(32, game.SaveGame_GetAchievementBitfield());
    }

    @Test
    public void achievementsScreenOpensAndOfflineSignedOutShowsError() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        Host.signIn(game);
        game.ShowAchievementsUI();
        Host.run();
        // Request code 1974 is the achievements screen; signed out and offline, the same call must
        // show a dialog whose message contains 7 instead.
        assertEquals(1974, shadowOf(game).getNextStartedActivityForResult().requestCode);

        ((GooglePlayGameServices) game.gameServices).signOut();
        Host.setOnline(app, false);
        game.ShowAchievementsUI();
        Host.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("7"));
    }

    @Test
    public void fullGameWithoutLicenceFinishesTrialRunsNoCheck() throws Exception {
        Application app = Host.prepare();
        ActivityController<LimboActivity> trial = Host.startGame(app);
        trial.windowFocusChanged(true);
        Host.run();
        // The trial build never creates a licence checker and keeps running once it gets window
        // focus.
        assertNull(trial.get().licenseChecker);
        assertFalse(trial.get().isFinishing());

        ActivityController<FullGame> full = Robolectric.buildActivity(FullGame.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Host.run();
        assertFalse(full.get().isFinishing());
        // Under the full game's package name the game keeps running until window focus arrives,
        // and then finishes after the licence check fails.
        full.windowFocusChanged(true);
        Host.run();
        assertTrue(full.get().isFinishing());
    }

    @Test
    public void licenceErrorsAllowRetryOrRefuse() throws Exception {
        Application app = Host.prepare();
        LimboActivity game = Host.startGame(app).get();
        LicenseCheckerCallback callback = new LicenseCheckerCallback(null, game);
        // Code 0 allows the licence. Of 99, 4 and 257, exactly two count as retries, and none of
        // them finishes the game.
        callback.onApplicationError(0);
        assertTrue(game.licenseAllowed);
        callback.onApplicationError(99);
        callback.onApplicationError(4);
        callback.onApplicationError(257);
        assertEquals(2, LicenseCheckerCallback.retryCount);
        assertFalse(game.isFinishing());
        // Codes 1, 3, 258 and 259 refuse outright; each uses a fresh plain Activity so that
        // finishing one does not affect the next.
        for (int code : new int[]{1, 3, 258, 259}) {
            Activity refused = Robolectric.buildActivity(Activity.class).setup().get();
            new LicenseCheckerCallback(null, refused).onApplicationError(code);
            assertTrue(refused.isFinishing());
        }
        // retryCount is static and shared by every callback, so setting it to 10 makes the next
        // retryable error finish the game.
        LicenseCheckerCallback.retryCount = 10;
        callback.onApplicationError(4);
        assertTrue(game.isFinishing());
    }

    /** The full game: the same app under the full game's package name. */
    public static class FullGame extends LimboActivity {
        @Override
        public String getPackageName() {
            return "com.solsalin.limbo.full";
        }
    }

    /** The game built with game services provider "None". */
    public static class NoServicesGame extends LimboActivity {
        /**
         * The wrapped Resources is built once and cached, so every later lookup in the activity
         * sees the same "None" provider.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (resources == null) {
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.game_services_provider ? "None" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    private static byte[] save(int last, int reached, int achievements, boolean autoresume) {
        SaveGameData data = new SaveGameData();
        data.setLastSavepoint(last);
        data.setSavepointReached(reached);
        data.setAchievements(achievements);
        // Autoresume is set only when true, so a false argument leaves the SaveGameData default in
        // place.
        if (autoresume) data.setAutoresume(true);
        return data.serialize();
    }

    /** The saved-games client of another device of the player. */
    private static SnapshotsClientImpl client() {
        // Both arguments are null, yet the client still reaches the same cloud store the game
        // uses.
        return (SnapshotsClientImpl) Games.getSnapshotsClient(null, null);
    }

    private static SnapshotResult<?> cloudOpen() {
        return (SnapshotResult<?>) client().execute(new SnapshotOpenOptions(true)).getResult();
    }

    private static void cloudWrite(byte[] bytes) {
        Snapshot snapshot = (Snapshot) cloudOpen().data;
        ((SnapshotContents) snapshot.getContents()).writeBytes(bytes);
        client().execute(new SnapshotCommit(snapshot));
    }

    /** The save game the cloud holds, or null while it holds none or a conflict. */
    private static SaveGameData cloud() throws IOException {
        SnapshotResult<?> result = cloudOpen();
        SaveGameData data = new SaveGameData();
        // A conflicting open or bytes that fail to deserialize both give null, which is why the
        // Host.await conditions check for null first.
        return !result.isConflict() && data.deserialize(((SnapshotContents) ((Snapshot) result.data).getContents()).readFully()) ? data : null;
    }

    private static boolean saving(LimboActivity game) {
        return ((GooglePlayGameServices) game.gameServices).saveInProgress;
    }

    private static TaskImpl<Object> conflicted() {
        // The task is completed before it is returned, so the resolver receives the current,
        // possibly conflicting, open result as soon as it runs.
        TaskImpl<Object> task = new TaskImpl<>();
        task.setResult(cloudOpen());
        return task;
    }

    private static List<String> serverUnlocked() {
        // Loads the server's achievements with a fresh client and collects their IDs in buffer
        // order, for contains checks.
        AchievementBuffer buffer = (AchievementBuffer) ((LoadResult<?>) new GamesClientImpl(null, Games.api)
                .doCall(0, new LoadAchievementsRequest()).getResult()).value;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < buffer.getCount(); i++) ids.add(buffer.get(i).getAchievementId());
        return ids;
    }
}
