// Stand-in for the games library's metadata change: each non-null field replaces the stored one.
// The store keeps no cover bitmap, so coverImage is not kept either.
package games.snapshot;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SnapshotMetadataChange {
    public final String description;
    public final Long playedTime;
    public final Uri coverImageUri;
    public final Long progressValue;

    public SnapshotMetadataChange(String description, Long playedTime, Bitmap coverImage, Uri coverImageUri, Long progressValue) {
        this.description = description;
        this.playedTime = playedTime;
        this.coverImageUri = coverImageUri;
        this.progressValue = progressValue;
    }
}
