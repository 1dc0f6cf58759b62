// Stand-in for the expansion-file downloader library's proxy to the download service: it sends
// the client's requests to the service's Messenger (message codes in DownloadServiceHelper).
package downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClient {
    private final Messenger service;

    public DownloaderClient(Messenger service) {
        this.service = service;
    }

    /**
     * Tells the service where to send its reports; it answers with its current state.
     */
    public void onClientUpdated(Messenger clientMessenger) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("EMH", clientMessenger);
        send(1, bundle);
    }

    public void requestContinueDownload() {
        send(4, new Bundle());
    }

    /**
     * A service that is gone can take no request, so a failed send is dropped.
     */
    public void send(int what, Bundle data) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            service.send(message);
        } catch (RemoteException e) {
        }
    }
}
