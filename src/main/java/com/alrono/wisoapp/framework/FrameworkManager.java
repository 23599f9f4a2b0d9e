/*
 * Keeps one instance of each framework type in a static map, created by reflection from the
 * registered classes. create stores the application context and loads every registered type in
 * registration order, so AccountManager is built first and StateManager last. getFramework
 * afterwards serves cached instances or builds missing ones lazily. destroy tears everything down
 * and immediately rebuilds it with the given context, which must be the WisoService because it is
 * rebound as the service.
 */
package com.alrono.wisoapp.framework;

import android.content.Context;

import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.account.AccountManager;
import com.alrono.wisoapp.framework.bluetooth.BleDeviceManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;
import com.alrono.wisoapp.framework.inAppPurchase.IapConnector;
import com.alrono.wisoapp.framework.network.NetworkManager;
import com.alrono.wisoapp.framework.state.StateManager;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates, holds and destroys the app's framework instances.
 */
public class FrameworkManager {

    private static Context appContext;
    public AtomicBoolean initialized = new AtomicBoolean();

    // Enumeration of frameworks supported.
    public enum FrameworkType {
        NETWORK_MANAGER, ACCOUNT_MANAGER, EXCHANGE_ENGINE, DATABASE_HELPER, STATE_MANAGER, BLE_DEVICE_MANAGER, IAP_CONNECTOR
    }

    private static FrameworkManager instance = new FrameworkManager();
    private static final Map<FrameworkType, Framework> frameworks = new HashMap<>();
    /**
     * LinkedHashMap keeps insertion order, which fixes the order in which create loads the
     * frameworks.
     */
    private static final Map<FrameworkType, Class<? extends Framework>> frameworkClasses = new LinkedHashMap<>();

    static {
        frameworkClasses.put(FrameworkType.ACCOUNT_MANAGER, AccountManager.class);
        frameworkClasses.put(FrameworkType.NETWORK_MANAGER, NetworkManager.class);
        frameworkClasses.put(FrameworkType.EXCHANGE_ENGINE, ExchangeEngine.class);
        frameworkClasses.put(FrameworkType.DATABASE_HELPER, DatabaseHelper.class);
        frameworkClasses.put(FrameworkType.BLE_DEVICE_MANAGER, BleDeviceManager.class);
        frameworkClasses.put(FrameworkType.IAP_CONNECTOR, IapConnector.class);
        frameworkClasses.put(FrameworkType.STATE_MANAGER, StateManager.class);
    }

    /**
     * Prevent direct instantiating the singleton FrameworkManager. You have to get FrameworkManager
     * using getInstance();
     */
    private FrameworkManager() {
    }

    public static void create(Context context) {
        appContext = context;

        if (frameworkClasses.keySet() != null) {
            // Each type goes through load, which skips types already cached, so calling create
            // twice does not build duplicates.
            for (FrameworkType fType : frameworkClasses.keySet()) {
                getInstance().load(context, fType);
            }
        }

    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Getting the singleton instance of FrameworkManager.
     *
     * @return Singleton instance of FrameworkManager.
     */
    public static FrameworkManager getInstance() {
        return instance;
    }

    public WisoService wisoService;

    public void bindService(WisoService service) {
        wisoService = service;
    }

    /**
     * Each cached framework's destroy runs first, then the cache is emptied so create builds fresh
     * instances; the cast below throws ClassCastException unless context is a WisoService.
     */
    public void destroy(Context context) {
        for (Framework framework : getInstance().frameworks.values()) {
            framework.destroy();
        }

        getInstance().frameworks.clear();
        getInstance().initialized.set(false);

        create(context);
        bindService((WisoService)context);
    }

    /**
     * Getting an instance of Framework.
     *
     * @param fType Specifying the FrameworkType of pre-defined framework.
     * @return Instance of Framework related to specified fType, or null if no framework is loaded.
     */
    @SuppressWarnings("unchecked")
    public <T extends Framework> T getFramework(FrameworkType fType) {

        // While the map is empty, including during the very first load inside create, this returns
        // null instead of loading, so a framework whose init asks for another framework at that
        // point gets null.
        if (frameworks == null || frameworks.size() == 0) {
            return null;
        }

        return frameworks.containsKey(fType) ? (T) frameworks.get(fType) : (T) load(appContext, fType);
    }

    /**
     * Load various framework here.
     */
    public Framework load(Context context, FrameworkType frameworkType) {

        Framework framework = frameworks.get(frameworkType);

        if (framework == null) {

            try {
                // The class must expose a public constructor taking exactly one Context;
                // getConstructor throws otherwise.
                @SuppressWarnings("unchecked")
                Constructor fCons = Class.forName(frameworkClasses.get(frameworkType).getName())
                        .getConstructor(Context.class);

                // The instance is cached only after init returns, so a failed init leaves nothing
                // cached and the next request tries again.
                framework = (Framework) fCons.newInstance(context);
                framework.init();
                frameworks.put(frameworkType, framework);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an unregistered type whose class lookup yields null, is
                // rethrown as IllegalStateException wrapping the cause.
                throw new IllegalStateException(e);
            }
        }

        return framework;
    }


}
