/*
 * Continuation that decides the next step from a snapshot result. With no conflict, it loads cloud
 * data if signed in, or otherwise reports a reconnect to the activity. With a conflict, it tries
 * resolveCloudDataConflict again while attempt is below 10; after that it reports a connection
 * result with reconnect set to false. It returns null on every path.
 */
package app.gameservices;

import com.solsalin.limbo.LimboActivity;

import games.SnapshotsClient;
import tasks.Continuation;
import tasks.Task;

public final class SnapshotConflictResolver implements Continuation {
    /**
     * This class only compares attempt with 10 and passes it on unchanged.
     */
    public final int attempt;
    public final GooglePlayGameServices saveGame;

    public SnapshotConflictResolver(final GooglePlayGameServices saveGame, final int attempt) {
        super();
        this.saveGame = saveGame;
        this.attempt = attempt;
    }

    @Override
    public final Object then(final Task task) {
        final SnapshotsClient.SnapshotResult snapshotResult = (SnapshotsClient.SnapshotResult) task.getResult();
        final LimboActivity activity;
        final boolean reconnect;
        if (!snapshotResult.isConflict()) {
            if (saveGame.isSignedIn()) {
                BaseGameServices.logWarning("SaveGame", "No server data");
                saveGame.loadCloudData();
                return null;
            }
            BaseGameServices.logWarning("SaveGame", "Game services: Attempted to resolve snapshot conflicts - not connect. Try to reconnect");
            activity = saveGame.activity;
            reconnect = true;
        }
        else {
            if (attempt < 10) {
                BaseGameServices.logDebug("Game services: Attempted to resolve snapshot conflicts - got STATUS_SNAPSHOT_CONFLICT. Recursively attempt to resolve conflict again.");
                saveGame.resolveCloudDataConflict(snapshotResult, attempt);
                return null;
            }
            BaseGameServices.logWarning("SaveGame", "Game services: Could not resolve snapshot conflicts in 10 attempts. ");
            activity = saveGame.activity;
            reconnect = false;
        }
        // For example, a conflict at attempt 10 arrives here with reconnect false, and a result
        // with no conflict while signed out arrives with true.
        activity.onGameServicesConnectionResult(reconnect);
        return null;
    }
}
