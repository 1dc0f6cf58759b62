// Stand-in for the expansion-file downloader library's progress record: bytes so far, total
// bytes, milliseconds left and speed in bytes per millisecond.
package downloader;

public class DownloadProgress {
    public long totalBytes;
    public long currentBytes;
    public long timeRemaining;
    public float currentSpeed;

    public DownloadProgress(long totalBytes, long currentBytes, long timeRemaining, float currentSpeed) {
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        this.timeRemaining = timeRemaining;
        this.currentSpeed = currentSpeed;
    }
}
