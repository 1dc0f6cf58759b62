// Stand-in for the API library's status: a code (0 success) and perhaps a resolution, which
// startResolutionForResult starts (request code 0; this stand-in makes no status with one).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0, null);

    public final int statusCode;
    private final PendingIntent resolution;

    public Status(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), 0, null, 0, 0, 0);
    }
}
