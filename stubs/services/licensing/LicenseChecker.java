// Stand-in for the licence-check client library's checker. There is no licence server here, so
// every check is refused with 561 (not licensed); no key, policy, setting or date lets a check
// pass, so the constructor keeps none of them.
package licensing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class LicenseChecker {
    private static final int NOT_LICENSED = 561;

    /**
     * The checker's own thread; its owner quits the looper when done with the checker.
     */
    public final Handler handler;
    private final Handler answers = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, LicenseCallbackWrapper policy, String publicKey) {
        HandlerThread thread = new HandlerThread("LicenseChecker");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Answers on the main thread, after the caller has returned, as a server answer would.
     */
    public void checkAccess(final LicenseCheckerListener listener) {
        answers.post(new Runnable() {
            @Override
            public void run() {
                listener.onDontAllow(NOT_LICENSED);
            }
        });
    }

    /**
     * A refusal from the server would carry a URL to show the user; this one carries none.
     */
    public void followLastUrl(Activity activity) {
    }

    /**
     * Drops answers not yet delivered.
     */
    public void cleanup() {
        answers.removeCallbacksAndMessages(null);
    }
}
