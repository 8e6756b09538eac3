/*
 * Wraps the system connectivity service for one listener at a time. isConnected asks for the
 * active network at the moment of the call. The receiver forwards every connectivity broadcast as
 * onNetworkChanged, using that fresh answer. onConnectionUnavailable lets other code report a
 * failed connection as onNetworkLost. The receiver is registered only while a listener is set.
 */
package cn.melvevia.homecenter.service.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells one listener about connectivity changes and about a connection found unavailable.
 */
public class NetworkManager {
    private final Context context;
    private NetworkListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                // The broadcast's extras are ignored and the state is read again, so several
                // broadcasts for one change each report the current state.
                listener.onNetworkChanged(isConnected());
            }
        }
    };

    public NetworkManager(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Listens to connectivity changes for the listener; null stops listening.
     */
    public void setNetworkListener(NetworkListener networkListener) {
        // Registration follows the change between null and non-null: swapping one listener for
        // another keeps the single registration, and setting null twice unregisters only once.
        if (listener == null && networkListener != null) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (listener != null && networkListener == null) {
            context.unregisterReceiver(receiver);
        }
        listener = networkListener;
    }

    public void onConnectionUnavailable() {
        if (listener != null) {
            listener.onNetworkLost();
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(boolean connected);

        void onNetworkLost();
    }
}
