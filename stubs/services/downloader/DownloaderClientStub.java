// Stand-in for the expansion-file downloader library's client side: the Messenger the download
// service reports to, and the connection the activity binds the service with.
package downloader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientStub {
    public DownloaderCallback client;
    public Class<?> serviceClass;
    public boolean bound;

    /**
     * Receives the service's reports (codes in DownloadServiceHelper) on the main thread, and
     * drops them while no client is set.
     */
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (client == null) {
                return;
            }
            if (message.what == 10) {
                client.onServiceConnected(message.replyTo);
            } else if (message.what == 11) {
                client.onDownloadStateChanged(message.arg1);
            }
        }
    });

    /**
     * The service introduces itself over the messenger passed in the bind intent ("EMH"), so the
     * connection itself has nothing to do.
     */
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public DownloaderClientStub(DownloaderCallback client, Class<?> serviceClass) {
        this.client = client;
        this.serviceClass = serviceClass;
    }
}
