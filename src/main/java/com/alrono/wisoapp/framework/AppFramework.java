/*
 * Static shortcuts to the framework singletons held by FrameworkManager, plus a UTC timestamp
 * helper. Each getter looks up its type through FrameworkManager.getFramework, which returns null
 * while no framework is loaded and otherwise returns the cached instance or loads it on demand.
 * The result type comes from the unchecked generic cast inside getFramework, so a mismatched
 * FrameworkType fails with ClassCastException at the assignment here.
 */
package com.alrono.wisoapp.framework;

import android.content.Context;

import com.alrono.wisoapp.framework.account.AccountManager;
import com.alrono.wisoapp.framework.bluetooth.BleDeviceManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;
import com.alrono.wisoapp.framework.inAppPurchase.IapConnector;
import com.alrono.wisoapp.framework.network.NetworkManager;
import com.alrono.wisoapp.framework.state.StateManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppFramework {

    /**
     * Returns the context last passed to FrameworkManager.create, or null before create runs.
     */
    public static Context getContext() {
        return FrameworkManager.getInstance().getContext();
    }

    public static AccountManager getAccountManager() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.ACCOUNT_MANAGER);
    }

    public static NetworkManager getNetworkManager() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.NETWORK_MANAGER);
    }

    public static ExchangeEngine getExchangeEngine() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.EXCHANGE_ENGINE);
    }

    public static DatabaseHelper getDatabaseHelper() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.DATABASE_HELPER);
    }

    public static StateManager getStateManager() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.STATE_MANAGER);
    }


    public static BleDeviceManager getBleDeviceManager() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.BLE_DEVICE_MANAGER);
    }

    public static IapConnector getIapConnector() {
        return FrameworkManager.getInstance()
                .getFramework(FrameworkManager.FrameworkType.IAP_CONNECTOR);
    }

    /**
     * Formats the current time in GMT to second precision with a literal Z suffix; a fresh
     * SimpleDateFormat per call avoids sharing that non-thread-safe class, and Locale.ENGLISH
     * keeps the digits ASCII whatever the device locale.
     */
    public static String getISOtime(){
        TimeZone tz = TimeZone.getTimeZone("GMT");
        DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        isoFormat.setTimeZone(tz);
        return isoFormat.format(new Date());
    }
}
