/*
 * Acts on the outcome of a license check. An allow sets licenseAllowed on the activity. A refusal
 * follows the checker's last URL and finishes the activity. Code 291 schedules another check
 * through DelayedUiRestoreRunnable, up to 10 times. onApplicationError folds error codes into
 * these paths.
 */
package app.gameservices;

import android.app.Activity;

import com.solsalin.limbo.LimboActivity;

import licensing.LicenseChecker;
import licensing.LicenseCheckerListener;
import logging.Logger;

public final class LicenseCheckerCallback implements LicenseCheckerListener
{
    public Activity activity;
    public LicenseChecker checker;
    /**
     * The field is static, so the retry count is shared by every instance; nothing here resets it.
     */
    public static int retryCount;


    @Override
    public final void onAllow()
    {
        // The cast assumes the activity given to the constructor is a LimboActivity.
        Logger.debug("Allow");
        ((LimboActivity)this.activity).licenseAllowed = true;
    }


    @Override
    public final void onDontAllow(int code)
    {
        // 291 asks for another license check, at most 10 times
        if(code == 291 && retryCount < 10)
        {
            ++retryCount;
            LimboActivity limboActivity = (LimboActivity)this.activity;
            // Each retry gets its own thread, which sleeps five seconds and then calls
            // checkLicense on the UI thread.
            Thread retryThread =  new Thread(new DelayedUiRestoreRunnable(limboActivity), "Retry License Check");
            retryThread.start();
            Logger.debug("Retry license check " + String.valueOf(retryCount));
            return;
        }

        Logger.debug("Do Not Allow");
        try
        {
            this.checker.followLastUrl(this.activity);
        }
        catch (Exception ex)
        {
            Logger.error("NBOLicenseCheckerCallback","License not allowed. Failed to follow last url with exception: " + ex.getMessage());
        }
        // The activity finishes even when following the URL throws.
        this.activity.finish();
    }


    @Override
    public final void onApplicationError(int errorCode)
    {
        Logger.debug("ApplicationError with errorCode " + String.valueOf(errorCode));
        // Zero is treated as allowed. For example, 4 becomes 291 and retries while retryCount is
        // below 10, while 258 becomes 561 and leads straight to refusal, since only 291 retries.
        if(errorCode != 0)
        {
            // Map the error code to a retry (291) or a refusal (561)
            if (errorCode == 1
                    || errorCode == 3
                    || errorCode == 258
                    || errorCode == 259)
            {
                errorCode = 561;
            }
            else if (errorCode == 4)
            {
                errorCode = 291;
            }
            else if (errorCode == 257)
            {
                errorCode = 291;
            }
            else
            {
                // Any other nonzero code is only logged, and licenseAllowed is left untouched.
                return;
            }

            this.onDontAllow(errorCode);
        }
        else
        {
            this.onAllow();
        }
    }


    public LicenseCheckerCallback(LicenseChecker checker, Activity activity)
    {
        this.activity = activity;
        this.checker = checker;
    }
}
