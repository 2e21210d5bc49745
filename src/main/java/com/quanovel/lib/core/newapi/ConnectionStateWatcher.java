/*
 * Relays connectivity broadcasts to a static list of listeners. One static receiver, registered by
 * startWatching, asks the stored ConnectivityManager for the active network on each broadcast and
 * calls onConnected or onDisconnected on every listener. All state is static and shared, and
 * isConnected returns false until startWatching has stored the manager.
 */
package com.quanovel.lib.core.newapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the network comes and goes.
 */
public class ConnectionStateWatcher {
    /**
     * Copy-on-write, so listeners can be added or cleared on other threads while onReceive walks
     * its snapshot.
     */
    private static final List<IConnectivityListener> sListeners = new CopyOnWriteArrayList<IConnectivityListener>();
    private static ConnectivityManager sConnectivityManager;
    private static Context sContext;
    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read once per broadcast, so every listener gets the same answer.
            boolean connected = isConnected();
            for (IConnectivityListener listener : sListeners) {
                if (connected) {
                    listener.onConnected();
                } else {
                    listener.onDisconnected();
                }
            }
        }
    };

    private ConnectionStateWatcher() {
    }

    /**
     * Starts watching the network for a new takeOff: listeners of an earlier one are dropped. The
     * receiver is registered once per context, so a second takeOff does not add another.
     */
    public static void startWatching(Context context) {
        sListeners.clear();
        sConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (sContext != context) {
            sContext = context;
            context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static boolean isConnected() {
        // No active network, or no manager yet, counts as disconnected.
        NetworkInfo info = sConnectivityManager == null ? null : sConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void addConnectionListener(IConnectivityListener listener) {
        sListeners.add(listener);
    }

    public interface IConnectivityListener {
        void onConnected();

        void onDisconnected();
    }
}
