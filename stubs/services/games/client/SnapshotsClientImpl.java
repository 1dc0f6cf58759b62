// Stand-in for the games library's saved-games client: opens, commits and conflict resolutions
// (execute), and resolving a conflict by choosing one snapshot as it is.
package games.client;

import android.content.Context;

import tasks.Task;

import games.GamesOptions;
import games.SnapshotsClient;
import games.snapshot.Snapshot;
import games.snapshot.SnapshotsFactory;

public final class SnapshotsClientImpl extends PopupViewBase implements SnapshotsClient {
    public SnapshotsClientImpl(Context context, GamesOptions options) {
    }

    public Task resolveConflict(String conflictId, Snapshot snapshot) {
        return execute(new ResolveConflictRequest(conflictId, snapshot.getMetadata().getUniqueName(),
                SnapshotsFactory.emptyChange, snapshot.getContents()));
    }
}
