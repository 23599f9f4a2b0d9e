/*
 * Checks over-the-air firmware updates of paired buttons from offer to result. A button on old
 * firmware is found after launch. With the activity stopped, the update is offered through
 * notification 1007. A progress dialog follows the transfer and an end dialog reports success or
 * failure, which 1007 then repeats. Time moves in one-second steps on the main looper so delayed
 * steps run, and dialogs are read from the latest one shown.
 */
package com.alrono.wisoapp.framework.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import standin.Host;
import standin.ble.FakeButton;

/** J14: a paired button with old firmware is updated over OAD (BleDeviceManager, BleConnectionHelper, MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Message of the end dialog, and of notification 1007 after a successful update.
     */
    private static final String DONE = "The firmware update is complete.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        String token = host.server.addAccount("u1", "Ann");
        host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE).edit()
                .putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token).commit();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void oldButtonOnlineInTheBackgroundIsUpdatedFromTheNotification() throws IOException {
        FakeButton button = paired("AA:BB:CC:DD:EE:01", "Front door", "WISO").setFirmwareRevision(FakeButton.OLD_FIRMWARE);
        ActivityController<MainActivity> main = host.launch();
        // With the activity stopped, the offer arrives as notification 1007.
        main.pause().stop();
        advance(4);
        Notification need = notification();
        assertEquals("New firmware is available for Front door. Update now?", need.extras.getString(Notification.EXTRA_TEXT));
        // No OAD header has reached the button yet; nothing starts until the user accepts.
        assertNull(button.oadHeader());

        // Tapping the notification delivers its intent to the restarted activity, which starts the
        // update.
        main.restart().newIntent(shadowOf(need.contentIntent).getSavedIntent()).resume();
        advance(2);
        host.waitFor("the progress dialog under way", () -> progress() > 0 && progress() < 100);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Firmware update", String.valueOf(shadowOf(progress).getTitle()));
        assertTrue(String.valueOf(shadowOf(progress).getMessage()).startsWith("Updating the firmware of Front door."));
        host.waitFor("the end dialog", () -> DONE.equals(message()));
        // The dialog reached 100 before it closed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        assertTrue(button.oadComplete());
        assertTrue(button.oadImageIsB()); // a button running image A takes image B
        // The bytes received have to equal the asset file exactly.
        assertArrayEquals(asset("WISO_Android_62b.bin"), button.oadImage());
        // Bluetooth is off right after the update; the notification follows, and Bluetooth is on
        // again ten seconds later.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        advance(5);
        assertEquals(DONE, notification().extras.getString(Notification.EXTRA_TEXT));
        advance(5);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void imageBButtonGetsImageAOfItsModelAndACurrentButtonNone() throws IOException {
        // The image follows the model read from the button (0x2A00), not the name the user gave it.
        FakeButton current = paired("AA:BB:CC:DD:EE:02", "Back door", "WISO");
        FakeButton old = paired("AA:BB:CC:DD:EE:01", "My button", "Safety Companion")
                .setFirmwareRevision(FakeButton.OLD_FIRMWARE).setImageB(true);
        host.launch();
        advance(5);
        host.waitFor("the end dialog", () -> DONE.equals(message()));

        assertTrue(old.oadComplete());
        assertFalse(old.oadImageIsB());
        assertArrayEquals(asset("Companion_Android_62a.bin"), old.oadImage());
        // The current button was reached over OAD control but got no header, so it was not
        // updated.
        assertTrue(current.writes(FakeButton.OAD_CONTROL).size() > 0);
        assertNull(current.oadHeader());
    }

    @Test
    public void buttonLostDuringTheTransferEndsInTheFailureDialog() {
        FakeButton button = paired("AA:BB:CC:DD:EE:01", "Front door", "WISO").setFirmwareRevision(FakeButton.OLD_FIRMWARE);
        host.launch();
        advance(5);
        // Power is cut after more than four blocks so that the failure comes mid-transfer.
        host.waitFor("the transfer under way", () -> button.oadBlocksReceived() > 4);
        button.powerOff();
        host.waitFor("the failure dialog", () -> "The firmware update failed.".equals(message()));

        assertFalse(button.oadComplete());
        advance(5);
        // The failure is also reported in notification 1007.
        assertEquals("The firmware update failed.", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    private FakeButton paired(String mac, String name, String model) {
        Device device = new Device();
        device.deviceName = name;
        device.macAddress = mac;
        device.deviceType = model;
        device.active = true;
        DatabaseHelper.insertDevice(device);
        return new FakeButton(mac, model);
    }

    private void advance(int seconds) {
        // One second at a time, with a settle after each, so work started in one step runs before
        // the next.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.settle();
        }
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1007);
    }

    private int progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // -1 unless the latest dialog is a progress dialog that is showing, so a wait cannot match
        // one that has closed.
        return dialog instanceof ProgressDialog && dialog.isShowing() ? ((ProgressDialog) dialog).getProgress() : -1;
    }

    private String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; null when no
        // such dialog is showing.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; the loop also stops on 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
