/*
 * Binds and unbinds services while supporting connections that were wrapped. bindService uses the
 * executor overload on API 29 and later when an executor is given, and the classic overload
 * otherwise. unbindService unbinds ForwardingServiceConnection instances and connections missing
 * from the connections map directly. A mapped connection is unbound through its stored value and
 * then removed from the map. Unbind exceptions are swallowed on both paths.
 */
package service.binding;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import connection.ForwardingServiceConnection;

public final class ServiceBinder {
    public static volatile ServiceBinder instance;
    public static final Object lock = new Object();

    public ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    public static final boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags, Executor executor) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null ? context.bindService(intent, flags, executor, conn) : context.bindService(intent, conn, flags);
    }

    public final void unbindService(Context context, ServiceConnection conn) {
        if ((conn instanceof ForwardingServiceConnection) || !this.connections.containsKey(conn)) {
            try {
                context.unbindService(conn);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
            }
        } else {
            try {
                ServiceConnection cachedObject = this.connections.get(conn);
                try {
                    context.unbindService(cachedObject);
                } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e2) {
                }
            } finally {
                // The finally block drops the entry even if the lookup or unbind throws, so a
                // later call for the same connection takes the direct path.
                this.connections.remove(conn);
            }
        }
    }
}
