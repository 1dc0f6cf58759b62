// Stand-in for the expansion-file downloader library's client callback interface: what the
// download service reports to the screen that shows the download.
package downloader;

import android.os.Messenger;

public interface DownloaderCallback {
    void onDownloadProgress(DownloadProgress progress);

    void onServiceConnected(Messenger service);

    void onDownloadStateChanged(int newState);
}
