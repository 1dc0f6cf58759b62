// Stand-in for the games library's conflict resolution with new contents and a metadata change.
package games.client;

import games.snapshot.SnapshotContentsRef;
import games.snapshot.SnapshotMetadataChange;

public final class ResolveConflictRequest implements ApiTask {
    private final String conflictId;
    private final String uniqueName;
    private final SnapshotMetadataChange change;
    private final SnapshotContentsRef contents;

    public ResolveConflictRequest(String conflictId, String uniqueName, SnapshotMetadataChange change, SnapshotContentsRef contents) {
        this.conflictId = conflictId;
        this.uniqueName = uniqueName;
        this.change = change;
        this.contents = contents;
    }

    @Override
    public Object run() throws Exception {
        return CloudStore.resolve(conflictId, uniqueName, change, contents);
    }
}
