// Stand-in for the services availability check. The services run in this process, so the check
// finds them (0, success); the error dialog is a plain dialog naming the error code.
package common.availability;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class GoogleApiAvailability {
    private static final int SUCCESS = 0;

    public static final Object lock = new Object();
    public static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    public AlertDialog getErrorDialog(Activity activity, int errorCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Game services error " + errorCode)
                .create();
    }
}
