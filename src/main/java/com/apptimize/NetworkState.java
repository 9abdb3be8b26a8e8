/*
 * Reports whether the device lacks a connected active network, asking the connectivity service on
 * each call.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {
    private final Context context;

    public NetworkState(Context context) {
        this.context = context;
    }

    boolean isUnavailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null; a network that is still connecting also counts as
        // unavailable.
        return info == null || !info.isConnected();
    }
}
