/*
 * Checks the database layer under Robolectric: that on first start wisoencryption.db exists and
 * Wiso.db does not, that saved devices come back with their receivers and clearAllTable empties
 * them, that the country table answers lookups by short name, and which sent emergency event
 * counts as the last one. Writes go through the static DatabaseHelper calls, and reads use either
 * those calls or a new DatabaseHelper built on the application context, so both must reach the
 * same store.
 */
package com.alrono.wisoapp.framework.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Robolectric's application context, under which getDatabasePath resolves the database files
     * checked below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartExportsTheBundledDatabaseAndModelsKeepTheirRows() {
        assertTrue(context.getDatabasePath("wisoencryption.db").exists());
        assertFalse(context.getDatabasePath("Wiso.db").exists());

        Device device = new Device();
        device.deviceName = "Front door";
        device.macAddress = "00:11:22:33:44:55";
        device.active = true;
        DatabaseHelper.insertDevice(device);
        Device inactive = new Device();
        inactive.deviceName = "Old";
        // This device never sets active, so it keeps the field's default; the size of 1 expected
        // below shows getAllDevices leaves it out.
        DatabaseHelper.insertDevice(inactive);
        Receiver receiver = new Receiver();
        // The receiver points at the saved device object, which is how getReceivers on the
        // reloaded device finds it.
        receiver.device = device;
        receiver.receiverName = "Ann";
        receiver.detail = "0400 000 000";
        DatabaseHelper.insertReceiver(receiver);

        // A fresh helper instance reads what the static insert calls wrote.
        List<Device> devices = new DatabaseHelper(context).getAllDevices();
        assertEquals(1, devices.size());
        assertEquals("00:11:22:33:44:55", devices.get(0).macAddress);
        List<Receiver> receivers = devices.get(0).getReceivers();
        assertEquals(1, receivers.size());
        assertEquals("Ann", receivers.get(0).receiverName);
        assertEquals("0400 000 000", receivers.get(0).detail);

        // After clearing, a new helper sees no devices at all.
        DatabaseHelper.clearAllTable();
        assertTrue(new DatabaseHelper(context).getAllDevices().isEmpty());
    }

    @Test
    public void countryCodesAreReadFromTheCountryTable() {
        String australia = null;
        // Scans every country record; if several carried the short name AU the last one would win,
        // and the result joins long name and dialling code with one space.
        for (UserRecord record : DatabaseHelper.getCountryCodes(context)) {
            if ("AU".equals(record.shortName)) australia = record.longName + " " + record.countryCode;
        }
        assertEquals("Australia 61", australia);
    }

    @Test
    public void lastSentServerEventIsTheNewestRowThatIsNotAudio() {
        // With nothing stored yet there is no last event, so null comes back.
        assertNull(DatabaseHelper.getLastSentServerEvent());
        // Rows go in as start, sms, audio, so audio is the newest; the expected sms shows audio
        // rows are skipped, while the group query still returns all three.
        for (String state : new String[]{"start", "sms", "audio"}) {
            DeviceRecord record = new DeviceRecord();
            record.groupId = "g1";
            record.eventState = state;
            DatabaseHelper.insertSentEmergencyEvent(record);
        }
        assertEquals("sms", DatabaseHelper.getLastSentServerEvent().eventState);
        assertEquals(3, DatabaseHelper.getSentEmergencyEvents("g1").size());
    }
}
