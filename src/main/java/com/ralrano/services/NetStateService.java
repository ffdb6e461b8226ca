/*
 * Runs while started and shows a toast whenever a connectivity change broadcast arrives and
 * GeneralTools reports no network. Broadcasts that arrive while connected show nothing.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.ralrano.utils.GeneralTools;

/**
 * 主界面运行期间监听网络状态，断网时提示
 */
public class NetStateService extends Service {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!GeneralTools.isNetworkConnected()) {
                GeneralTools.showToast(context, ralrano.core.R.string.common_network_disable);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This registration and the unregistration in onDestroy must stay paired, or the receiver
        // leaks or unregisterReceiver throws.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
