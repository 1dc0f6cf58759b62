/*
 * Restarts the OBB download when an alarm broadcast arrives, passing the PendingIntent stored
 * under the "EPI" extra to DownloadServiceHelper and swallowing missing-package and illegal-state
 * failures.
 */
package com.solsalin.limbo;

import downloadservice.DownloadServiceHelper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class LimboOBBDownloaderAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            DownloadServiceHelper.startDownloadServiceIfRequired(context, (PendingIntent) intent.getParcelableExtra("EPI"), LimboOBBDownloaderService.class);
        } catch (PackageManager.NameNotFoundException | IllegalStateException e) {
        }
    }
}
