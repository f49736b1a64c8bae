/*
 * Updates a public flag on each broadcast it receives: true only when there is an active network
 * that is connected or connecting, otherwise false.
 */
package com.selbeno.mall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 监听网络状态变化
 */
public class NetworkReceiver extends BroadcastReceiver {
    public boolean hasConnectivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the null check below
        // covers.
        NetworkInfo networkInformation = connMgr.getActiveNetworkInfo();
        hasConnectivity = networkInformation != null
                && networkInformation.isConnectedOrConnecting();
    }
}
