// Stand-in for the games library's commit of a written snapshot, with a metadata change or none.
package games.client;

import games.snapshot.Snapshot;
import games.snapshot.SnapshotMetadataChange;
import games.snapshot.SnapshotsFactory;

public final class SnapshotCommit implements ApiTask {
    private final Snapshot snapshot;
    private final SnapshotMetadataChange change;

    public SnapshotCommit(Snapshot snapshot) {
        this(snapshot, SnapshotsFactory.emptyChange);
    }

    public SnapshotCommit(Snapshot snapshot, SnapshotMetadataChange change) {
        this.snapshot = snapshot;
        this.change = change;
    }

    @Override
    public Object run() throws Exception {
        CloudStore.commit(snapshot, change);
        return null;
    }
}
