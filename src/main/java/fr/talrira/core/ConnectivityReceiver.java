/*
 * Each connectivity broadcast makes Connectivity.MANAGER compare the current network state with
 * the last one it saw. Only a change from disconnected to connected posts an event.
 */
package fr.talrira.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the network connection and posts ConnectivityRestoredEvent on Events.MAIN when it comes
 * back after a loss.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Connectivity.MANAGER.update();
    }

    public enum Connectivity {
        MANAGER;

        /**
         * The last state seen by update. Starting at true means no event is posted until a loss
         * has been seen first.
         */
        private boolean mConnected = true;

        public boolean isConnected() {
            ConnectivityManager manager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /**
         * Synchronized so that concurrent callers cannot both see the same loss and post twice.
         */
        synchronized void update() {
            boolean connected = isConnected();
            if (connected && !mConnected) {
                Events.MAIN.post(ConnectivityRestoredEvent.INSTANCE);
            }
            mConnected = connected;
        }
    }

    public enum ConnectivityRestoredEvent implements Events.Event {INSTANCE}
}
