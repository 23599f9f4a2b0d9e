/*
 * Long-running service that sets itself up once and then reacts to start intents and EventBus
 * events. Setup is triggered from onCreate and repeated without effect by several start actions:
 * it registers for events, builds the notification helper, migrates stored preferences, creates
 * the framework, enters the foreground and starts push registration. onStartCommand maps each
 * intent action to a framework call or a posted CommandEvent. The event handlers keep the
 * persistent notification in step with subscription results and commands. State shared across
 * calls lives in the "wiso" preferences, one shared editor and static fields for the foreground
 * flag, the last title and the ongoing mode.
 */
package com.alrono.wisoapp.background;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.KeyValuePair;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.WisoNotificationBuilder;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.FrameworkManager;
import com.alrono.wisoapp.framework.bluetooth.BleConnectionHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;
import com.directau.fyndralert.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Background service that initializes the framework, keeps the persistent notification
 * and handles the actions it is started with.
 * Bound clients receive a LocalBinder.
 **/
public class WisoService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
    }

    // Binder given to clients that bind to this service.
    private final IBinder binder = new LocalBinder();

    /**
     * Static, so it outlives a service instance; it keeps startForeground from running twice and
     * is cleared by CANCEL_FOREGROUND and when the service is destroyed.
     */
    public static boolean foregroundActive = false;

    /**
     * prefs is set in initializeService and again by the OTA helpers, each time to the same
     * private "wiso" file; prefsEditor is created only in initializeService, so
     * migrateEncryptedPreferences and storeEncryptedString depend on that having run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    volatile String pendingDeviceAddress = "";
    volatile String pendingDeviceName = "";
    volatile String pendingDeviceMac = "";
    volatile String pendingDeviceType = "";

    /**
     * Clears the stored OTA counters after the app package was replaced.
     */
    private void clearOtaCounters(){
        // Removes every key containing _ota_reboot_count or _ota_count, so both kinds of counter
        // are dropped for any key prefix; each removal is its own edit and apply. It runs only for
        // the package-replaced action.
        prefs = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);

        Map<String, ?> storedPrefs = prefs.getAll();
        if ( storedPrefs != null ) {
            Set<String> keys = storedPrefs.keySet();

            for (String k : keys){
                if (k.contains("_ota_reboot_count") || k.contains("_ota_count"))
                    prefs.edit().remove(k).apply();
            }
        }
    }

    /**
     * On boot, sets every key containing _ota_reboot_count back to 0 instead of removing it, and
     * leaves _ota_count keys untouched.
     */
    private void resetOtaRebootCounts(){
        prefs = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);

        Map<String, ?> storedPrefs = prefs.getAll();
        if ( storedPrefs != null ) {
            Set<String> keys = storedPrefs.keySet();

            for (String k : keys){
                if (k.contains("_ota_reboot_count")){
                    prefs.edit().putInt(k, 0).apply();
                }
            }
        }
    }

    private void startForegroundNotification(){
        // Needs notificationBuilder, so it can only run once initializeService has built it; the
        // foreground notification uses id 1001.
        if (!foregroundActive){
            startForeground(1001, notificationBuilder.getWisoNotification());
            foregroundActive = true;
        }
    }

    /**
     * Static like notificationTitle, so the ongoing mode chosen by the last subscription result
     * carries over into new service instances and is what UPDATE_NOTIFICATION reissues; it starts
     * as true.
     */
    private static boolean ongoing = true;

    private WisoNotificationBuilder notificationBuilder;
    /**
     * Last title written by the subscription handler; UPDATE_NOTIFICATION shows it again, and
     * before any result it is "WISO".
     */
    private static String notificationTitle = "WISO";

    /**
     * Set to true before any setup step runs, so a step that throws still leaves the instance
     * marked as initialized, and later calls return at once.
     */
    private volatile boolean initialized;

    private void migrateEncryptedPreferences(){
        // Renames each stored key starting with encryption_ to the same key with a de_ prefix, so
        // encryption_user_id becomes de_encryption_user_id, the form the writes elsewhere in this
        // class use. The value is read with PreferenceCrypto.getEncryptedString under the old key,
        // and the removal and the new put go out in one apply on the shared editor.
        Map<String, ?> items= prefs.getAll();

        // move entries with the encryption_ prefix to keys with the de_ prefix
        for (Map.Entry<String, ?> item : items.entrySet()){
            String key = item.getKey();
            if (item.getKey().startsWith("encryption_")){
                String value = PreferenceCrypto.getEncryptedString(prefs, "", item.getKey(), "", false);
                prefsEditor.remove(item.getKey()).putString("de_"+key, value).apply();
            }
        }
    }

    /**
     * Synchronized and guarded by initialized, so of the calls from onCreate and from the
     * package-replaced, boot and cloud-messaging actions, only the first does any work. The
     * builder and editor are created before the migration and the foreground call that use them.
     * updateDeprecatedRecordSettings, which reads devices through
     * AppFramework.getBleDeviceManager(), runs only after initFramework.
     */
    private synchronized void initializeService(){
        if ( initialized )
            return;
        initialized = true;

        // Registering first lets the onEvent handlers receive events posted during the later
        // steps; onDestroy unregisters.
        EventBus.getDefault().register(this);
        notificationBuilder = new WisoNotificationBuilder(getApplicationContext());
        if(prefs == null)
            prefs = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // migrate old encrypted entries to newer format
        migrateEncryptedPreferences();

        initFramework();
        startForegroundNotification();

        // migrate old audio record settings
        updateDeprecatedRecordSettings();

        // Setup Push Notification
        if (!"china".equals("australia") && isPlayServicesAvailable()) {
            // The two constant strings in the condition never match, so push registration depends
            // only on Play services being available; the start carries no action, so
            // RegistrationIntentService fetches and reports a token.
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }

    /**
     * Check whether Google Play services are available.
     **/
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // True only for ConnectionResult.SUCCESS; any other status, such as missing or outdated
        // Play services, gives false.
        return !(resultCode != ConnectionResult.SUCCESS);
    }

    /**
     * Migrates the earlier audio record settings to the whistle and button settings,
     * based on the types of the paired devices.
     * */
    private void updateDeprecatedRecordSettings(){
        // With no paired devices nothing is migrated or written, so the old settings stay as they
        // are until a later start finds devices.
        List<Device> devices = AppFramework.getBleDeviceManager().getDevices();
        if ( devices == null || devices.size() == 0 )
            return;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);

        // Each old and new setting falls back to "unknown" when it is not stored, and that value
        // feeds the decision rules below.
        String activate_audio_record = PreferenceCrypto.getEncryptedString(prefs, "activate_audio_record", "encryption_activate_audio_record", "unknown");
        String activate_comp_audio_record = PreferenceCrypto.getEncryptedString(prefs, "activate_comp_audio_record", "encryption_comp_activate_audio_record", "unknown");
        String activate_whistle_audio_record = PreferenceCrypto.getEncryptedString(prefs, "activate_whistle_audio_record", "encryption_activate_whistle_audio_record", "unknown");
        String activate_button_audio_record = PreferenceCrypto.getEncryptedString(prefs, "activate_button_audio_record", "encryption_activate_button_audio_record", "unknown");


        // count paired whistle and companion devices
        int nr_whíste = 0;
        int nr_companion = 0;
        // A device with a null model type counts as a whistle; a type in neither list counts
        // toward neither total.
        for(Device device : devices ){
            // check if jointed device is whistle or comp
            if ( device.deviceType != null ) {
                if ("SafSmart Whistle".equals(device.deviceType) ||
                        "WISO".equals(device.deviceType) ||
                        "WHSTLR".equals(device.deviceType)) {
                    nr_whíste += 1;
                }

                if ("Safety Companion".equals(device.deviceType) ||
                        "TrendSaf".equals(device.deviceType) ||
                        "PanicSaf".equals(device.deviceType)) {
                    nr_companion += 1;
                }
            } else {
                nr_whíste+=1;
            }
        }

        // A "deprecated" value in either old setting, the value written below, ends the method
        // with nothing written. Otherwise both new values read above are replaced. Whistle:
        // "alarm" when the old audio setting is known and a whistle is paired, else "unknown".
        // Button: "unknown" with no whistle or companion, "recording" if the companion setting is
        // "recording" or the old one is "true", "silent" if both old ones are "unknown", else
        // "alarm". One whistle, old "true" and companion "unknown" give "alarm" and "recording".
        if ( activate_audio_record.equals("deprecated") || activate_comp_audio_record.equals("deprecated") )
            return;
        else if (activate_audio_record.equals("unknown"))
            activate_whistle_audio_record = "unknown";
        else if ( nr_whíste == 0)
            activate_whistle_audio_record = "unknown";
        else
            activate_whistle_audio_record = "alarm";

        // check if audio record need migrate to alarm or recording
        if ( nr_companion == 0 && nr_whíste == 0)
            activate_button_audio_record = "unknown";
        else if ( activate_comp_audio_record.equals("recording") || activate_audio_record.equals("true"))
            activate_button_audio_record = "recording";
        else if ( activate_comp_audio_record.equals("unknown") && activate_audio_record.equals("unknown"))
            activate_button_audio_record = "silent";
        else
            activate_button_audio_record = "alarm";

        // Both old settings are marked "deprecated" in the same apply that stores the new whistle
        // and button values under the de_encryption_ keys; an exception is logged and nothing is
        // applied.
        try {
            // migrate those settings
            prefs.edit()
                    .putString("de_encryption_activate_audio_record", "deprecated")
                    .putString("de_encryption_comp_activate_audio_record", "deprecated")
                    .putString("de_encryption_activate_whistle_audio_record", activate_whistle_audio_record)
                    .putString("de_encryption_activate_button_audio_record", activate_button_audio_record).apply();
        } catch (Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * getInstance is used only after create has been given this service, and bindService then
     * hands it this service.
     */
    private void initFramework(){
        FrameworkManager.create(this);
        FrameworkManager.getInstance().bindService(this);
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        initializeService();
    }

    @Override
    public void onDestroy(){
        // Clearing the static flag lets the next service instance call startForeground again;
        // unregistering stops EventBus from delivering to this destroyed instance.
        super.onDestroy();
        foregroundActive = false;
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(final AppEvent appEvent){
        // RETRIEVE_PRESSURE runs the request handler before the response handler; the six
        // device-related types share handleDeviceEvent, and any other type is ignored.
        switch (appEvent.type){
            case RETRIEVE_PRESSURE:
                handlePressureRequest(appEvent);
                handlePressureResponse(appEvent);
                break;
            case EMERGENCY_EVENT:
            case DEVICE_CONNECTION:
            case LOCATION_EVENT:
            case BATTERY_LOG:
            case ACTIVITY_RECOGNITION:
            case CLOUD_MESSAGING:
                handleDeviceEvent(appEvent);
                break;
            default:
                break;
        }
    }

    private void handleDeviceEvent(AppEvent appEvent){

    }

    private void handlePressureResponse(AppEvent appEvent){

    }

    private void handlePressureRequest(AppEvent appEvent){

    }
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    public void onEvent(ReportServerFromEvent event){
    }

    public void onEventMainThread(RetrieveIapFromEvent event){
        // The title starts as the app name, and the whole update is skipped when the result is
        // "fail"; a type other than free, subscribed or block keeps the app name and the previous
        // ongoing mode.
        String title = getResources().getString(R.string.str_app_name);
        if (!event.result.equals("fail")) {

            // handle free user
            if (event.type.equals("free")) {
                if (event.free_count == 0) {
                    title = getResources().getString(R.string.str_profile_sms_service_zero);
                } else {
                    title = String.format(getResources().getString(R.string.str_profile_sms_service_2), String.valueOf(event.free_count));
                }
                ongoing = true;
                // The stored notified count makes the SMS-left notice fire once per count: a
                // result of 3 notifies and stores "3", another 3 does not, and a later 2 notifies
                // again. Above 3, notification 1003 is cancelled instead.
                if (event.free_count <= 3) {
                    if (!PreferenceCrypto.getEncryptedString(prefs, "is_sms_left_notified", "encryption_is_sms_left_notified", "false").equals(String.valueOf(event.free_count))) {
                        notificationBuilder.issueSmsLeftNotification(event.free_count);
                        storeEncryptedString("de_encryption_is_sms_left_notified", String.valueOf(event.free_count));
                    }
                } else {
                    notificationBuilder.cancelNotification(1003);
                }
            }
            // handle subscribe user
            else if (event.type.equals("subscribed")) {

                // An expired subscription clears the title and notifies expiry only while the
                // stored flag is "false". An active one cancels 1003 and 1004, resets the flag so
                // a later expiry is notified again, and shows the premium title with a non-ongoing
                // notification.
                if (DateUtils.isDateExpiration(event.subscribe_date, event.subscribe_type)) {
                    ongoing = true;
                    title = "";
                    if (PreferenceCrypto.getEncryptedString(prefs, "is_sms_service_expiration_notified", "encryption_is_sms_service_expiration_notified", "false").equals("false")) {
                        notificationBuilder.issueSmsServiceExpiredNotification();
                        storeEncryptedString("de_encryption_is_sms_service_expiration_notified", "true");
                    }
                } else {
                    notificationBuilder.cancelNotification(1003);
                    notificationBuilder.cancelNotification(1004);
                    storeEncryptedString("de_encryption_is_sms_service_expiration_notified", "false");
                    ongoing = false;
                    title = getResources().getString(R.string.str_notification_title_sms_service_premium);
                }
            }
            // handle block user
            else if (event.type.equals("block")) {
                // Blocked users get the blocked title; ongoing keeps whatever the previous result
                // set.
                title = getResources().getString(R.string.str_iap_blocked);
            }
            notificationTitle = title;
            notificationBuilder.issuePersistentNotification(title, "", ongoing);
        }
    }

    private void storeEncryptedString(String key, String value){
        // Writes the value as given under the key through the shared editor, so apply also commits
        // anything else pending on it; any exception, including one from a missing editor, is
        // logged and dropped.
        try {
            prefsEditor.putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(CommandEvent event){
        // Commands without a case here are ignored. CLEAR_NOTIFICATION cancels the ids that the
        // separate cancel commands and the subscription handler use: 1005 for emergency, 1002 for
        // low battery, and 1003 and 1004. It leaves 1006, the no-Bluetooth notification, in place.
        switch (event.command) {
            case UPDATE_NOTIFICATION:
                // Reissues the title and ongoing mode kept from the last subscription result.
                notificationBuilder.issuePersistentNotification(notificationTitle, "", ongoing);
                break;
            case CLEAR_NOTIFICATION:
                notificationBuilder.issuePersistentNotification(getResources().getString(R.string.str_app_name), "", true);
                notificationBuilder.cancelNotification(1005);
                notificationBuilder.cancelNotification(1002);
                notificationBuilder.cancelNotification(1004);
                notificationBuilder.cancelNotification(1003);
                break;
            case ISSUE_EMERGENCY_NOTIFICATION:
                notificationBuilder.issueEmergencyNotification();
                break;
            case CANCEL_EMERGENCY_NOTIFICATION:
                notificationBuilder.cancelNotification(1005);
                break;
            case PUT_WISO_TO_FOREGROUND:
                startForegroundNotification();
                break;
            case CANCEL_FOREGROUND:
                // stopForeground(true) also removes the foreground notification, and clearing the
                // flag lets PUT_WISO_TO_FOREGROUND start it again.
                stopForeground(true);
                foregroundActive = false;
                break;
            case ISSUE_EMPTY_NOTIFICATION:
                notificationBuilder.issuePersistentNotification(getResources().getString(R.string.str_app_name), " ", false);
                break;
            case ISSUE_NO_BLUETOOTH_NOTIFICATION:
                notificationBuilder.issueNoBluetoothNotification();
                break;
            case CLEAR_NO_BLUETOOTH_NOTIFICATION:
                notificationBuilder.cancelNotification(1006);
                break;
            case ISSUE_LOW_BATTERY_NOTIFICATION:
                notificationBuilder.issueBatteryNotification(event.deviceName);
                break;
            case CANCEL_LOW_BATTERY_NOTIFICATION:
                notificationBuilder.cancelNotification(1002);
                break;
            case ISSUE_UPDATING_FIRMWARE:
                notificationBuilder.issueUpdatingFirmware(event.deviceName);
                break;
            case CANCEL_NOTIFICATION:
                notificationBuilder.cancelNotification(event.requestCode);
                break;
            case ISSUE_NEED_UPDATE_FIRMWARE_NOTIFICATION:
                notificationBuilder.issueNeedUpdateFirmware(event.deviceName, event.deviceMac, event.deviceType, false);
                break;
            case ISSUE_FORCE_UPDATE_FIRMWARE_NOTIFICATION:
                notificationBuilder.issueNeedUpdateFirmware(event.deviceName, event.deviceMac, event.deviceType, true);
                break;
            case ISSUE_END_UPDATE_FIRMWARE_NOTIFICATION:
                notificationBuilder.issueEndUpdateFirmware(event.description);
                break;
            case ISSUE_CONNECTION_TIME_NOTIFICATION:
                // Uses the address and name cached statically in BleConnectionHelper, not values
                // from the event.
                notificationBuilder.issueConnectionTime(BleConnectionHelper.cachedAddress, BleConnectionHelper.cachedName);
                break;
        }
    }

    public void onEvent(KeyValuePair event){
        // A pair with a null value is a question: the reply reuses its key and carries "true" or
        // "false" for the RECORD_AUDIO permission. The reply has a value, so when it reaches this
        // handler again it is ignored; below API 23 no reply is posted.
        if ( Build.VERSION.SDK_INT >= 23 ){
            if ( event.value == null ){
                int result = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                boolean audio_permission = result == PackageManager.PERMISSION_GRANTED;
                EventBus.getDefault().post(new KeyValuePair(event.key, audio_permission?"true":"false"));
            }
        }
    }

    /**
     * A null intent, as after a sticky restart, or a null action returns at once, since onCreate
     * has already run initialization; every path returns START_STICKY. The package-replaced and
     * boot actions adjust the OTA counters before calling initializeService, which does nothing if
     * it has already run.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent == null)
            return START_STICKY;
        String action = intent.getAction();
        if ( action == null )
            return START_STICKY;
        if ( Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ) {
            clearOtaCounters();
            initializeService();
        } else if ( "com.alrono.wiso.action.BOOT_COMPLETED".equals(action) ) {
            resetOtaRebootCounts();
            initializeService();
        } else if ( "com.alrono.wiso.action.CLOUD_MESSAGING_START_SERVICES".equals(action)) {
            initializeService();
        } else if ( action.equals("com.alrono.wiso.init_framework")) {
            // Only announces FRAMEWORK_INIT_FINNISH; setup itself has already run in onCreate.
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.FRAMEWORK_INIT_FINNISH));
        } else if (action.equals("com.alrono.wiso.battery_log")) {
            AppFramework.getBleDeviceManager().readAllDevicesBatteryValue();
        } else if (action.equals("com.alrono.wiso.report")) {
            // This subscription query, like the device report below, goes out only when an
            // exchange engine exists and the stored user id is non-empty.
            if ( AppFramework.getExchangeEngine() != null &&
                    PreferenceCrypto.getEncryptedString(prefs, "user_id", "encryption_user_id").length() > 0) {
                AppFramework.getExchangeEngine().sendRetrieveSmsSubscribe();
            }
        } else if (action.equals("com.alrono.wiso.report_device")) {
            if ( AppFramework.getExchangeEngine() != null &&
                    PreferenceCrypto.getEncryptedString(prefs, "user_id", "encryption_user_id").length() > 0)
                AppFramework.getExchangeEngine().sendReportDeviceInformation(AppFramework.getBleDeviceManager().getReportServerToEvent());
        } else if (action.equals("com.alrono.wiso.report_pressure")) {
            if ( AppFramework.getExchangeEngine() != null ) {
                List<Device> devices = AppFramework.getBleDeviceManager().getDevices();
                // Only the first device is read, and only when its status is 1 (online).
                if ( devices != null && devices.size() > 0 && devices.get(0).status == 1){
                    String address = devices.get(0).macAddress;
                    AppFramework.getBleDeviceManager().readPressure(address);
                }
            }
        } else if (action.equals("com.alrono.wiso.ble_auto_connect")) {
            if ( AppFramework.getBleDeviceManager() != null )
                AppFramework.getBleDeviceManager().startReconnectTimer();
        } else if ( action.equals("com.astroteck.wiso.update_emergency_display") ) {
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.UPDATE_EMERGENCY_EVENT_HISTORY));
        } else if ( action.equals("com.alrono.wiso.stop_audio_record")) {
            AppFramework.getStateManager().stopRecord();
        } else if ( action.equals("com.alrono.wiso.update_emergency_location")) {
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.UPDATE_EMERGENCY_LOCATION));
        } else if ( action.equals("com.alrono.wiso.update_line_contact") ){
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.SYNC_LINE_CONTACT));
        }
        return START_STICKY;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onResult(Status status) {
        if ( status.isSuccess() ){
        }
    }
}
