/*
 * Configures the shared download service for this app: it names LimboOBBDownloaderAlarmReceiver as
 * the alarm target, takes the public key from its LicenseConfig instance, and checkConfig only
 * requires that instance to be non-null.
 */
package com.solsalin.limbo;

import downloadservice.DownloadServiceHelper;

import config.LicenseConfig;

import java.util.Objects;

public class LimboOBBDownloaderService extends DownloadServiceHelper {
    public LicenseConfig licenseConfig = new LicenseConfig();

    @Override
    public final String getAlarmReceiverName() {
        return LimboOBBDownloaderAlarmReceiver.class.getName();
    }

    @Override
    public final String getPublicKey() {
        return this.licenseConfig.getPublicKey();
    }

    @Override
    public final void checkConfig() {
        Objects.requireNonNull(this.licenseConfig);
    }
}
