// Stand-in for the games library's saved-games client type, with the result of an open (the
// snapshot as data, or the conflict to resolve first) and the conflict: the server copy, the
// conflicting copy, the id to resolve it under and the contents to write a resolution into.
package games;

import games.snapshot.Snapshot;
import games.snapshot.SnapshotContentsRef;

public interface SnapshotsClient {
    final class SnapshotResult<T> {
        public final T data;
        private final SnapshotConflict conflict;

        public SnapshotResult(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    final class SnapshotConflict {
        public final Snapshot snapshot;
        public final Snapshot conflictingSnapshot;
        public final String conflictId;
        public final SnapshotContentsRef resolutionContents;

        public SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId, SnapshotContentsRef resolutionContents) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.conflictId = conflictId;
            this.resolutionContents = resolutionContents;
        }
    }
}
