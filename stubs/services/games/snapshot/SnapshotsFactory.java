// Stand-in for the games library's snapshot factory: the change that changes nothing.
package games.snapshot;

public final class SnapshotsFactory {
    public static final SnapshotMetadataChange emptyChange = new SnapshotMetadataChange(null, null, null, null, null);
}
