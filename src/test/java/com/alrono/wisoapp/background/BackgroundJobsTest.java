/*
 * Runs WisoService, its receivers and the push services the way the platform starts them: by
 * broadcast, by startService with an action, or by a fired alarm. Each test then checks
 * notifications, alarms, preferences, server reports or button state. Every test starts signed in
 * as u1, with the services WisoService binds made bindable. A paired button is a row inserted into
 * the device database plus a FakeButton with the same MAC. waitConnected advances the main looper
 * a second at a time until the button is connected with battery notifications on.
 */
package com.alrono.wisoapp.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.bluetooth.BleConnectionHelper;
import com.alrono.wisoapp.framework.bluetooth.BleDeviceManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.directau.fyndralert.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import standin.Host;
import standin.ble.FakeButton;

/** J16 (WisoService, boot receiver, notifications, reconnect timer) and J17 (push), each started as the phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * MAC of the first paired button, and also the prefix of its OTA counter preference keys.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The services WisoService binds; WisoService itself is created by whatever starts it.
        host.bindable(BleConnectionHelper.class, RecordHandler.class);
        prefs = host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE);
        String token = host.server.addAccount("u1", "Ann");
        // A stored user id and token, so the background jobs act for u1.
        prefs.edit().putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token).commit();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---- helpers ----

    private FakeButton pairedButton(String mac) {
        Device d = new Device();
        // substring(15) takes the last two hex digits, so this MAC gives the name "Button 01".
        d.deviceName = "Button " + mac.substring(15);
        d.macAddress = mac;
        d.deviceType = "WISO";
        d.active = true;
        // The database row makes the MAC count as a paired, active device; the returned FakeButton
        // answers on the device side.
        DatabaseHelper.insertDevice(d);
        return new FakeButton(mac, "WISO");
    }

    /** Starts WisoService with an action, as an alarm or another component would. */
    private void start(String action) {
        // Only the action differs between jobs; the same service class receives them all.
        host.app.startService(new Intent(host.app, WisoService.class).setAction(action));
        host.settle();
    }

    /** Lets time pass on the main looper (the app's delayed connects and retries). */
    private void pass(int seconds) {
        // idleFor runs tasks posted with delays up to the given time, so timed connects and
        // retries take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    private void waitConnected(FakeButton button) {
        // Each poll moves time on by one second, so waiting also lets delayed connection steps
        // run.
        host.waitFor("connected " + button.mac(), () -> {
            pass(1);
            // Being connected is not enough; setup counts as done only once battery notifications
            // are enabled.
            return button.isConnected() && button.notificationsEnabled(FakeButton.BATTERY);
        });
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        // Only active notifications are searched, so a cancelled one gives null, which the
        // Bluetooth test relies on.
        for (android.service.notification.StatusBarNotification n : shadowOf(notifications()).getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }

    private static String title(Notification n) {
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        return t == null ? null : t.toString();
    }

    private static String text(Notification n) {
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return t == null ? null : t.toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matched by the action saved in the alarm's PendingIntent; the first match is
            // returned, or null when none is scheduled.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** The phone fires the alarm: its PendingIntent starts WisoService. */
    private void fire(String action) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(action);
        // Fails with the action's name rather than a null pointer if nothing is scheduled.
        assertNotNull("alarm " + action, a);
        alarms().fireAlarm(a);
        host.settle();
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    // ---- J16 ----

    @Test
    public void bootStartsTheServiceInTheForegroundAndZeroesRebootCounts() {
        // Counters stored under this MAC so the boot receiver's effect on each can be seen.
        prefs.edit().putInt(MAC + "_ota_reboot_count", 2).putInt(MAC + "_ota_count", 3).commit();

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();

        WisoService service = host.service(WisoService.class);
        // 1001 is the persistent notification's id; boot has to put the service in the foreground
        // with it.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(string(R.string.str_notification_title), title(foreground));
        // Tapping it opens the app.
        assertTrue(shadowOf(foreground.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
        // Boot zeroes the reboot count but keeps ota_count; the package-replaced test below
        // removes both keys.
        assertEquals(0, prefs.getInt(MAC + "_ota_reboot_count", -1));
        assertEquals(3, prefs.getInt(MAC + "_ota_count", -1));
    }

    @Test
    public void packageReplacedStartsTheServiceAndRemovesOtaCounters() {
        prefs.edit().putInt(MAC + "_ota_reboot_count", 2).putInt(MAC + "_ota_count", 3).commit();

        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.settle();

        assertEquals(1001, shadowOf(host.service(WisoService.class)).getLastForegroundNotificationId());
        assertFalse(prefs.contains(MAC + "_ota_reboot_count"));
        assertFalse(prefs.contains(MAC + "_ota_count"));
    }

    @Test
    public void smsQuotaReportSetsThePersistentNotification() {
        // Few left: the title counts them, the notice 1003 warns.
        host.server.setSmsQuota("u1", 2);
        // Each stage changes the account state on the server before restarting the report, then
        // waits for the notification that state should bring.
        start("com.alrono.wiso.report");
        host.waitFor("few-left notice", () -> notification(1003) != null);
        Notification persistent = notification(1001);
        // The format string takes the quota as text, so 2 is passed as "2".
        assertEquals(String.format(string(R.string.str_profile_sms_service_2), "2"), title(persistent));
        // The persistent notification stays ongoing while its title changes.
        assertTrue((persistent.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(String.format(string(R.string.str_notify_sms_service_2), "2"), text(notification(1003)));

        // An expired subscription: notice 1004 that opens the profile.
        host.server.setSubscribed("u1", "2000-01-01", "month");
        start("com.alrono.wiso.report");
        host.waitFor("expired notice", () -> notification(1004) != null);
        assertEquals("com.alrono.wiso.background.notification.POPUP_USER_PROFILE",
                shadowOf(notification(1004).contentIntent).getSavedIntent().getAction());

        // A blocked account: the title says so.
        host.server.setAccountBlocked("u1", true);
        start("com.alrono.wiso.report");
        // Only the title of 1001 changes here, so the wait polls it until it matches.
        host.waitFor("blocked title", () -> string(R.string.str_iap_blocked).equals(title(notification(1001))));
    }

    @Test
    public void reportsSendTheDeviceListAndReadTheKeyStatus() {
        FakeButton button = pairedButton(MAC);
        start("com.alrono.wiso.init_framework");
        // The device report carries each device's status, so the button has to be connected first.
        waitConnected(button);

        start("com.alrono.wiso.report_device");
        host.waitFor("device report", () -> host.server.deviceReport("u1") != null);
        // The report is JSON with a devices array, whose first entry is this button.
        JsonNode device = host.server.deviceReport("u1").get("devices").get(0);
        assertEquals(MAC, device.get("mac_address").asText());
        assertEquals("online", device.get("status").asText());

        // Pressure report: the first online button's key status is read; a 0xF0 status is ended.
        button.setValue(FakeButton.WISO_KEY, new byte[]{0, 0, (byte) 0xF0});
        // Earlier writes are cleared, so lastWrite below sees only what the pressure report wrote.
        button.clearWrites();
        start("com.alrono.wiso.report_pressure");
        // Any write to the key characteristic counts as the end having been written.
        host.waitFor("key end written", () -> button.lastWrite(FakeButton.WISO_KEY) != null);
    }

    @Test
    public void bluetoothOffShowsTheNoBluetoothNoticeUntilItIsBackOn() {
        start("com.alrono.wiso.init_framework");

        // The adapter is disabled first so that it agrees with the state-change broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.settle();
        Notification noBluetooth = notification(1006);
        assertNotNull(noBluetooth);
        assertEquals(string(R.string.str_notification_no_bluetooth_des), text(noBluetooth));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.settle();
        // On STATE_ON the notice is cancelled, not merely replaced.
        assertNull(notification(1006));
    }

    @Test
    public void reconnectTimerReconnectsAButtonThatDropped() {
        FakeButton button = pairedButton(MAC);
        start("com.alrono.wiso.init_framework");
        waitConnected(button);

        // Dropping the link should schedule the ble_auto_connect alarm; time passes until it
        // appears.
        button.powerOff();
        host.waitFor("reconnect alarm", () -> {
            pass(1);
            return alarm("com.alrono.wiso.ble_auto_connect") != null;
        });
        // Still away when the alarm goes off: the timer tries again and re-arms.
        fire("com.alrono.wiso.ble_auto_connect");
        // The button is still off, so the alarm has been set again.
        assertNotNull(alarm("com.alrono.wiso.ble_auto_connect"));
        button.powerOn();
        waitConnected(button);
        // Back online: the next alarm finds nothing to reconnect and stops.
        fire("com.alrono.wiso.ble_auto_connect");
        // With the button back online, the alarm is not re-armed.
        assertNull(alarm("com.alrono.wiso.ble_auto_connect"));
    }

    @Test
    public void emergencyAlarmsUpdateTheSendResultsAndStopTheRecording() {
        FakeButton button = pairedButton(MAC);
        // Settings that turn on recording when the button is pressed.
        prefs.edit().putString("de_encryption_activate_audio_record", "deprecated")
                .putString("de_encryption_activate_button_audio_record", "recording").commit();
        // Permissions are granted up front so that recording and location need no prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // Here it is the activity launch, not an init_framework start, that brings the button
        // online.
        host.launch();
        waitConnected(button);
        button.pressButton();
        host.waitFor("recording", () -> AppFramework.getStateManager().isAudioRecording());

        // The count is taken before firing, so the wait below needs a new request rather than an
        // old one.
        int checks = host.server.requests("/check_send_status.json").size();
        // The display-update alarm asks the server for send results and re-arms itself.
        fire("com.astroteck.wiso.update_emergency_display");
        host.waitFor("send results asked", () -> host.server.requests("/check_send_status.json").size() > checks);
        assertNotNull("re-armed", alarm("com.astroteck.wiso.update_emergency_display"));

        fire("com.alrono.wiso.stop_audio_record");
        // Checked straight after the fire, with no polling: stopping the recording happens within
        // that one alarm.
        assertFalse(AppFramework.getStateManager().isAudioRecording());
    }

    @Test
    public void bluetoothOffClosesTheLinkOfEveryButton() {
        FakeButton first = pairedButton(MAC);
        FakeButton second = pairedButton("AA:BB:CC:DD:EE:02");
        start("com.alrono.wiso.init_framework");
        waitConnected(first);
        waitConnected(second);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.settle();
        // Each button's GATT has to be closed, not just disconnected.
        assertTrue(shadowOf(first.gatt()).isClosed());
        assertTrue(shadowOf(second.gatt()).isClosed());
    }

    @Test
    public void bleManagerBuiltAgainUnbindsItsServiceAndKeepsItsButtons() {
        FakeButton button = pairedButton(MAC);
        start("com.alrono.wiso.init_framework");
        waitConnected(button);
        BleDeviceManager manager = AppFramework.getBleDeviceManager();
        // Bound connections are counted before destroy, so that exactly one fewer can be checked.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();

        manager.destroy();
        assertEquals(bound - 1, shadowOf(host.app).getBoundServiceConnections().size());
        manager.init();
        // The device list survives destroy and init, and the button connects again.
        assertNotNull(manager.getDevice(MAC));
        waitConnected(button);
    }

    @Test
    public void buttonWithoutFirmwareUpdateServiceIsSetUp() {
        // withoutOad gives a button that lacks the firmware-update service.
        FakeButton button = pairedButton(MAC).withoutOad();
        start("com.alrono.wiso.init_framework");
        waitConnected(button);
        assertEquals(0, button.gSensorLevel()); // queued after the firmware check
    }

    @Test
    public void noRequestIsMadeWhileAWriteAwaitsItsReply() {
        FakeButton button = pairedButton(MAC);
        start("com.alrono.wiso.init_framework");
        waitConnected(button);
        int before = battery(button);

        // Write replies are held back until the looper settles, so later requests have to wait.
        button.setLateWriteReplies(true);
        button.notifyBattery(180); // the ack is written; the battery read waits for its reply
        button.reportRssi(-70);
        button.notifyBattery(170);
        // Before settling, the battery read is still queued behind the unacknowledged write, so
        // the value has not changed.
        assertEquals(before, battery(button));
        host.settle();
        // Once the replies arrive the queue runs through, and the last notified level, 170, is the
        // one stored.
        assertEquals(170, battery(button));
    }

    @Test
    public void writeRefusedByTheStackIsRetriedAndTheQueueGoesOn() {
        FakeButton button = pairedButton(MAC);
        start("com.alrono.wiso.init_framework");
        waitConnected(button);
        button.clearWrites();

        // The stack refuses the next write as busy.
        shadowOf(button.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        button.notifyBattery(180); // its ack is refused once
        shadowOf(button.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Time passes so the delayed retry runs, now that the stack accepts writes again.
        pass(3);
        assertEquals(180, battery(button));
        // The acknowledgement on the battery characteristic is the single byte 0xf0.
        assertArrayEquals(new byte[]{(byte) 0xf0}, button.lastWrite(FakeButton.BATTERY));
    }

    // ---- J17 ----

    @Test
    public void pushTokenIsRegisteredAndReRegisteredOnRefresh() throws Exception {
        start("com.alrono.wiso.init_framework");
        // The same token the app obtains for the default sender, for comparison with what the
        // server stored.
        String token = InstanceID.getInstance(host.app).getToken(string(R.string.gcm_defaultSenderId), "GCM", null);
        host.waitFor("registered", () -> prefs.getBoolean("is_notification_registered", false));
        assertEquals(token, host.server.pushToken("u1"));
        // The first /push request registers the token.
        assertEquals("register", host.server.requests("/push").get(0).get("op").asText());

        // Starting the listener service acts as a token refresh; it has to send an update carrying
        // the same token.
        host.app.startService(new Intent(host.app, WisoInstanceIDListenerService.class));
        host.waitFor("re-registered", () -> host.server.requests("/push").size() == 2);
        assertEquals("update", host.server.requests("/push").get(1).get("op").asText());
        assertEquals(token, host.server.pushToken("u1"));
    }

    @Test
    public void pushMessageWakesTheServiceAndReadsEveryBattery() {
        FakeButton first = pairedButton(MAC);
        FakeButton second = pairedButton("AA:BB:CC:DD:EE:02");
        start("com.alrono.wiso.init_framework");
        waitConnected(first);
        waitConnected(second);
        first.setBattery(180);
        second.setBattery(170);

        // A message from /topics/wake; both batteries have to be read, not only the first
        // button's.
        host.app.startService(new Intent(host.app, WisoGcmListenerService.class).putExtra("from", "/topics/wake"));
        host.waitFor("batteries read", () -> battery(first) == 180 && battery(second) == 170);
    }

    private int battery(FakeButton button) {
        // The value the app last read for this MAC, as held by its device manager.
        return AppFramework.getBleDeviceManager().getDevice(button.mac()).batteryValue;
    }
}
