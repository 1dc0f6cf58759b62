package logging;

import android.util.Log;

/**
 * Static log helpers with the "Limbo-" tag prefix of the other helpers. warn logs under
 * "Limbo-SaveGame" and debug under "Limbo-License", the only tags their callers use.
 */
public final class Logger {
    public static void debug(String msg) {
        Log.d("Limbo-License", "Java\t\t## " + msg);
    }

    public static void info(String tag, String msg) {
        Log.i("Limbo-" + tag, "Java\t\t## " + msg);
    }

    public static void warn(String msg) {
        Log.w("Limbo-SaveGame", "Java\t\t## " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e("Limbo-" + tag, "Java\t\t## " + msg);
    }
}
