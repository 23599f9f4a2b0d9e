/*
 * Acts as the application object: it migrates the SQLCipher database files, sets up ActiveAndroid,
 * and turns events from the default EventBus into Google Analytics hits. onCreate first loads
 * SQLCipher, then either exports the plain database into a new encrypted file or adds missing
 * columns to the existing one, and only after that calls super.onCreate, initializes ActiveAndroid
 * and registers on the bus. Each incoming AppEvent is dispatched by type to a static sender, all
 * of which share one lazily built Tracker and skip sending when it is null.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.app.Application;
import com.alrono.wisoapp.framework.database.AlertRecord;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.DeviceRecord;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.database.UserRecord;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class GoogleAnalyticsHandler extends Application {

    /**
     * These labels serve both as screen names and as event categories or actions in the senders
     * below.
     */
    private static String loginLabel = "Login";
    private static String emergencyLabel = "Emergency";
    private static String subscribeLabel = "Subscribe";
    private static String pressureLabel = "Pressure";

    private static Map<Object, Tracker> trackers = new HashMap<Object, Tracker>();
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here so classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Synchronized lazy creation makes every caller get the same Tracker; hits are batched locally
     * and dispatched every 1800 seconds, with exception reporting and automatic activity tracking
     * on and advertising ID collection off.
     */
    public synchronized Tracker getDefaultTracker() {

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(1800);

            tracker = analytics.newTracker("UA-00000000-0");
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
            tracker.enableAdvertisingIdCollection(false);


        }
        return tracker;
    }

    public static void sendReportToGoogleLoginSNS(Tracker tracker,String mode) {
        if (tracker!=null){

            // A screen name set on the Tracker stays for later hits too, so events that do not set
            // one, such as pressure, carry whichever screen name was last set.
            tracker.setScreenName(loginLabel);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(loginLabel)
                    .setAction(mode)
                    .build());
        }
    }

    /**
     * Category and action are both the fixed pressure label; the reading itself travels as the
     * label.
     */
    public static void sendReportToGooglePressure(Tracker tracker,String pressure) {
        if (tracker!=null){
            tracker.send(new HitBuilders.EventBuilder()
                    .setAction(pressureLabel)
                    .setCategory(pressureLabel)
                    .setLabel(pressure)
                    .build());
        }
    }

    /**
     * The message type becomes the category, the origin the action and the device name the label.
     */
    public static void sendReportToGoogleEmergency(Tracker tracker,String messageType, String cameFrom,String deviceName) {
        if (tracker!=null){

            tracker.setScreenName(emergencyLabel);

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(messageType)
                    .setAction(cameFrom)
                    .setLabel(deviceName)
                    .build());
        }
    }

    public static void sendReportToGoogleDelayedEmergency(Tracker tracker,String messageType,String cameFrom,String deviceName) {
        if (tracker!=null) {

            // Same field mapping as the plain emergency report; only this screen name tells
            // delayed emergencies apart.
            tracker.setScreenName("Delay emergency");

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(messageType)
                    .setAction(cameFrom)
                    .setLabel(deviceName)
                    .build());
        }

    }

    public static void sendReportToGoogleSubscribe(Tracker tracker,String id) {
        if (tracker!=null) {
            tracker.setScreenName(subscribeLabel);
            // The category is fixed to the in-app purchase tag and the product id is the action.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Tag_GA_IAP")
                    .setAction(id)
                    .setLabel(""

                    )
                    .build());
        }
    }

    public static void sendReportToGoogleSubscribeSuccessful(Tracker tracker,String id) {
        if (tracker!=null) {
            Product product = new Product()
                    .setCategory("Tag_GA_IAP")
                    .setId(id);
            tracker.setScreenName(subscribeLabel);
            // A successful subscription is sent as a screen view carrying a Product rather than as
            // an event, with the same category and id as the attempt.
            tracker.send(new HitBuilders.ScreenViewBuilder().addProduct(product)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        // SQLCipher's native libraries are loaded before either database file is touched.
        SQLiteDatabase.loadLibs(this);
        File databaseFile = getDatabasePath("Wiso.db");
        File databaseFileencrypted = getDatabasePath("wisoencryption.db");
        // When no encrypted file exists yet, the contents of Wiso.db are exported into it.
        if (!databaseFileencrypted.exists()) {
            boolean status = DatabaseHelper.ExportWisoDatabase(this, databaseFile, databaseFileencrypted);
            if (status) {
            }
        }else{
            // Each column is checked on its own, so launches where one or both already exist leave
            // them as they are.
            if (!DatabaseHelper.isColumnExist(databaseFileencrypted,"Devices","line_message")){
                DatabaseHelper.addColumn(databaseFileencrypted,"Devices","line_message");
            }
            if (!DatabaseHelper.isColumnExist(databaseFileencrypted,"Devices","wx_message")){
                DatabaseHelper.addColumn(databaseFileencrypted,"Devices","wx_message");
            }
        }
        // All database file work finishes before super.onCreate and before ActiveAndroid is
        // configured.
        super.onCreate();
        //initialize ActiveAndroid
        Configuration.Builder builder = new Configuration.Builder(this);
        // Model classes are listed explicitly rather than discovered, so a new table class must be
        // added here.
        builder.addModelClasses(DeviceRecord.class);
        builder.addModelClasses(Device.class);
        builder.addModelClasses(UserRecord.class);
        builder.addModelClasses(Receiver.class);
        builder.addModelClasses(AlertRecord.class);
        Configuration configuration = builder.create();
        ActiveAndroid.initialize(configuration);

        // greenrobot EventBus delivers posted events to this object's methods named onEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * DELAY_EVENT and GA_EMERGENCY_EVENT both send value as the action.
     */
    public void onEvent(AppEvent event) {
        // The tracker is fetched on every event but built only once.
        Tracker googleAnalyticsTracker = getDefaultTracker();
        switch (event.type) {
            case RETRIEVE_PRESSURE:
                // Pressure reports take their reading from the message field, unlike the other
                // cases.
                GoogleAnalyticsHandler.sendReportToGooglePressure(googleAnalyticsTracker,event.message);
                break;
            case LOGIN_SNS:
                GoogleAnalyticsHandler.sendReportToGoogleLoginSNS(googleAnalyticsTracker, event.value);
                break;
            case DELAY_EVENT:
                // The param field becomes the category and extra the label.
                GoogleAnalyticsHandler.sendReportToGoogleDelayedEmergency(
                        googleAnalyticsTracker,
                        event.param,
                        event.value,
                        event.extra);
                break;
            case SUBSCRIPTION:
                // For both subscription cases the tag field carries the product id.
                GoogleAnalyticsHandler.sendReportToGoogleSubscribe(googleAnalyticsTracker,event.tag
                );
                break;
            case SUBSCRIBE_SUCCESSFUL:
                GoogleAnalyticsHandler.sendReportToGoogleSubscribeSuccessful(googleAnalyticsTracker,event.tag
                );
                break;
            case GA_EMERGENCY_EVENT:
                GoogleAnalyticsHandler.sendReportToGoogleEmergency(googleAnalyticsTracker,
                        event.param,
                        event.value,
                        event.extra
                );
                break;
            // Event types not listed are ignored.
            default:
                break;
        }
    }

}
