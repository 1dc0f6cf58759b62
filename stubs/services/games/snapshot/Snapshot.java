// Stand-in for the games library's saved game: its metadata, its contents, and the store version
// it was opened at (a commit from an older version is a conflict).
package games.snapshot;

public final class Snapshot {
    public final int version;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents, int version) {
        this.metadata = metadata;
        this.contents = contents;
        this.version = version;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContentsRef getContents() {
        return contents;
    }
}
