// Stand-in for the games library's saved-game metadata. A played time or progress of -1 is unknown.
package games.snapshot;

import android.net.Uri;

public final class SnapshotMetadata {
    private final String uniqueName;
    private final String description;
    private final Long playedTime;
    private final Long progressValue;
    private final Uri coverImageUri;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String description, Long playedTime, Long progressValue,
            Uri coverImageUri, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
        this.coverImageUri = coverImageUri;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public Long getPlayedTime() {
        return playedTime;
    }

    public Long getProgressValue() {
        return progressValue;
    }

    public Uri getCoverImageUri() {
        return coverImageUri;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
