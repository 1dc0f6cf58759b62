// Stand-in for the expansion-file downloader library's helpers: where expansion files are saved
// (the app's obb folder), file checks, the texts of the download states (res/values/downloader.xml)
// and the time and progress texts.
package downloader;

import android.content.Context;

import com.solsalin.limbo.R;

import java.io.File;

public class DownloadUtils {
    /**
     * Indexed by download state: 1 idle ... 19 failed.
     */
    private static final int[] STATE_MESSAGES = {
        R.string.state_unknown,
        R.string.state_idle,
        R.string.state_fetching_url,
        R.string.state_connecting,
        R.string.state_downloading,
        R.string.state_completed,
        R.string.state_paused_network_unavailable,
        R.string.state_paused_by_request,
        R.string.state_paused_wifi_disabled_need_cellular_permission,
        R.string.state_paused_need_cellular_permission,
        R.string.state_paused_wifi_disabled,
        R.string.state_paused_need_wifi,
        R.string.state_paused_roaming,
        R.string.state_paused_network_setup_failure,
        R.string.state_paused_sdcard_unavailable,
        R.string.state_failed_unlicensed,
        R.string.state_failed_fetching_url,
        R.string.state_failed_sdcard_full,
        R.string.state_failed_cancelled,
        R.string.state_failed
    };

    public static String getSaveFilePath(Context context, String fileName) {
        return context.getObbDir() + File.separator + fileName;
    }

    /**
     * A bare file name is taken to be in the obb folder; a full path and null stay as they are.
     */
    public static String resolvePath(Context context, String fileName) {
        if (fileName == null || new File(fileName).isAbsolute()) {
            return fileName;
        }
        return getSaveFilePath(context, fileName);
    }

    /**
     * True when the file is in the obb folder with the given size (0 accepts any size). A file of
     * another size is deleted when deleteOnMismatch is set.
     */
    public static boolean fileExists(Context context, String fileName, long fileSize, boolean deleteOnMismatch) {
        File file = new File(getSaveFilePath(context, fileName));
        if (!file.exists()) {
            return false;
        }
        if (fileSize == 0 || file.length() == fileSize) {
            return true;
        }
        if (deleteOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static int getStateMessage(int state) {
        return state > 0 && state < STATE_MESSAGES.length ? STATE_MESSAGES[state] : R.string.state_unknown;
    }

    /**
     * Hours and minutes, e.g. 5400000 ms is "1:30".
     */
    public static String formatTimeRemaining(long timeRemaining) {
        long minutes = timeRemaining / 60000;
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Megabytes with two decimals, e.g. "1.50MB / 3.00MB".
     */
    public static String formatProgress(long current, long total) {
        return String.format("%.2fMB / %.2fMB", current / 1048576.0, total / 1048576.0);
    }
}
