// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers the type of the host's active network when monitoring starts and each time
 * the host broadcasts a connectivity change.
 */
public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    @SuppressWarnings("deprecation")
    public synchronized void startMonitoring(Context context) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        notifyObservers(NetworkMonitorAutoDetect.connectionType(connectivityManager));
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // WebRTC tells its observers only when the connection type changes; here every
                    // connectivity broadcast notifies them, even when the type is unchanged.
                    notifyObservers(NetworkMonitorAutoDetect.connectionType(connectivityManager));
                }
            };
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void notifyObservers(NetworkMonitorAutoDetect.ConnectionType type) {
        Logging.i("NetworkMonitor", "connection type " + type);
        for (NetworkObserver observer : observers) {
            observer.onConnectionTypeChanged(type);
        }
    }
}
