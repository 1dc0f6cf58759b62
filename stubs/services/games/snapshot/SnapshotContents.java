// Stand-in for the games library's saved-game contents: the bytes, read and written as copies.
// Nothing here does I/O, but readFully declares the IOException its callers catch.
package games.snapshot;

import java.io.IOException;

public final class SnapshotContents implements SnapshotContentsRef {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public synchronized byte[] readFully() throws IOException {
        return bytes.clone();
    }

    public synchronized void writeBytes(byte[] data) {
        bytes = data.clone();
    }
}
