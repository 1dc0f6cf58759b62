// Stand-in for the games library's snapshot open: opens the game's saved game, creating it when
// asked, and gives a SnapshotResult. The game names no snapshot, so all opens share one name.
package games.client;

public final class SnapshotOpenOptions implements ApiTask {
    private static final String NAME = "save";

    private final boolean createIfMissing;

    public SnapshotOpenOptions(boolean createIfMissing) {
        this.createIfMissing = createIfMissing;
    }

    @Override
    public Object run() throws Exception {
        return CloudStore.open(NAME, createIfMissing);
    }
}
