/*
 * A receiver is registered in init and removed in destroy. On each broadcast it reads the active
 * network again instead of using the intent extras. It then posts the result to bus subscribers
 * and passes it to the exchange engine.
 */
package com.alrono.wisoapp.framework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;

import de.greenrobot.event.EventBus;

/**
 * Watches connectivity. On each change it posts a NetworkStateEvent; when a network is up it lets
 * the ExchangeEngine send what waits in its queue (events kept while offline), and when it is lost
 * the queued emergency events are marked for resend.
 */
public class NetworkManager extends AbstractFramework {

    /**
     * The two values NetworkStateEvent.state can take; subscribers compare state against these
     * constants.
     */
    public static final String NETWORK_CONNECT = "network_connect";
    public static final String NETWORK_DISCONNECT = "network_disconnect";

    private BroadcastReceiver connectivityReceiver;

    public NetworkManager(Context context) {
        super(context);
    }

    @Override
    public void init() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One reading serves both the posted event and the engine call, so the two always
                // agree for a given broadcast.
                boolean connected = isConnected();
                EventBus.getDefault().post(new NetworkStateEvent(connected ? NETWORK_CONNECT : NETWORK_DISCONNECT));
                ExchangeEngine engine = AppFramework.getExchangeEngine();
                // When no engine is available, only the bus event is posted.
                if (engine != null) {
                    if (connected) {
                        engine.processQueue();
                    } else {
                        engine.onDisconnect();
                    }
                }
            }
        };
        // CONNECTIVITY_ACTION is broadcast on network changes; the registration lasts until
        // destroy.
        getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void destroy() {
        // unregisterReceiver throws for a receiver that is not registered. The null check and the
        // reset therefore make a second destroy, or a destroy without init, do nothing.
        if (connectivityReceiver != null) {
            getContext().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
