/*
 * Handler bound to the given Looper that passes each message to the base Handler.handleMessage,
 * which does nothing, so messages are dropped.
 */
package app.gameservices;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class QuietMessageHandler extends Handler {
    public QuietMessageHandler(final Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(final Message message) {
        super.handleMessage(message);
    }
}
