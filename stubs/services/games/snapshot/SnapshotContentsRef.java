// Stand-in for the games library's handle on a saved game's contents (see SnapshotContents).
package games.snapshot;

public interface SnapshotContentsRef {
}
