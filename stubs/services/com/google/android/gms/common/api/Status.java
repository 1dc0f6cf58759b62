// Stand-in for the API library's status: d_4 the code (0 success, as h), A0() success, z0()
// whether it carries a resolution, B0(activity) starts that resolution (request code 0; this
// stand-in makes no status with a resolution).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status {
    public static final Status h = new Status(0, null);

    public final int d_4;
    private final PendingIntent resolution;

    public Status(int d_4, PendingIntent resolution) {
        this.d_4 = d_4;
        this.resolution = resolution;
    }

    public boolean A0() {
        return d_4 == 0;
    }

    public boolean z0() {
        return resolution != null;
    }

    public void B0(Activity activity) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), 0, null, 0, 0, 0);
    }
}
