// Stand-in for the sign-in library's debug logger: debug lines go to android.util.Log under its tag.
package logging;

import android.util.Log;

public final class DebugLogger {
    private final String tag;

    public DebugLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }
}
