/*
 * Keeps the active BLE devices in a static map keyed by MAC address and turns GATT callbacks from
 * a bound BleConnectionHelper service into EventBus events, preference updates and server reports.
 * init must run first: it registers for EventBus and adapter state broadcasts, loads active
 * devices from the database and binds the service, whose connection callback starts auto-connect.
 * Connection callbacks drive device status (0 connecting, 1 online, 2 disconnected),
 * connection-duration reports and reconnect scheduling through reconnectHandler, the
 * reconnectScheduled guard and an alarm. Battery reads drive a low-battery state kept in the app's
 * preference file, and firmware revision reads are compared with per-type minimum versions to
 * start or offer an over-the-air update. destroy undoes init and clears the shared static state.
 */
package com.alrono.wisoapp.framework.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.AlarmHelper;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.DataRecord;
import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.DeviceInfo;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.Version;
import com.alrono.wisoapp.Util.event.ActivityEvent;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.DeviceNameEvent;
import com.alrono.wisoapp.Util.event.DialogEvent;
import com.alrono.wisoapp.Util.event.FirmwareUpdateEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NotifyEmailToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportConnectionToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.state.StateManager;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers outside this class reach it through AppFramework; the helper service calls the public
 * on... methods back after initialize receives this instance.
 */
public class BleDeviceManager extends AbstractFramework {
    /**
     * Static and set only in onServiceConnected while null; onServiceDisconnected and destroy
     * reset it to null. Many methods dereference it directly, so they depend on the service being
     * bound.
     */
    private static BleConnectionHelper bleConnectionHelper;
    /**
     * Device being paired: setTmpNewDevice stores it in the database as inactive, and
     * onConnectionStageChange accepts a connection from its MAC even though it is not yet in
     * devicesByMac.
     */
    private static Device tmpNewDevice;
    /**
     * Mirrors the adapter state from stateReceiver; it starts true and gates delayed connects,
     * reconnect timers and the auto-connect alarm.
     */
    public static boolean bluetoothOn = true;

    /**
     * Taken from the system BluetoothManager in init; enable and disable calls go through it.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this instance; the disconnect path and the adapter-on path recreate it when null.
     */
    private Handler reconnectHandler = new Handler();

    /**
     * Static map of the devices this class manages; loadActiveDevices rebuilds it from database
     * rows whose active flag is true, and addDevice and removeDevice change it in place.
     */
    private static Map<String, Device> devicesByMac = new HashMap<>();
    /**
     * One timing record per MAC, created by addDevice; reportConnectionState ignores any MAC
     * without a record.
     */
    private static Map<String, ConnectionTimes> connectionTimes = new HashMap<>();
    /**
     * Insertion-ordered; a MAC gets an entry the first time an update is started for it, and later
     * starts leave the existing entry alone.
     */
    private Map<String, DeviceRecord> firmwareUpdateTargets = new LinkedHashMap<>();
    private SharedPreferences prefs;

    /**
     * Filled by parseDeviceVersion from the image-type notification; its flag is passed as a
     * String to prepareUpdateFirmware.
     */
    private DataRecord firmwareVersion = new DataRecord();

    /**
     * Timestamps are in milliseconds; state is -1 before the first transition, 0 after a
     * disconnect and 1 after a connect, so reportConnectionState only acts on a real change.
     */
    private class ConnectionTimes {
        long connectTime;
        long disconnectTime;
        int state = -1;
    }

    private class DeviceRecord {
        String mac;
        private DeviceRecord (String mac) {
            this.mac = mac;
        }
    }

    public BleDeviceManager(Context context) {
        super(context);
    }

    /**
     * Returns the bytes up to the first zero byte decoded with the platform default charset, or
     * all of them if none is zero; for example the bytes of "1.0.60" followed by two zero bytes
     * give "1.0.60".
     */
    private String bytesToString(byte[] bytes) {

        StringBuilder stringBuilder = new StringBuilder(bytes.length);

        if (bytes != null) {

            for (byte byteChar : bytes) {

                stringBuilder.append(String.format("%02X ", byteChar));
            }
        }
        int terminate = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                terminate = i;
                break;
            }
        }

        return new String(bytes, 0, terminate);
    }


    /**
     * Runs when a firmware revision read completes while no update is running and the app state is
     * standby; the device must be in devicesByMac because its type is read unchecked. Letters A, B
     * and X are stripped before parsing, so "A1.0.60" becomes version 1.0.60.
     */
    private void checkFirmwareVersion(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String type = devicesByMac.get(gatt.getDevice().getAddress()).deviceType;

        String s = bytesToString(characteristic.getValue());
        // Written on every revision read; volatile because callbacks and other threads can touch
        // it.
        lastReceivedTime = System.currentTimeMillis();

        String ver = s.replace("A", "").replace("B", "").replace("X", "");

        Version currentVersion = new Version(ver);

        // These defaults apply when the device type is null or contains none of the substrings
        // below; the checks use contains and run in order, so the first matching substring wins.
        Version forceVersion = new Version("1.1.62");
        Version promptVersion = new Version("1.1.62");

        // For a type containing the third or fourth substring the minimum is 1.0.67, so a device
        // reporting 1.0.60 is below it and a forced update starts.
        if (type != null) {
            if (type.contains("Safety Companion")) {
                forceVersion = new Version("1.1.62");
                promptVersion = new Version("1.1.62");
            } else if (type.contains("TrendSaf")) {
                forceVersion = new Version("1.0.62");
                promptVersion = new Version("1.0.62");
            }else if (type.contains("PanicSaf")) {
                forceVersion = new Version("1.0.67");
                promptVersion = new Version("1.0.67");
            }else if (type.contains("WHSTLR")) {
                forceVersion = new Version("1.0.67");
                promptVersion = new Version("1.0.67");
            }
        }

        // A successful revision read is taken as proof of connection, so the disconnected period
        // is reported here.
        reportConnectionState(gatt.getDevice().getAddress(), true);

        // The forced check runs first, and promptFirmwareUpdate is reached only when
        // checkFirmwareUpdate started nothing; after two recorded update runs isOtaAllowed blocks
        // both.
        if (isOtaAllowed(gatt.getDevice().getAddress())) {

            if (!checkFirmwareUpdate(currentVersion, forceVersion, s, gatt)) {

                promptFirmwareUpdate(currentVersion, promptVersion, gatt, type);
            }
        }
    }

    /**
     * addOtaCount raises both counters together, so the reboot counter reaches 2 first: after two
     * calls toReboot is 2 and updates stop. removeDevice clears both counters.
     */
    private boolean isOtaAllowed(String mac) {
        int finished = prefs().getInt(mac + "_ota_count", 0);
        int toReboot = prefs().getInt(mac + "_ota_reboot_count", 0);

        return toReboot < 2 && finished < 4;
    }

    /**
     * Returns true after starting an update when the device version is below forceVersion; only a
     * compareTo result of exactly -1 counts as lower. The type actually passed on is the in-memory
     * deviceType, not the preference value stored under the MAC.
     */
    private boolean checkFirmwareUpdate(Version currentVersion, Version forceVersion, String s, BluetoothGatt gatt) {
        String storedType = prefs().getString(gatt.getDevice().getAddress(), "unknown");

        // The preference stored under the bare MAC holds a server type code; these branches map
        // each code to the display type that getReportServerToEvent maps back to the same code.
        if ("wiso-v1".equals(storedType)) {
            storedType = "WISO";

        } else if ("wiso-energy-v1".equals(storedType)) {
            storedType = "Safety Companion";

        }else if ("wiso-trendsaf-v1".equals(storedType)) {
            storedType = "TrendSaf";

        }else if ("wiso-805-v".equals(storedType)) {
            storedType = "PanicSaf";

        }else if ("whstlr-v1".equals(storedType)) {
            storedType = "WHSTLR";

        }

        gatt.getDevice().getName();

        String type = devicesByMac.get(gatt.getDevice().getAddress()).deviceType;

        if (!storedType.equals(type) && !storedType.equals("unknown")) {

        }

        boolean needUpdate = false;

        if (currentVersion.compareTo(forceVersion) == -1) {//device version is smaller,then update firmware.
            //updating firmware
            startFirmwareUpdate(gatt, type);

            needUpdate = true;
        }
        return needUpdate;
    }

    /**
     * Only acts when the version is below promptVersion. With the main activity in front it shows
     * the dialog directly; otherwise a sticky non-forced FirmwareUpdateEvent keeps the request
     * until the UI picks it up, and a notification event names the device.
     */
    private void promptFirmwareUpdate(Version currentVersion, Version promptVersion, BluetoothGatt gatt, String type) {
        if (currentVersion.compareTo(promptVersion) == -1) {
            ActivityEvent activityEvent = EventBus.getDefault().getStickyEvent(ActivityEvent.class);
            if (activityEvent != null && ActivityEvent.Source.MAIN_ACTIVITY.equals(activityEvent.source)) {
                showNeedUpdateDialog(gatt.getDevice().getAddress());
            } else {

                EventBus.getDefault().postSticky(new FirmwareUpdateEvent(gatt.getDevice().getAddress(), type, false));
                CommandEvent event = new CommandEvent(CommandEvent.EventType.ISSUE_NEED_UPDATE_FIRMWARE_NOTIFICATION);
                // The device must be in devicesByMac here, because its name is read without a
                // check.
                event.deviceName = devicesByMac.get(gatt.getDevice().getAddress()).deviceName;
                event.deviceMac = gatt.getDevice().getAddress();
                event.deviceType = type;
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * In the foreground the update starts at once; in the background a forced-update notification
     * is posted along with a sticky FirmwareUpdateEvent marked forced, so the request survives
     * until the activity returns.
     */
    private void startFirmwareUpdate(BluetoothGatt gatt, String type) {
        ActivityEvent activityEvent = EventBus.getDefault().getStickyEvent(ActivityEvent.class);
        if (activityEvent != null && ActivityEvent.Source.MAIN_ACTIVITY.equals(activityEvent.source)) {
            final String mac = gatt.getDevice().getAddress();
            // Any pending update request posted earlier is dropped because this one is being
            // handled now.
            EventBus.getDefault().removeStickyEvent(FirmwareUpdateEvent.class);
            if (firmwareUpdateTargets.get(mac) == null) {
                firmwareUpdateTargets.put(mac, new DeviceRecord(mac));
            }
            // If an update is already running nothing new starts; otherwise every other device is
            // disconnected first, so only the target stays connected during programming.
            if (!bleConnectionHelper.isFirmwareUpdating()) {
                disconnectOthers(mac);
                if (bleConnectionHelper.prepareUpdateFirmware(mac, String.valueOf(firmwareVersion.flag), true, type)) {
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.TURN_SCREEN_ON));
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.SHOW_WAIT_VIEW));

                    // The main-looper handler runs the step on the UI thread whichever thread
                    // delivered the GATT callback; the one-second delay follows
                    // prepareUpdateFirmware.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!MainActivity.isActivityVisible()) {
                                CommandEvent event = new CommandEvent(CommandEvent.EventType.ISSUE_UPDATING_FIRMWARE);
                                // getUpdatingDeviceName reads the GATT that prepareUpdateFirmware
                                // set up and expects its device to be in devicesByMac.
                                event.deviceName = getUpdatingDeviceName();
                                EventBus.getDefault().post(event);
                            }

                            // The connection interval is written to the target device one second
                            // after preparation succeeds.
                            setConnectionInterval(gatt.getDevice().getAddress());

                        }
                    }, 1000);
                }
            }
        } else {
            CommandEvent event = new CommandEvent(CommandEvent.EventType.ISSUE_FORCE_UPDATE_FIRMWARE_NOTIFICATION);
            event.deviceName = devicesByMac.get(gatt.getDevice().getAddress()).deviceName;
            event.deviceMac = gatt.getDevice().getAddress();
            event.deviceType = type;
            EventBus.getDefault().post(event);
            EventBus.getDefault().postSticky(new FirmwareUpdateEvent(gatt.getDevice().getAddress(), type, true));
        }
    }

    /**
     * Deletes each Receiver row of the device; removeDevice calls it before deleting the device
     * row itself.
     */
    private void deleteReceivers(Device device) {
        List<Receiver> receivers = device.getReceivers();
        if (receivers != null) {
            for (Receiver receiver : receivers) {
                receiver.delete();
            }
        }
    }

    /**
     * Callers pass 155 to show a normal battery and 110 to show the low-battery state, not the raw
     * reading.
     */
    private void postBatteryUpdate(String mac, int battery) {
        CommandEvent event = new CommandEvent(CommandEvent.EventType.UPDATE_DEVICE_INFO_BATTERY);
        event.deviceMac = mac;
        event.deviceBattery = battery;
        EventBus.getDefault().post(event);
    }

    /**
     * The first call stores the current time; a later call notifies and stores -1 once more than
     * 72 whole hours have passed. Hours use integer division, so 72 h 59 min still gives 72 and
     * waits, while 73 h notifies. A stored -1 matches neither branch, so the notice is given once.
     */
    private void checkLowBatteryTimeout(String mac, Device device) {
        long disconnectTime = prefs().getLong("low_battery_disconnect_time_" + mac, 0);
        if (disconnectTime == 0) {
            prefs().edit().putLong("low_battery_disconnect_time_" + mac, Calendar.getInstance().getTimeInMillis()).apply();
        } else if (disconnectTime > 0) {
            long timePassed = Calendar.getInstance().getTimeInMillis() - disconnectTime;
            long hours = timePassed/1000/60/60;
            long minutes = timePassed/1000/60;
            long seconds = (timePassed/1000)%60;
            if (hours > 72) {
                prefs().edit().putLong("low_battery_disconnect_time_" + mac, -1).apply();
                notifyLowBattery(device.deviceName, mac, device);
            }
        }
    }

    /**
     * In the foreground a dialog event carries the formatted message; if formatting fails, the
     * unformatted resource string is used. In the background the two companion-group types get a
     * sticky DeviceNameEvent and every other type a notification event. An email request is sent
     * in every case.
     */
    private void notifyLowBattery(String name, String mac, Device device) {
        prefs().edit().putLong("low_battery_disconnect_time_" + mac, -1);
        if (MainActivity.isActivityVisible()) {
            CommandEvent event = new CommandEvent(CommandEvent.EventType.POP_LOW_BATTERY_DIALOG);
            String desp = "";
            try {
                desp = String.format(getContext().getResources().getString(R.string.str_low_battery), name);
            } catch (IllegalFormatException e) {
                desp = getContext().getResources().getString(R.string.str_low_battery);
            }
            event.description = desp;
            event.buttonText = getContext().getResources().getString(R.string.str_ok);
            EventBus.getDefault().post(event);
        } else {
            if ("Safety Companion".equals(device.deviceType) || "TrendSaf".equals(device.deviceType)) {
                DeviceNameEvent event = new DeviceNameEvent(0);
                event.name = name;
                EventBus.getDefault().postSticky(event);
            } else {
                CommandEvent event = new CommandEvent(CommandEvent.EventType.ISSUE_LOW_BATTERY_NOTIFICATION);
                event.deviceName = name;
                EventBus.getDefault().post(event);
            }
        }

        sendLowBatteryEmail(mac);
    }

    /**
     * The AppEvent carries the current second-resolution date as source and the activation flag in
     * its detail text; it is posted on service connect, service disconnect and destroy.
     */
    private void postConnectionLog(String msg,boolean state) {
        AppEvent appEvent = new AppEvent(AppEvent.EventType.DEVICE_CONNECTION);
        appEvent.source = DateUtils.getDateSecond();
        appEvent.detail = "is Activated : " + state;
        appEvent.message = msg;
        appEvent.value = "0";
        EventBus.getDefault().post(appEvent);
    }

    /**
     * Reads the current audio-record settings and resets to "unknown" any setting whose device
     * group has no remaining device, then writes the results back. The two encrypted settings are
     * written in plain form under keys with a de_ prefix, while the g-sensor keys are overwritten
     * in place.
     */
    private void saveAudioSettings(HashMap<String, Integer> map) {
        SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        String enableWhistle = PreferenceCrypto.getEncryptedString(prefs, "activate_whistle_audio_record", "encryption_activate_whistle_audio_record", "unknown");
        String enableButton = PreferenceCrypto.getEncryptedString(prefs, "activate_button_audio_record", "encryption_activate_button_audio_record", "unknown");
        String enableGSensor = prefs.getString("g_sensor_button_audio_record", "unknown");
        String sensorRange = prefs.getString("g_sensor_setting", "unknown");

        // The unboxing here needs all three keys; countDevicesByType always puts them. For
        // example, with one companion-group device and no whistle-group device, the whistle
        // setting becomes "unknown" and the button setting is kept.
        if (map.get("companion") == 0 && map.get("wiso") == 0) {
            enableButton = "unknown";
        }
        if (map.get("wiso") == 0) {
            enableWhistle = "unknown";
        }
        if (map.get("PanicSaf") == 0) {
            enableGSensor = "unknown";
            sensorRange = "unknown";
        }

        try {
            prefs.edit().putString("de_encryption_activate_whistle_audio_record", enableWhistle)
                    .putString("de_encryption_activate_button_audio_record", enableButton)
                    .putString("g_sensor_button_audio_record", enableGSensor)
                    .putString("g_sensor_setting", sensorRange)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Uses the second byte as an unsigned level from 0 to 255. The preference low_battery_<mac>
     * holds 0 for no low state, the time of the first low reading, or -1 once an alert is pending.
     * For example, a first reading of 100 after 200 stores the time and still shows normal; a
     * reading of 100 at least 96 hours later marks the alert pending and shows low.
     */
    private void handleBatteryInfo(byte[] value, BluetoothGatt gatt) {

        if (value == null || value.length < 2) {
            return;
        }

        int battery = value[1] & 0xFF;

        String mac = gatt.getDevice().getAddress();

        if(devicesByMac.get(mac) != null) {

            Device device = devicesByMac.get(mac);
            // First low reading: the previous stored value was never set (0) or full (155 or
            // more), so the clock starts and the display stays normal.
            if (battery <= 110 && (devicesByMac.get(mac).batteryValue == 0 || devicesByMac.get(mac).batteryValue >= 155)) {
                prefs().edit().putLong("low_battery_" + mac, Calendar.getInstance().getTimeInMillis()).apply();
                postBatteryUpdate(mac, 155);
            } else if (battery <= 110) {//have low battery, and need 96 hours to check warning alert button.
                long lowBatteryTime = prefs().getLong("low_battery_" + mac, 0);
                if (lowBatteryTime > 0) {
                    long timePassed = Calendar.getInstance().getTimeInMillis() - lowBatteryTime;
                    long hours = timePassed / 1000 / 60 / 60;
                    long minutes = timePassed / 1000 / 60;
                    long seconds = (timePassed / 1000) % 60;


                    // Once 96 whole hours have passed the alert becomes pending (-1) and the
                    // display switches to low.
                    if (hours >= 96) {
                        setLowBatteryPending(mac);
                        postBatteryUpdate(mac, 110);
                    } else {
                        postBatteryUpdate(mac, 155);
                    }
                }
            } else if (battery > 110) {
                long lowBatteryTime = prefs().getLong("low_battery_" + mac, 0);
                // A recovered reading while the clock is running cancels the alert and clears both
                // preference keys.
                if (lowBatteryTime > 0) {//low data flag has been recorded.
                    //cancel alert.
                    cancelLowBatteryAlert(mac);

                    //and update battery info.
                    postBatteryUpdate(mac, 155);
                } else if (lowBatteryTime == -1) {
                    // With an alert pending, only a reading of 155 or more clears it; a reading
                    // between 111 and 154 keeps the low display.
                    if (battery >= 155) {//low battery alert pending, but the battery is full again.
                        cancelLowBatteryAlert(mac);

                        postBatteryUpdate(mac, 155);
                    } else {
                        //have low battery, but user didn't alert. so update status for devices view.
                        postBatteryUpdate(mac, 110);
                    }
                } else {
                    //have no low battery alert. so normal status.
                    postBatteryUpdate(mac, 155);
                }
            }

            // The raw reading is saved after the decision, so the next reading is compared with
            // this one.
            device.batteryValue = battery;
            device.save();
        }
    }

    /**
     * Removing both keys returns the device to the no-low-battery state that handleBatteryInfo and
     * isLowBatteryExpired read as 0.
     */
    private void cancelLowBatteryAlert(String mac) {
        EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.CANCEL_LOW_BATTERY_NOTIFICATION));
        prefs().edit()
                .remove("low_battery_disconnect_time_" + mac)
                .remove("low_battery_" + mac)
                .apply();
    }

    /**
     * On a real state change, sends how long the previous state lasted in seconds, then records
     * the new state. For example, connected at 10:00:00 and disconnected at 10:05:30 reports type
     * "connect" with duration 330. The first transition from -1 sends nothing because both
     * timestamps are still 0.
     */
    private void reportConnectionState(String mac, boolean connected) {
        ConnectionTimes times = connectionTimes.get(mac);
        if (times != null) {
            ReportConnectionToEvent event = new ReportConnectionToEvent();
            event.mac = mac;
            long now = Calendar.getInstance().getTimeInMillis();
            if (!connected && times.state != 0) {
                if (times.connectTime > 0) {
                    event.duration = (int) ((now - times.connectTime) / 1000);
                    event.type = "connect";

                    AppFramework.getExchangeEngine().sendConnectionReport(event);
                }

                times.state = 0;
                times.disconnectTime = now;

            } else if (connected && times.state != 1) {
                if (times.disconnectTime > 0) {
                    event.duration = (int) ((now - times.disconnectTime) / 1000);
                    event.type = "disconnect";

                    AppFramework.getExchangeEngine().sendConnectionReport(event);
                }

                times.state = 1;
                times.connectTime = now;
            }
        }
    }

    /**
     * Combines the first two bytes with Utils.buildUint16 into the type; bit 0 selects flag 'B'
     * when set and 'A' otherwise, and the rest is the version number, so a type of 7 gives flag B
     * and version 3. Shorter or null values leave the previous version data in place.
     */
    private void parseDeviceVersion(byte[] value) {
        if (value == null || value.length < 2) {
            return;
        }
        firmwareVersion.type = Utils.buildUint16(value[1], value[0]);
        firmwareVersion.flag = (firmwareVersion.type & 0x01) == 1 ? 'B' : 'A';
        int version = firmwareVersion.type >> 1;
        String description = String.format("Type: %c Ver.: %d ", firmwareVersion.flag, version);

    }

    /**
     * Cached on first use; saveAudioSettings and sendLowBatteryEmail open the same preference file
     * directly.
     */
    private SharedPreferences prefs() {
        if (prefs == null) {
            prefs = getContext().getApplicationContext()
                    .getSharedPreferences("wiso", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * True when the alert is already pending (-1) or the first low reading is more than 96 whole
     * hours old; false when no low reading is stored or it is more recent. For example, 97 hours
     * gives true and 96 h 59 min gives false.
     */
    private boolean isLowBatteryExpired(String mac) {
        long lastLowBatteryTime = prefs().getLong("low_battery_" + mac, 0);
        boolean shouldDisconnect = true;
        if (lastLowBatteryTime != -1) {
            if (lastLowBatteryTime > 0) {
                long timePassed = Calendar.getInstance().getTimeInMillis() - lastLowBatteryTime;
                long hours = timePassed/1000/60/60;
                long minutes = timePassed/1000/60;
                long seconds = (timePassed/1000)%60;
                if (hours <= 96) {
                    shouldDisconnect = false;
                }
            } else {
                shouldDisconnect = false;
            }
        }

        return shouldDisconnect;
    }

    /**
     * Counts over the in-memory devices: a null type counts in the whistle group, and a non-null
     * type outside the three groups is not counted. All three keys are always present, even when
     * the counts are zero.
     */
    private HashMap<String, Integer> countDevicesByType() {
        List<Device> devices = getDevices();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        int wiso = 0;
        int companion = 0;
        int panic = 0;

        if (devices != null) {
            for (Device d : devices) {
                if (d.deviceType != null) {
                    if ("WISO".equals(d.deviceType) || "SafSmart Whistle".equals(d.deviceType) || "WHSTLR".equals(d.deviceType)) {
                        wiso++;
                    } else if ("Safety Companion".equals(d.deviceType) || "TrendSaf".equals(d.deviceType)) {
                        companion++;
                    } else if ("PanicSaf".equals(d.deviceType)) {
                        panic++;
                    }
                } else {
                    wiso++;
                }
            }
        }

        map.put("wiso", wiso);
        map.put("companion", companion);
        map.put("PanicSaf", panic);

        return map;
    }
    /**
     * -1 marks the low-battery alert as pending; handleBatteryInfo, isLowBatteryExpired and the
     * disconnect path all read this value.
     */
    private void setLowBatteryPending(String mac) {
        prefs().edit().putLong("low_battery_" + mac, -1).apply();

    }

    /**
     * Starts the reconnect timer when Bluetooth is on and at least one device is connecting (0) or
     * disconnected (2); it runs 5 s after the adapter turns on and 45 s after the service
     * connects.
     */
    private void reconnectIfNeeded() {
        boolean shouldReconnect = false;
        if (bluetoothOn && devicesByMac.values() != null) {
            for (Device device : devicesByMac.values()) {
                // status 0: connecting, 2: disconnected
                if (device.status == 0 || device.status == 2) {
                    shouldReconnect = true;
                    break;
                }
            }
        }

        if (shouldReconnect) {
            startReconnectTimer();
        }
    }

    /**
     * The device must be in devicesByMac for its name; the recipient address is read through
     * PreferenceCrypto.
     */
    private void sendLowBatteryEmail(String mac) {
        SharedPreferences prefs = getContext().getApplicationContext()
                .getSharedPreferences("wiso", Context.MODE_PRIVATE);
        NotifyEmailToEvent event = new NotifyEmailToEvent();
        event.language = AppUtils.getLanguage();
        event.device_name = devicesByMac.get(mac).deviceName;
        event.recipient_email = PreferenceCrypto.getEncryptedString(prefs, "notify_email", "encryption_notify_email");

        AppFramework.getExchangeEngine().notifyLowBatteryViaEmail(event);
    }


    /**
     * Devices are marked inactive in memory only, so they stay stored as paired and the next init
     * connects them again.
     */
    private void disconnectAll() {
        // Each device is disconnected and then its GATT closed through the helper, which must
        // still be bound.
        for (Device device : devicesByMac.values()) {
            bleConnectionHelper.disconnect(device.macAddress);
            bleConnectionHelper.close(device.macAddress);

            device.active = false;
        }

        // reloadDevices rebuilds the map from the database, so the in-memory inactive flags set
        // above are replaced by whatever the stored rows hold.
        reloadDevices();
    }

    /**
     * Called one second after an update is prepared, from both the automatic and the dialog paths.
     */
    private void setConnectionInterval(String macAddress) {
        bleConnectionHelper.writeConnectionInterval(macAddress);
    }

    /**
     * The map is cleared even if the database returns null; addDevice also resets the timing
     * record of every reloaded device.
     */
    private void loadActiveDevices() {
        List<Device> devices = AppFramework.getDatabaseHelper().getAllDevices();

        devicesByMac.clear();

        if (devices != null) {
            for (Device device : devices) {
                if (device.active) {
                    addDevice(device);
                }
            }
        }
    }

    /**
     * The target and devices already marked disconnected (2) are skipped; startFirmwareUpdate and
     * the dialog call this before preparing an update.
     */
    private void disconnectOthers(String mac) {
        Collection<Device> devices = devicesByMac.values();
        if (devices != null) {
            for (Device device : devices) {
                if (!device.macAddress.equals(mac) && device.status != 2) {
                    bleConnectionHelper.disconnect(device.macAddress);
                }
            }
        }
    }

    /**
     * Removes the device from memory only; the disconnect path deletes the database row just
     * before calling this.
     */
    private void forgetDevice(String mac) {
        devicesByMac.remove(mac);
        AppFramework.getStateManager().reloadDeviceInfo();
    }

    /**
     * An empty MAC clears the notification unconditionally; otherwise it is cleared only when the
     * MAC belongs to the device being updated. Request code 1007 is the same one the update
     * dialog's cancel button clears.
     */
    private void clearNotificationFor(String mac) {
        if (mac.equals("") || (bleConnectionHelper.getUpdatingGatt() != null
                && bleConnectionHelper.getUpdatingGatt().getDevice().getAddress().equals(mac))) {
            CommandEvent event = new CommandEvent(CommandEvent.EventType.CLEAR_NOTIFICATION);
            event.requestCode = 1007;

            EventBus.getDefault().post(event);
        }
    }

    /**
     * Replaces any earlier timing record, so the connection state for this MAC restarts at -1.
     */
    public void addDevice(Device device) {
        connectionTimes.put(device.macAddress, new ConnectionTimes());
        devicesByMac.put(device.macAddress, device);
    }

    /**
     * 添加Ota的次数
     */
    public void addOtaCount(String mac) {
        // Does nothing when there is no context; each call adds one to both the finished and the
        // reboot counters read by isOtaAllowed.
        if (getContext() != null) {
            int deployTimes = prefs().getInt(mac + "_ota_count", 0);

            int rebootTimes = prefs().getInt(mac + "_ota_reboot_count", 0);
            prefs().edit()
                    .putInt(mac + "_ota_count", deployTimes + 1)
                    .putInt(mac + "_ota_reboot_count", rebootTimes + 1)
                    .apply();
        }
    }

    /**
     * 添加临时设备到列表
     */
    public void addTmpDeviceToList() {
        // Expects setTmpNewDevice to have set a device, since addDevice reads its MAC.
        addDevice(tmpNewDevice);
        AppFramework.getStateManager().reloadDeviceInfo();
    }

    /**
     * 自动连接
     */
    public void autoConnect() {
        // Queues a delayed connect for every device that is connecting (0) or disconnected (2).
        if (devicesByMac.values() != null) {
            for (Device device : devicesByMac.values()) {
                if (device.status == 2 || device.status == 0) {
                    connectWithDevice(device.macAddress);
                }
            }
        }
    }

    /**
     * 清除新的临时设备
     */
    public void clearTmpNewTmpDevice() {
        tmpNewDevice = null;
    }

    private Handler mainHandler;
    /**
     * 连接设备
     */
    public void connectWithDevice(final String mac) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothOn && bleConnectionHelper != null) {
                    bleConnectionHelper.connect(mac);
                }
            }
        }, 3000);
    }

    /**
     * 删除蓝牙Gatt
     */
    public void deleteBluetoothGatt(String mac) {
        bleConnectionHelper.deleteBluetoothGatt(mac);
    }

    /**
     * disconnectAll still needs bleConnectionHelper, so it must run before the helper is nulled
     * and the service bound in init is unbound. The static fields outlive this instance and are
     * cleared here.
     */
    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);

        getContext().unregisterReceiver(stateReceiver);
        disconnectAll();
        getContext().unbindService(serviceConnection);

        // disconnectAll ends with reloadDevices, which refills the map from the database, so it is
        // cleared again here.
        devicesByMac.clear();
        tmpNewDevice = null;

        if (bleConnectionHelper != null) {
            bleConnectionHelper = null;
            postConnectionLog("destroy",false);

        }
        // A new Handler replaces the old one, so later disconnects can still schedule reconnects
        // through it.
        if (reconnectHandler != null) {
            reconnectHandler = null;
        }
        reconnectHandler = new Handler();
    }

    /**
     * 检测固件版本
     */
    public void detectFirmwareRevision(String mac) {

        // Skipped while the service is not bound.
        if (bleConnectionHelper != null) {
            bleConnectionHelper.checkFirmwareRevision(mac);
        }
    }

    /**
     * 禁用蓝牙
     */
    public boolean disableSystemBluetooth() {
        // Returns the adapter's own result for the request.
        return bluetoothAdapter.disable();
    }

    /**
     * 与设备断开连接
     */
    public void disconnectWithDevice(final String mac) {

        bleConnectionHelper.disconnect(mac);
    }

    public boolean enableSystemBluetooth()
    {
       return bluetoothAdapter.enable();
    }
    /**
     * 获取新的临时设备
     */
    public Device getNewTmpDevice() {
        return tmpNewDevice;
    }

    /**
     * Null for a MAC that is not an active, loaded device, including the pairing device before
     * addTmpDeviceToList.
     */
    public Device getDevice(String mac) {
        return devicesByMac.get(mac);
    }

    /**
     * A copy, so callers can iterate while callbacks change the map.
     */
    public List<Device> getDevices() {
        return new ArrayList<>(devicesByMac.values());
    }

    /**
     * Maps each display type to its server code, the reverse of the mapping in
     * checkFirmwareUpdate; a type outside the list leaves device_type unset. Only status 1 reports
     * online, so connecting devices count as offline.
     */
    public ReportServerToEvent getReportServerToEvent() {
        ReportServerToEvent event = new ReportServerToEvent();
        if (devicesByMac.values() != null) {

            for (Device device : devicesByMac.values()) {
                ReportServerToEvent.ReportDevice d = new ReportServerToEvent.ReportDevice();

                if (device.deviceType != null) {
                    if ("WISO".equals(device.deviceType) || "SafSmart Whistle".equals(device.deviceType)) {
                        d.device_type = "wiso-v1";
                    } else if ("Safety Companion".equals(device.deviceType)) {
                        d.device_type = "wiso-energy-v1";
                    } else if ("TrendSaf".equals(device.deviceType)) {
                        d.device_type = "wiso-trendsaf-v1";
                    } else if ("PanicSaf".equals(device.deviceType)) {
                        d.device_type = "wiso-805-v";
                    } else if ("WHSTLR".equals(device.deviceType)) {
                        d.device_type = "whstlr-v1";
                    }
                }

                d.name = device.deviceName;
                d.mac_address = device.macAddress;
                d.status = device.status == 1 ? "online" : "offline";

                event.devices.add(d);

            }
        }
        return event;
    }

    /**
     * Works only while an update GATT exists and its device is still in devicesByMac.
     */
    public String getUpdatingDeviceName() {
        return devicesByMac.get(bleConnectionHelper.getUpdatingGatt().getDevice().getAddress()).deviceName;
    }

    @Override
    public void init() {
        EventBus.getDefault().register(this);
        getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // 判断蓝牙是否开启
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            enableSystemBluetooth() ;

        }
        loadActiveDevices();
        Intent bleIntent = new Intent(getContext(), BleConnectionHelper.class);
        getContext().bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * False while the service is not bound.
     */
    public boolean isUpdatingFirmware() {
        return bleConnectionHelper != null ? bleConnectionHelper.isFirmwareUpdating() : false;
    }

    /**
     * Characteristic UUIDs are looked up by name, with "" for unknown ones. The image-type
     * notification stores the version first and then reads the firmware revision, whose result
     * reaches checkFirmwareVersion with firmwareVersion.flag already set. A battery notification
     * only triggers a read, and not during an update.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        String uuid = GattUuid.lookup(characteristic.getUuid().toString(), "");

        if (uuid.equals("Oad ffc1")) {
            parseDeviceVersion(characteristic.getValue());

            //check firmware revision after got the type and version number.
            bleConnectionHelper.readFirmRevision(gatt.getDevice().getAddress());
        } else if (uuid.equals("Battery information")) {

            if (!isUpdatingFirmware()) {
                bleConnectionHelper.readCharacteristic(gatt.getDevice().getAddress(), GattUuid.batteryInfoUuid);
            }
        }

    }

    /**
     * Handles the key and sensor characteristics first, then, separately, dispatches any non-empty
     * value by characteristic name.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();

        if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("Wiso key") ||
                GattUuid.lookup(characteristic.getUuid().toString(), "").equals("Push key")) {
            // When byte 2 equals 0xF0 and the device's agent state is standby, an end marker is
            // written back to the same characteristic.
            if (value != null && value.length >= 3 && value[2] == (byte) 0xF0
                    && AppFramework.getStateManager().getAgentState(gatt.getDevice().getAddress()) == StateManager.WisoState.STATE_STAND_BY) {
                bleConnectionHelper.writeEndToGatt(gatt.getDevice().getAddress(), characteristic.getUuid().toString());
            }

            if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("Wiso key")
                    && value != null && value.length > 11) {
                EmergencyToEvent event = new EmergencyToEvent();
                event.fsm_state = value[11] & 0xff;
                event.eventType = "fsm_state";
                event.mac_address = gatt.getDevice().getAddress();
                EventBus.getDefault().post(event);
            }
        } else if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("G Sensor")) {
            // Same end-marker rule as the key characteristics, but tested on byte 1 of the G
            // sensor value.
            if (AppFramework.getStateManager().getAgentState(gatt.getDevice().getAddress()) == StateManager.WisoState.STATE_STAND_BY) {
                if (value != null && value.length > 1 && value[1] == (byte) 0xF0) {
                    bleConnectionHelper.writeEndToGatt(gatt.getDevice().getAddress(), characteristic.getUuid().toString());
                }
            }
        }

        if (value != null && value.length > 0) {

            // The device-name characteristic, decoded as UTF-8, becomes deviceType and is saved,
            // so it feeds every type-based branch in this class.
            if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("Device name")) {
                try {
                    String s = new String(value, "UTF-8");

                    Device d = devicesByMac.get(gatt.getDevice().getAddress());
                    if (d != null) {
                        d.deviceType = s;

                        d.save();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("Battery information")) {
                // Skipped when the advertised device name equals the panic-group type string;
                // readAllDevicesBatteryValue excludes the same type by stored type.
                if( !"PanicSaf".equals(gatt.getDevice().getName()) ) {
                    handleBatteryInfo(value, gatt);
                }
            } else if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("device information")) {
                //should check device information.
            } else if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals("firmware revision")) {
                //check firmware update, if current firmware revision number is not lastest.
                //we should show notification.
                //why do i set as online? if we are in connected and could read firmware revision value, we can assume that it's online.
                devicesByMac.get(gatt.getDevice().getAddress()).status = 1;

                //just refresh list.
                EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.UPDATE_NOTIFICATION));
                EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.DEVICE_DATA_CHANGE));
                // The version check is skipped during an update and whenever the app state is not
                // standby.
                if (!bleConnectionHelper.isFirmwareUpdating() &&
                        AppFramework.getStateManager().getState().equals(StateManager.WisoState.STATE_STAND_BY)) {
                    checkFirmwareVersion(gatt, characteristic);
                }
            } else if (GattUuid.lookup(characteristic.getUuid().toString(), "").equals(GattUuid.wisoKeyAltUuid)) {
                EmergencyToEvent event = new EmergencyToEvent();
                event.press_data = value;
                event.mac_address = gatt.getDevice().getAddress();
                event.eventType = "pressure_history";
                EventBus.getDefault().post(event);

            } else {
                String s = new String(value);

            }
        }
    }

    /**
     * After a successful write to the battery-info UUID whose first byte is 0x00, a background
     * thread waits 5 s, dismisses the loading dialog and starts programming through the helper.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (characteristic.getUuid().toString().equals(GattUuid.batteryInfoUuid) && status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue()[0] == (byte)0x00) {

            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(5000);

                    LoadingDialog.dismiss();

                    bleConnectionHelper.startProgramming();
                }
            }.start();
        }
    }

    /**
     * Synchronized because connection callbacks can arrive from more than one thread. Connected:
     * an unknown device other than the pairing device is closed; a known device that is offline or
     * connecting restarts service discovery with its retry count reset. Disconnected: inactive
     * devices are purged, the disconnect is reported and one delayed reconnect is scheduled.
     */
    public synchronized void onConnectionStageChange(BluetoothGatt gatt, int status, int newState) {
         // This status together with a connected state is ignored.
         if (status == 133 && newState == BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Device device = getDevice(gatt.getDevice().getAddress());
            if (device == null) {
                //before first time connect to add this device.
                if (tmpNewDevice != null && gatt.getDevice().getAddress().equals(tmpNewDevice.macAddress)) {
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.CONNECT_BLE_DEVICE_SUCCESS));
                } else {
                    removeDevice(gatt);
                    return;
                }
            } else {
                //this is recovered device.
                if (device.status == 0 || device.status == 2) {
                    // Status stays 0 (connecting) here; the firmware revision read later sets it
                    // to 1.
                    device.status = 0;
                    device.retryCount = 0;
                    device.save();
                    bleConnectionHelper.startDiscoverService(device.macAddress);
                }
            }

            // A stored -1 means the low-battery notice was already given, so it is kept; any
            // timestamp is cleared because the device is back.
            if (prefs().getLong("low_battery_disconnect_time_" + gatt.getDevice().getAddress(), 0) != -1) {
                prefs().edit().remove("low_battery_disconnect_time_" + gatt.getDevice().getAddress()).apply();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            final String mac = gatt.getDevice().getAddress();
            // Disconnects from unknown or inactive devices return early, so no report, timer or UI
            // event follows for them.
            if (getDevice(mac) == null || !getDevice(mac).active) {
                //we don't care the device if we are don't need.
                return;
            }

            if (getDevice(mac).status == 1 ||
                    getDevice(mac).status == 0) {
                getDevice(mac).status = 2;
            }
            // A copy, because forgetDevice removes entries from the map inside this loop.
            Collection<Device> devices = new ArrayList<>(devicesByMac.values());
            if (devices != null){
                for (Device device : devices) {
                    // setTmpNewDevice stores the pairing device with active false, so if
                    // addTmpDeviceToList put it in the map and its flag is still false, any
                    // disconnect deletes it here.
                    if (!device.active) {
                        //removed device.
                        //delete database record.
                        AppFramework.getDatabaseHelper().deleteDevice(device);
                        forgetDevice(device.macAddress);
                        EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.CANCEL_LOW_BATTERY_NOTIFICATION));
                    }
                }
            }

            reportConnectionState(mac, false);

            long lowBatteryTime = prefs().getLong("low_battery_" + mac, 0);
            long timeToDisconnect = prefs().getLong("low_battery_disconnect_time_" + mac, 0);
            // An alert is pending and no disconnect time is stored yet, so the current time
            // becomes the start that checkLowBatteryTimeout later compares with its 72-hour limit.
            if (lowBatteryTime == -1 && timeToDisconnect == 0) {
                //count start timer to disconnected mode for pending after 96 hours.
                prefs().edit().putLong("low_battery_disconnect_time_" + mac, Calendar.getInstance().getTimeInMillis()).apply();
            }

            // try to reconnect with a bit of delay time if the device is disconnected
            if (reconnectHandler == null) {
                reconnectHandler = new Handler();
            }
            // The guard keeps at most one delayed run queued; after 3 s it clears the flag, and
            // startReconnectTimer's true result, meaning an alarm was set for offline devices,
            // sets it again.
            if (!reconnectScheduled) {
            reconnectScheduled = true;
            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        reconnectScheduled = false;
                        if (bluetoothOn) {
                            reconnectScheduled = startReconnectTimer();
                        }
                    }
                }, 3000);
            }

            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.UPDATE_NOTIFICATION));

        }
        // Posted after every connect or disconnect that was not dropped by an early return.
        EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.DEVICE_DATA_CHANGE));
    }

    /**
     * EventBus delivers this handler on the main thread. For a known device, a "fail" result with
     * either of the two listed error codes marks it blocked, saves it and posts
     * UPDATE_BLOCK_DEVICE; a success result is only logged.
     */
    public void onEventMainThread(DeviceStatusFromEvent event) {
        Device device = getDevice(event.device_type.mac_address);
        if (device != null) {

            if ("fail".equals(event.result)) {

                if (event.error_code == -720897 ||
                        event.error_code == -720898) {

                    device.blocked = true;
                    device.save();

                    CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.UPDATE_BLOCK_DEVICE);
                    commandEvent.deviceMac = event.device_type.mac_address;
                    EventBus.getDefault().post(commandEvent);
                }

            } else if("success".equals(event.result)){

                Log.d("CheckMacAddress","DeviceListFragment::onEventMainThread::DeviceStatusFromEvent::success::" + event.message);
            }
        }
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {



        // Maps dBm linearly: -105 gives 0, -85 gives 50 and -65 or stronger gives 100 after the
        // clamp. Only the upper end is clamped, so -110 gives -12.
        int signal = (int)((rssi + 105) * 2.5);
        if (signal > 100) {
            signal = 100;
        }

        CommandEvent event = new CommandEvent(CommandEvent.EventType.UPDATE_DEVICE_INFO_SIGNAL);
        event.deviceMac = gatt.getDevice().getAddress();
        event.deviceSignal = String.valueOf(signal < 100 ? signal : 100);
        EventBus.getDefault().post(event);
    }

    /**
     * Turns the adapter off and back on 10 s later; the OFF and ON broadcasts then run
     * stateReceiver, which marks devices offline and, 5 s after ON, checks for reconnects.
     */
    public void onUpdateFirmwareEnd(String address) {

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        disableSystemBluetooth();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableSystemBluetooth();
            }
        }, 10000);

    }

    /**
     * Devices of the panic-group type are skipped. Online devices get a battery read; for offline
     * ones with an expired low state, the alert becomes pending and the 72-hour disconnect clock
     * is started or checked. For example, an offline device first read low 100 hours ago records
     * its disconnect time now and is notified on a call more than 72 hours later.
     */
    public void readAllDevicesBatteryValue() {
        List<Device> items = getDevices();
        if (items != null && items.size() > 0) {
            for (Device device : items) {
                String mac = device.macAddress;
                if( !"PanicSaf".equals(device.deviceType) ) {
                    if (device != null && device.status == 1) {
                        if( !"PanicSaf".equals(device.deviceType) ) {
                            readBattery(mac);
                        }
                    } else {
                        if (isLowBatteryExpired(mac)) {
                            prefs().edit().putLong("low_battery_" + mac, -1).apply();

                            checkLowBatteryTimeout(mac, device);
                        }
                    }
                }
            }
        }
    }

    /**
     * 读取设备电池的值
     */
    public void readBattery(String mac) {
        // The read is requested by characteristic name; the value arrives in onCharacteristicRead.
        if(bleConnectionHelper != null) {

            bleConnectionHelper.getCharacteristicInfo(mac, "Battery information");
        }
    }
    public void readPressure(String mac)
    {
        if(bleConnectionHelper != null) {

            // The read returns through onCharacteristicRead, where the key branch handles the
            // value.
            bleConnectionHelper.readCharacteristic(mac, GattUuid.wisoKeyUuid);
        }
    }
    /**
     * 读取信号
     */
    public void readSignal(String mac) {
        // Signal reads are skipped during a firmware update, like battery notifications.
        if (bleConnectionHelper != null && !isUpdatingFirmware()) {
            bleConnectionHelper.getCharacteristicInfo(mac, "remote rssi");
        }
    }
    /**
     * 重新加载设备
     */
    public void reloadDevices() {
        // Rebuilds the map from the database, then lets the state manager refresh from it.
        loadActiveDevices();
        AppFramework.getStateManager().reloadDeviceInfo();
    }

    /**
     * 删除设备
     */
    public void removeDevice(BluetoothGatt gatt) {
        // Used for connections from devices this class does not manage, see
        // onConnectionStageChange.
        bleConnectionHelper.close(gatt, true);
    }

    /**
     * Preference cleanup runs even when the MAC is not loaded. A loaded device is marked inactive
     * and saved, its receivers and row are deleted, its GATT is closed and it leaves the map
     * before the audio settings are recomputed, so it is no longer counted; the server then
     * receives the remaining device list.
     */
    public void removeDevice(String mac) {
        prefs().edit()
                .remove(mac)
                .remove("low_battery_" + mac)
                .remove("low_battery_disconnect_time_" + mac)
                .remove(mac + "_ota_count")
                .remove(mac + "_ota_reboot_count")
                .apply();

        Device device = devicesByMac.get(mac);
        if (device != null) {
            device.active = false;
            device.save();
            deleteReceivers(device);
            device.delete();

            bleConnectionHelper.close(mac);
            devicesByMac.remove(mac);

            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.UPDATE_NOTIFICATION));
            AppFramework.getStateManager().reloadDeviceInfo();

            saveAudioSettings(countDevicesByType());

            AppFramework.getExchangeEngine().sendReportDeviceInformation(AppFramework.getBleDeviceManager().getReportServerToEvent());
        }
    }

    /**
     * Schedules the auto-connect alarm with the given interval in milliseconds, only while
     * Bluetooth is on.
     */
    public void setBleAutoConnectTimer(int interval) {
        if (bluetoothOn) {
            AlarmHelper.setReconnectAlarm("com.alrono.wiso.ble_auto_connect", 1027, interval);
        }
    }

    /**
     * 设置新的临时设备
     */
    public void setTmpNewDevice(Device device) {
        // Stored inactive so loadActiveDevices skips it until it is activated; passing null only
        // clears the field.
        tmpNewDevice = device;
        if (tmpNewDevice != null) {
            tmpNewDevice.active = false;
            AppFramework.getDatabaseHelper().insertDevice(tmpNewDevice);
        }
    }

    /**
     * 显示固件弹窗
     */

    public void showNeedUpdateDialog(final String mac) {

        if (devicesByMac.get(mac) != null) {
            DialogEvent event = new DialogEvent(DialogEvent.TYPE_UPDATE_ASK_START);
            event.description = String.format(getContext().getResources().getString(R.string.str_oad_dialog_msg_has_new_fw),
                    devicesByMac.get(mac).deviceName);
            event.positiveButton = getContext().getResources().getString(R.string.str_ok);
            event.negativeButton = getContext().getResources().getString(R.string.str_cancel);
            event.listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE://cancel
                            CommandEvent event = new CommandEvent(CommandEvent.EventType.CANCEL_NOTIFICATION);
                            event.requestCode = 1007;
                            EventBus.getDefault().post(event);

                            //reset flag for ble connection helper.
                            bleConnectionHelper.setIsFirmwareUpdating(false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE://ok.
                            if (firmwareUpdateTargets.get(mac) == null) {
                                firmwareUpdateTargets.put(mac, new DeviceRecord(mac));
                            }
                            if (!bleConnectionHelper.isFirmwareUpdating()) {
                                disconnectOthers(mac);
                                if (bleConnectionHelper.prepareUpdateFirmware(mac, String.valueOf(firmwareVersion.flag))) {
                                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.TURN_SCREEN_ON));
                                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.SHOW_WAIT_VIEW));

                                    // onClick runs on the UI thread, so the no-argument Handler
                                    // posts to the main looper.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setConnectionInterval(mac);
                                        }
                                    }, 1000);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            EventBus.getDefault().post(event);

        }

    }

    /**
     * 使用服务开始发现
     */
    public void startDiscoverService(String mac) {
        bleConnectionHelper.startDiscoverService(mac);
    }

    /**
     * 开始自动连接定时器
     */
    public boolean startReconnectTimer() {
        // Returns false when Bluetooth is off or every device is online, which also clears
        // reconnectScheduled; otherwise it queues a connect for each offline device unless an
        // update is running, sets the alarm and returns true.
        boolean shouldReconnect = true;//assume we should reconnect again.
        if (bluetoothOn) {
            int time = 0;
            boolean sure = false;
            if (devicesByMac != null && devicesByMac.values() != null) {

                for (Device device : devicesByMac.values()) {
                    if (device.status != 1) {
                        sure = true;
                        // retryCount is post-incremented and only reset when a device connects, so
                        // in standby tries 1–3 use 60 s and the fourth onward uses 900 s.
                        if (getDevice(device.macAddress).retryCount++ < 3) {
                            // The interval is overwritten for each offline device, so the last one
                            // decides. Standby: 60 s for the first 3 retries, then 900 s. Other
                            // states: 150 s, then 450 s.
                            time = AppFramework.getStateManager().getState().equals(StateManager.WisoState.STATE_STAND_BY) ? 60000 : 150000;
                        } else {
                            time = AppFramework.getStateManager().getState().equals(StateManager.WisoState.STATE_STAND_BY) ? 900000 : 450000;
                        }

                        if (bleConnectionHelper != null && !bleConnectionHelper.isFirmwareUpdating()) {
                            connectWithDevice(device.macAddress);
                        }
                    }
                }
            }

            if (sure) {
                setBleAutoConnectTimer(time);
            } else {
                reconnectScheduled = false;
                shouldReconnect = false;
            }
        } else {
            shouldReconnect = false;
        }

        return shouldReconnect;
    }

    /**
     * 更新G传感器的灵敏度
     */
    public void updateGSensorSensitivity() {
        // Only devices of the panic-group type receive the sensitivity write.
        List<Device> devices = getDevices();
        for (Device d : devices) {
            if ("PanicSaf".equals(d.deviceType)) {
                bleConnectionHelper.setGsensorSensitivity(d.macAddress);
            }
        }
    }

    /**
     * 写入EndToDevice
     */
    public void writeEndToDevice(final String macAddress) {

        // Writes are spaced one second apart: the whistle-type key at once, the push key after 1
        // s, and the G sensor after 2 s for the panic-group type, so they are issued one after
        // another rather than together.
        if (bleConnectionHelper != null) {

            if (getDevice(macAddress).deviceType != null && getDevice(macAddress).deviceType.equals("WISO")) {
                bleConnectionHelper.writeEndToGatt(macAddress, GattUuid.wisoKeyUuid);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bleConnectionHelper.writeEndToGatt(macAddress, GattUuid.pushKeyUuid);
            }
        }, 1000);
        if(getDevice(macAddress) != null) {
            if ("PanicSaf".equals(getDevice(macAddress).deviceType)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleConnectionHelper.writeEndToGatt(macAddress, GattUuid.gSensorUuid);
                    }
                }, 2000);

            }
        }

    }

    /**
     * On OFF, the helper is closed unless the DeviceInfo model name contains a fixed substring,
     * every device is marked disconnected and reported, and notifications are refreshed. On ON,
     * stale GATT entries are cleared and reconnects are checked after 5 s.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    bluetoothOn = false;
                    if (DeviceInfo.getDeviceName() != null && !DeviceInfo.getDeviceName().contains("Nexus")) {
                        if (bleConnectionHelper != null) {
                            bleConnectionHelper.close();
                        }
                    }
                    if (devicesByMac != null && devicesByMac.values() != null) {
                        for (Device device : devicesByMac.values()) {
                            device.status = 2;
                            reportConnectionState(device.macAddress, false);
                        }
                    }
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.ISSUE_NO_BLUETOOTH_NOTIFICATION));
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.UPDATE_NOTIFICATION));
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.DEVICE_DATA_CHANGE));
                    // The empty MAC clears the update notification unconditionally.
                    clearNotificationFor("");

                } else if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothOn = true;
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.CLEAR_NO_BLUETOOTH_NOTIFICATION));
                    if( bleConnectionHelper != null ) {
                        bleConnectionHelper.clearBluetoothGattMap();
                    }
                    if (reconnectHandler == null){
                        reconnectHandler = new Handler(Looper.getMainLooper());
                    }
                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                reconnectIfNeeded();
                        }
                    }, 5000);

                }
            }
        }
    };

    /**
     * Set when the disconnect path queues its delayed reconnect; cleared by that run and by
     * startReconnectTimer when nothing is offline.
     */
    private boolean reconnectScheduled;

    volatile long lastReceivedTime;

    /**
     * The helper is taken from the binder only while null, and initialize hands it this instance
     * for callbacks. autoConnect then queues connects, and a check 45 s later starts the reconnect
     * timer if any device is still offline.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (bleConnectionHelper == null) {
                bleConnectionHelper = ((BleConnectionHelper.LocalBinder) service).getService();
                if (!bleConnectionHelper.initialize(BleDeviceManager.this)) {

                }
                postConnectionLog("onServiceConnected",true);
            }
            autoConnect();
            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnectIfNeeded();
                }
            }, 45000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The helper is nulled so the next onServiceConnected fetches and initializes it
            // again.
            bleConnectionHelper = null;
            postConnectionLog("onServiceDisConnected",false);
        }
    };

    volatile int pendingCode = 222;
    volatile int timeoutCode = 2220;
    volatile String lastStatus = "";
}
