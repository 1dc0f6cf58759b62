// Stand-in for the expansion-file downloader library's download service. No download server is
// reachable here: before any download the service asks the licence stand-in, which refuses, so
// the service reports state 15 (failed, unlicensed) and stays there. No network is used.
//
// Messages, all with the client messenger or service messenger under "EMH" where one is passed:
//   client -> service: 1 client messenger (answered with the current state), 2 pause,
//                      3 flags (Bundle int "flags"), 4 continue
//   service -> client: 10 connected (replyTo = service messenger), 11 state (arg1)
package downloadservice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import downloader.DownloadUtils;

import licensing.LicenseCallbackWrapper;
import licensing.LicenseChecker;
import licensing.LicenseCheckerListener;
import licensing.LicenseRequestData;

public abstract class DownloadServiceHelper extends Service {
    public int state = 1;
    /**
     * Recorded from the client's requests; without a licence there is no download to apply them to.
     */
    public boolean pauseRequested;
    public int flags;
    private Messenger client;
    private LicenseChecker checker;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    client = message.getData().getParcelable("EMH");
                    report(client, Message.obtain(null, 11, state, 0));
                    break;
                case 2:
                    pauseRequested = true;
                    break;
                case 3:
                    flags = message.getData().getInt("flags");
                    break;
                case 4:
                    pauseRequested = false;
                    break;
            }
        }
    });

    public abstract String getAlarmReceiverName();

    public abstract String getPublicKey();

    public abstract void checkConfig();

    /**
     * Returns 0 when the expansion file is already in the obb folder, else starts the service with
     * the pending intent under "EPI" and returns 1. The file is looked for under the expansion
     * file naming, main.<versionCode>.<package>.obb, with any size: only the server names the size.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (DownloadUtils.fileExists(context, "main." + versionCode + "." + context.getPackageName() + ".obb", 0, false)) {
            return 0;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("EPI", pendingIntent);
        context.startService(intent);
        return 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        checkConfig();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The service keeps no licence answer, so its request data has no salt.
        checker = new LicenseChecker(this, new LicenseCallbackWrapper(this, new LicenseRequestData(new byte[0], getPackageName(), deviceId)), getPublicKey());
        checker.checkAccess(new LicenseCheckerListener() {
            // With a licence the next step would ask the server for the file's URL; there is none.
            @Override
            public void onAllow() {
                setState(16);
            }

            @Override
            public void onDontAllow(int reason) {
                setState(15);
            }

            @Override
            public void onApplicationError(int errorCode) {
                setState(19);
            }
        });
    }

    /**
     * Introduces the service to the client messenger in the bind intent ("EMH").
     */
    @Override
    public IBinder onBind(Intent intent) {
        Message message = Message.obtain(null, 10);
        message.replyTo = messenger;
        report((Messenger) intent.getParcelableExtra("EMH"), message);
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        checker.cleanup();
        checker.handler.getLooper().quit();
        super.onDestroy();
    }

    private void setState(int newState) {
        state = newState;
        report(client, Message.obtain(null, 11, state, 0));
    }

    /**
     * Reports go nowhere while no client has registered, and are dropped when it is gone.
     */
    private static void report(Messenger to, Message message) {
        if (to == null) {
            return;
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
        }
    }
}
