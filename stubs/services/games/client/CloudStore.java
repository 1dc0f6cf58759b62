// Stand-in for the Play Games server, held in this process: the player's saved games by unique
// name (bytes, metadata and a version that each stored commit raises) and the ids of the
// unlocked achievements. A commit from a snapshot opened at an older version is kept as a
// conflict, which every open reports until it is resolved. reset() empties the store.
package games.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import games.SnapshotsClient;
import games.snapshot.Snapshot;
import games.snapshot.SnapshotContents;
import games.snapshot.SnapshotContentsRef;
import games.snapshot.SnapshotMetadata;
import games.snapshot.SnapshotMetadataChange;

public final class CloudStore {
    private static final class Entry {
        byte[] bytes = new byte[0];
        SnapshotMetadata metadata;
        int version;
        String conflictId;
        Snapshot conflicting;
    }

    private static final Map<String, Entry> snapshots = new HashMap<>();
    private static final Set<String> unlocked = new LinkedHashSet<>();
    private static int conflicts;

    public static synchronized void reset() {
        snapshots.clear();
        unlocked.clear();
    }

    static synchronized SnapshotsClient.SnapshotResult<Snapshot> open(String name, boolean create) throws FileNotFoundException {
        Entry entry = snapshots.get(name);
        if (entry == null) {
            if (!create)
                throw new FileNotFoundException("No snapshot named " + name);
            entry = newEntry(name);
        }
        Snapshot server = new Snapshot(entry.metadata, new SnapshotContents(entry.bytes), entry.version);
        if (entry.conflictId == null)
            return new SnapshotsClient.SnapshotResult<>(server, null);
        return new SnapshotsClient.SnapshotResult<>(null, new SnapshotsClient.SnapshotConflict(server, entry.conflicting,
                entry.conflictId, new SnapshotContents(new byte[0])));
    }

    static synchronized void commit(Snapshot snapshot, SnapshotMetadataChange change) throws IOException {
        SnapshotMetadata metadata = changed(snapshot.getMetadata(), change);
        byte[] bytes = ((SnapshotContents) snapshot.getContents()).readFully();
        Entry entry = snapshots.get(metadata.getUniqueName());
        if (entry == null)
            entry = newEntry(metadata.getUniqueName());
        if (snapshot.version != entry.version) {
            entry.conflictId = metadata.getUniqueName() + "/" + ++conflicts;
            entry.conflicting = new Snapshot(metadata, new SnapshotContents(bytes), snapshot.version);
            return;
        }
        store(entry, bytes, metadata);
    }

    // A conflict id that is no longer pending resolves nothing: the caller gets the state as it is.
    static synchronized SnapshotsClient.SnapshotResult<Snapshot> resolve(String conflictId, String name,
            SnapshotMetadataChange change, SnapshotContentsRef contents) throws IOException {
        Entry entry = snapshots.get(name);
        if (entry != null && conflictId.equals(entry.conflictId)) {
            store(entry, ((SnapshotContents) contents).readFully(), changed(entry.metadata, change));
            entry.conflictId = null;
            entry.conflicting = null;
        }
        return open(name, true);
    }

    static synchronized void unlock(String achievementId) {
        unlocked.add(achievementId);
    }

    static synchronized List<String> unlockedIds() {
        return new ArrayList<>(unlocked);
    }

    private static Entry newEntry(String name) {
        Entry entry = new Entry();
        entry.metadata = new SnapshotMetadata(name, null, -1L, -1L, null, System.currentTimeMillis());
        snapshots.put(name, entry);
        return entry;
    }

    private static void store(Entry entry, byte[] bytes, SnapshotMetadata metadata) {
        entry.bytes = bytes;
        entry.metadata = metadata;
        entry.version++;
    }

    private static SnapshotMetadata changed(SnapshotMetadata metadata, SnapshotMetadataChange change) {
        return new SnapshotMetadata(metadata.getUniqueName(),
                change.description != null ? change.description : metadata.getDescription(),
                change.playedTime != null ? change.playedTime : metadata.getPlayedTime(),
                change.progressValue != null ? change.progressValue : metadata.getProgressValue(),
                change.coverImageUri != null ? change.coverImageUri : metadata.getCoverImageUri(),
                System.currentTimeMillis());
    }
}
