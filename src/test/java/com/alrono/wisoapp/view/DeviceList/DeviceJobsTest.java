/*
 * Exercises MainActivity's device screens end to end: adding a button through the scan, profile
 * and EditDeviceActivity wizard, the device list with its battery and signal icons, the device
 * info screen with editing and deletion, and low-battery alerts. setUp signs in a stored user,
 * makes the phone report BLE, GPS enabled and granted permissions, and installs FakeContacts for
 * contact and photo picks. Activities the app starts are built by hand: startedEdit or
 * startedActivity pauses the main screen and sets up the started one, and back tears it down,
 * delivers any requested result and resumes the main screen, so the two must be called in that
 * order. Devices and receivers are saved straight to the database before launch, and results are
 * read from the database, the device manager, the views and the server's recorded requests.
 */
package com.alrono.wisoapp.view.DeviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.view.DeviceList.EditDevice.EditDeviceActivity;
import com.alrono.wisoapp.view.DeviceList.EditDevice.PickContactFragment.DisplayType;
import com.alrono.wisoapp.view.DeviceList.EditDevice.SetCallFragment;
import com.alrono.wisoapp.view.DeviceList.EditDevice.SetDeviceFragment;
import com.alrono.wisoapp.view.DeviceList.EditDevice.SetEmailFragment;
import com.alrono.wisoapp.view.DeviceList.EditDevice.SetProfileFragment;
import com.alrono.wisoapp.view.DeviceList.EditDevice.SetSmsFragment;
import com.alrono.wisoapp.view.Other.ListItem;
import com.alrono.wisoapp.view.Other.WisoListFragment;
import com.directau.fyndralert.R;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.ble.FakeButton;
import standin.contacts.FakeContacts;

/**
 * J7 add a device, J8 device list, J9 device info and editing, J15 low battery: from a stored user, through the
 * screens, with the button and contacts stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private static final String MAC3 = "AA:BB:CC:DD:EE:03";
    private Host host;
    private FakeContacts contacts;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The intent of an activity started for a result; set by startedEdit and used and cleared by
     * back, and null after startedActivity, so back then delivers no result.
     */
    private Intent resultRequest;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        String token = host.server.addAccount("u1", "Ann");
        // Only id and token are stored, so the user name and country are missing until a test sets
        // them or fills the profile step.
        prefs().edit().putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token).commit();
        // The phone: BLE, location on, and the permissions the app asks for granted earlier.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Contact and photo picks in every test go through this FakeContacts instance.
        contacts = FakeContacts.install(host.app);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---------------------------------------------------------------- J7

    @Test
    public void addDeviceThroughTheWizard() throws Exception {
        FakeButton button = new FakeButton(MAC, "WISO");
        FakeContacts.Contact bob = contacts.add(1, "Bob", "0400000001", "bob@example.com");
        launch();

        pickFoundButton(button);
        // The wizard reaches the profile step because no user name or country is stored yet.
        SetProfileFragment profile = screen(SetProfileFragment.class);
        type(profile.getView(), R.id.edit_user_name, "Ann");
        pickCountry(profile, "Australia");
        click(profile.getView().findViewById(R.id.btn_next));

        ActivityController<EditDeviceActivity> editing = startedEdit();
        EditDeviceActivity edit = editing.get();
        View page = page(edit, SetDeviceFragment.class).getView();
        type(page, R.id.edit_device_name, "My bag");
        click(page.findViewById(R.id.btn_device_photo));
        // Takes the first item of the photo dialog, after which FakeContacts returns a red
        // picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(contacts.pickPhoto(edit, Color.RED));
        // Pages 1, 2 and 3 of the editor are the SMS, e-mail and call pages; the same contact
        // fills all three.
        pickContact(edit, 1, SetSmsFragment.class, bob);
        pickContact(edit, 2, SetEmailFragment.class, bob);
        pickContact(edit, 3, SetCallFragment.class, bob);
        click(edit.findViewById(R.id.btn_done));
        advance(3);
        // Done starts pairing, and the editor finishes once pairing is over.
        host.waitFor("pairing", edit::isFinishing);
        back(editing);

        Device added = AppFramework.getDatabaseHelper().getAllDevices().get(0);
        assertEquals(MAC, added.macAddress);
        assertEquals("My bag", added.deviceName);
        assertTrue(new File(added.photoPath).isFile());
        // Types 0, 1 and 2 come from the SMS, e-mail and call picks, each with the matching number
        // or address.
        assertEquals("[0:0400000001, 1:bob@example.com, 2:0400000001]", receivers(added).toString());
        // The profile step is gone from the main screen once the device is added.
        assertNull(screen(SetProfileFragment.class));
        assertTrue(Host.visibleTexts(deviceList().getView()).contains("My bag"));
        host.waitFor("the report", () -> !host.server.requests("/device_status.json").isEmpty()
                && !host.server.requests("/user_status.json").isEmpty());
        JsonNode status = host.server.requests("/device_status.json").get(0);
        // The first device status report carries the button's address and the type reported for
        // it.
        assertEquals(MAC + " wiso-v1", status.get("mac_address").asText() + " " + status.get("device_type").asText());
        // The user status report lists the new device by address, its given name and status
        // online.
        JsonNode reported = host.server.deviceReport("u1").get("devices").get(0);
        assertEquals(MAC + " My bag online", reported.get("mac_address").asText() + " " + reported.get("name").asText()
                + " " + reported.get("status").asText());
    }

    @Test
    public void copyingTheSettingsOfAnExistingDeviceOpensTheEditorOnce() throws Exception {
        // The old settings were migrated and the button action was never chosen, so a TrendSaf needs the profile step.
        prefs().edit().putString("de_encryption_activate_audio_record", "deprecated")
                .putString("de_encryption_user_name", "Ann").putString("de_encryption_country", "Australia").commit();
        Device bag = storedDevice(MAC, "My bag");
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Bob", "0400000001");
        Device keys = storedDevice(MAC2, "Keys");
        receiver(keys, DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Eve", "0400000002");
        // Keys also has two receivers of other types; only its SMS receiver is expected on the
        // copy below.
        receiver(keys, DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE, "Lin", "mid1");
        receiver(keys, DisplayType.PICK_CONTACT_DISPLAY_TYPE_WEIXIN, "Wei", "wx1");
        FakeButton button = new FakeButton(MAC3, "TrendSaf");
        launch();

        pickFoundButton(button);
        // Confirms the dialog that follows picking the button, which leads to the list of devices
        // to copy from.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ListView devices = ((CopyWisoListFragment) main.getSupportFragmentManager().findFragmentByTag("WisoListFragment")).getListView();
        // The list order of the two saved devices is not fixed, so the row of Keys is looked up by
        // label.
        int at = "Keys".equals(((ListItem) devices.getAdapter().getItem(0)).label) ? 0 : 1;
        devices.performItemClick(null, at, at);
        advance(1);

        SetProfileFragment profile = screen(SetProfileFragment.class);
        assertNotNull(profile);
        assertNull(screen(AddDeviceFragment.class));
        // The copy went on to the profile step once: it is the only screen on the back stack.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        click(profile.getView().findViewById(R.id.btn_next));
        ActivityController<EditDeviceActivity> editing = startedEdit();
        // Only one editor was started for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("[0:0400000002]", receivers(AppFramework.getBleDeviceManager().getNewTmpDevice()).toString());
        type(page(editing.get(), SetDeviceFragment.class).getView(), R.id.edit_device_name, "Gym bag");
        ((ViewPager) editing.get().findViewById(R.id.pager)).setCurrentItem(3);
        host.settle();
        click(editing.get().findViewById(R.id.btn_done));
        advance(3);
        host.waitFor("pairing", editing.get()::isFinishing);
        back(editing);

        Device added = AppFramework.getBleDeviceManager().getDevice(MAC3);
        assertTrue(added.active);
        // The two saved devices plus the new one.
        assertEquals(3, AppFramework.getDatabaseHelper().getAllDevices().size());
        assertTrue(Host.visibleTexts(deviceList().getView()).contains("Gym bag"));
        // Exactly one device status request, for the new device only.
        host.waitFor("the report", () -> host.server.requests("/device_status.json").size() == 1);
    }

    @Test
    public void pairedButtonDroppingWhileANewOneIsAddedStaysPaired() throws Exception {
        storedDevice(MAC, "Front door");
        FakeButton paired = new FakeButton(MAC, "WISO");
        launch();
        online(MAC);
        Device adding = new Device();
        adding.macAddress = MAC2;
        adding.deviceName = "WISO";
        adding.deviceType = "WISO";
        // A new device being added is put into the manager's list next to the paired one.
        AppFramework.getBleDeviceManager().setTmpNewDevice(adding);
        AppFramework.getBleDeviceManager().addTmpDeviceToList();

        // Only the paired button drops; it must stay in the manager with status 2, while the
        // device being added is no longer found (-1).
        paired.powerOff();
        host.settle();
        assertEquals(2, status(MAC));
        assertEquals(-1, status(MAC2));
    }

    @Test
    public void profileStepShowsWhatIsMissing() throws Exception {
        launch();
        pickFoundButton(new FakeButton(MAC, "TrendSaf"));
        SetProfileFragment profile = screen(SetProfileFragment.class);

        // With neither country nor name filled, the first message asks for all fields.
        click(profile.getView().findViewById(R.id.btn_next));
        assertEquals(main.getString(R.string.str_wizard_personal_file_please_fill_all_forms), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        pickCountry(profile, "Australia");
        click(profile.getView().findViewById(R.id.btn_next));
        // With the country picked, the remaining message is about the missing name.
        assertEquals(main.getString(R.string.str_sz_name_description), dialogMessage());
        // Neither attempt got as far as starting the editor.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void profileStepMadeAgainFromSavedStateKeepsTheCountryCode() throws Exception {
        prefs().edit().putString("de_encryption_user_name", "Ann").putString("de_encryption_country", "Australia")
                .putString("de_encryption_country_short", "AU").putString("de_encryption_country_code", "61").commit();
        launch();
        pickFoundButton(new FakeButton(MAC, "TrendSaf"));
        SetProfileFragment profile = screen(SetProfileFragment.class);

        // The screen is made again from its saved state, as after a rotation.
        FragmentManager fm = main.getSupportFragmentManager();
        // The new screen gets the old one's arguments and saved state, and keeps its tag so
        // screen() finds it.
        SetProfileFragment again = new SetProfileFragment();
        again.setArguments(profile.getArguments());
        again.setInitialSavedState(fm.saveFragmentInstanceState(profile));
        fm.beginTransaction().remove(profile).add(R.id.layout_main_container, again, "SetProfileFragment").commitNow();
        click(again.getView().findViewById(R.id.btn_next));
        // Next keeps the dialling code read from the preferences, now written back unchanged.
        assertEquals("61", prefs().getString("de_encryption_country_code", null));
    }

    // ---------------------------------------------------------------- J8

    @Test
    public void deviceListShowsEachDeviceAndOpensItsInfo() throws Exception {
        Device bag = storedDevice(MAC, "My bag");
        // The photo file is set after storedDevice saved the device, so it is saved again.
        bag.photoPath = photoFile();
        bag.save();
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Bob", "0400000001");
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Eve", "0400000002");
        // Two SMS receivers and one e-mail receiver give the counts 2 and 1 shown in the bag's
        // row.
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL, "Eve", "eve@example.com");
        Device keys = storedDevice(MAC2, "Keys");
        // A blocked device is listed with the label prefix "[Block]".
        keys.blocked = true;
        keys.save();
        // The keys' low-battery alert is pending and their battery (120) is not back to normal.
        prefs().edit().putLong("low_battery_" + MAC2, -1).commit();
        // At -85 the second signal bar (img_signal_40) is filled and the third (img_signal_60)
        // shows its background.
        new FakeButton(MAC, "WISO").setRssi(-85);
        FakeButton keysButton = new FakeButton(MAC2, "WISO").setBattery(120);
        launch();
        online(MAC, MAC2);
        // Five seconds lets a signal reading arrive for both buttons.
        advance(5);

        View bagRow = row("My bag"), keysRow = row("[Block]Keys");
        assertEquals("2", text(bagRow, R.id.btn_sms));
        assertEquals("1", text(bagRow, R.id.btn_email));
        assertEquals(View.VISIBLE, bagRow.findViewById(R.id.img_device_photo).getVisibility());
        assertEquals(View.VISIBLE, keysRow.findViewById(R.id.img_device_photo_default).getVisibility());
        assertEquals(R.drawable.img_list_device_battery_icon, drawable(bagRow, R.id.img_battery));
        assertEquals(R.drawable.img_list_device_low_battery_icon, drawable(keysRow, R.id.img_battery));
        assertEquals(R.drawable.img_list_device_signal, drawable(bagRow, R.id.img_signal_40));
        assertEquals(R.drawable.img_list_device_signal_bg, drawable(bagRow, R.id.img_signal_60));

        // A LINE friend joins the bag's link; the list syncs it the next time it is shown.
        host.waitFor("LINE sync", () -> host.server.requests("/v2/line_contacts").size() >= 2);
        for (JsonNode asked : host.server.requests("/v2/line_contacts")) {
            host.server.addLineContact(asked.get("device_id").asText(), "Lin", host.server.url() + "/lin.png");
        }
        // Pausing and resuming the main screen makes the list sync the new receivers.
        mainController.pause().resume();
        host.waitFor("LINE friends stored", () -> receivers(AppFramework.getBleDeviceManager().getDevice(MAC)).contains("3:Lin")
                && receivers(AppFramework.getBleDeviceManager().getDevice(MAC2)).contains("3:Lin"));

        ListView list = (ListView) deviceList().getView().findViewById(R.id.list_device);
        bagRow = row("My bag");
        // The row's position among the list's children is passed as the clicked position.
        list.performItemClick(bagRow, list.indexOfChild(bagRow), 0);
        host.settle();
        DeviceInfoFragment info = screen(DeviceInfoFragment.class);
        assertNotNull(info);
        assertEquals("My bag", text(info.getView(), R.id.text_device_name));
        // The list behind keeps reading the buttons' signal; the info screen shows the bag's only.
        assertTrue(keysButton.reportRssi(-60));
        host.settle();
        assertEquals(R.drawable.img_list_device_signal_bg, drawable(info.getView(), R.id.img_signal_60));
    }

    @Test
    public void deviceListReadsTheSignalEveryFiveSecondsAfterAShortPause() throws Exception {
        storedDevice(MAC, "My bag");
        new FakeButton(MAC, "WISO");
        launch();
        online(MAC);
        SignalReads reads = new SignalReads();
        EventBus.getDefault().register(reads);

        // A short dialog or screen switch: paused and resumed within the five seconds.
        mainController.pause().resume();
        host.settle();
        reads.count = 0;
        // At one reading every five seconds, twelve seconds give two; a second reading schedule
        // left by the pause and resume would raise the count.
        advance(12);
        EventBus.getDefault().unregister(reads);
        assertEquals(2, reads.count);
    }

    /** Counts the signal readings the app hands on. */
    public static class SignalReads {
        /**
         * Written on the thread that posts the event and read once the receiver is unregistered.
         */
        public int count;

        /**
         * Counts only signal-update commands and ignores every other CommandEvent.
         */
        public void onEvent(CommandEvent event) {
            if (event.command == CommandEvent.EventType.UPDATE_DEVICE_INFO_SIGNAL) count++;
        }
    }

    // ---------------------------------------------------------------- J9

    @Test
    public void deviceInfoShowsTheDeviceAndEditsAndDeletesIt() throws Exception {
        Device bag = storedDevice(MAC, "My bag");
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Bob", "0400000001");
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL, "Eve", "eve@example.com");
        receiver(bag, DisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL, "Carl", "0400000003");
        FakeContacts.Contact dan = contacts.add(4, "Dan", "0400000004", null);
        FakeButton button = new FakeButton(MAC, "WISO");
        launch();
        online(MAC);
        ListView list = (ListView) deviceList().getView().findViewById(R.id.list_device);
        list.performItemClick(row("My bag"), 0, 0);
        host.settle();

        DeviceInfoFragment info = screen(DeviceInfoFragment.class);
        View view = info.getView();
        // The stored register date is shown in the info screen's own format after the label.
        assertEquals(main.getString(R.string.str_register_date) + " - 2024/3/5", text(view, R.id.text_device_register_date));
        assertEquals("[SMS, Bob, 0400000001]", Host.visibleTexts(view.findViewById(R.id.layout_action_sms_group)).toString());
        assertTrue(Host.visibleTexts(view.findViewById(R.id.layout_action_email_group)).contains("eve@example.com"));
        assertTrue(Host.visibleTexts(view.findViewById(R.id.layout_action_call_group)).contains("Carl"));
        // The signal icons follow the button's new reading; -85 gives the same bars as in the
        // list.
        assertTrue(button.reportRssi(-85));
        host.settle();
        assertEquals(R.drawable.img_list_device_signal, drawable(view, R.id.img_signal_40));
        assertEquals(R.drawable.img_list_device_signal_bg, drawable(view, R.id.img_signal_60));
        // A low-battery alert is pending and the button now reads 120: still low.
        prefs().edit().putLong("low_battery_" + MAC, -1).commit();
        // With the alert pending, a reading of 120 still shows the low-battery icon.
        assertTrue(button.notifyBattery(120));
        host.settle();
        assertEquals(R.drawable.img_list_device_low_battery_icon, drawable(view, R.id.img_battery));

        click(view.findViewById(R.id.btn_done));
        // The info screen starts the editor without asking for a result, so back below delivers
        // none.
        ActivityController<EditDeviceActivity> editing = startedActivity(EditDeviceActivity.class);
        EditDeviceActivity edit = editing.get();
        assertEquals(2, edit.getIntent().getIntExtra("edit_type", 0));
        type(page(edit, SetDeviceFragment.class).getView(), R.id.edit_device_name, "Gym bag");
        View sms = page(edit, SetSmsFragment.class).getView();
        // Removes the first SMS receiver after confirming, and a new contact is then picked into
        // that page.
        click(sms.findViewById(R.id.btn_remove_01));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        pickContact(edit, 1, SetSmsFragment.class, dan);
        click(edit.findViewById(R.id.btn_done));
        back(editing);

        // The info screen shows the new name and receiver on return, and the database holds the
        // new name.
        assertEquals("Gym bag", text(view, R.id.text_device_name));
        assertEquals("[SMS, Dan, 0400000004]", Host.visibleTexts(view.findViewById(R.id.layout_action_sms_group)).toString());
        assertEquals("Gym bag", AppFramework.getDatabaseHelper().getAllDevices().get(0).deviceName);

        click(view.findViewById(R.id.btn_remove));
        // Confirms the deletion; the info screen closes and the device leaves the database and the
        // list.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(screen(DeviceInfoFragment.class));
        assertTrue(AppFramework.getDatabaseHelper().getAllDevices().isEmpty());
        assertFalse(Host.visibleTexts(deviceList().getView()).contains("Gym bag"));
        host.waitFor("the report", () -> host.server.deviceReport("u1") != null);
        // After the deletion the user report carries no devices field.
        assertNull(host.server.deviceReport("u1").get("devices"));
    }

    @Test
    public void deviceInfoWithoutTheContactsPermissionShowsTheDefaultPhoto() throws Exception {
        // The account permission alone, which on current systems does not bring the contacts one.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Contact 99 has a photo, and the receiver() helper points each receiver's photo at 99, so
        // only the missing permission keeps the photo from showing.
        contacts.add(99, "Bob", "0400000001", null).photo = FakeContacts.png(Color.RED);
        receiver(storedDevice(MAC, "My bag"), DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Bob", "0400000001");
        launch();
        ListView list = (ListView) deviceList().getView().findViewById(R.id.list_device);
        list.performItemClick(row("My bag"), 0, 0);
        host.settle();

        View sms = screen(DeviceInfoFragment.class).getView().findViewById(R.id.layout_action_sms_group);
        assertEquals("[SMS, Bob, 0400000001]", Host.visibleTexts(sms).toString());
        // Without READ_CONTACTS the default contact picture is shown.
        assertEquals(R.drawable.img_common_contact_photo_default, drawable(sms, R.id.img_action_photo));
    }

    // ---------------------------------------------------------------- J15

    @Test
    public void lowBatteryShowsTheDialogAndMailsTheServer() throws Exception {
        // The notify address the server must mail the low-battery alert to.
        prefs().edit().putString("de_encryption_notify_email", "ann@example.com").commit();
        storedDevice(MAC, "My bag");
        FakeButton button = new FakeButton(MAC, "WISO").setBattery(100);
        launch();
        online(MAC);
        lowForFourDays(button);
        // While the alert is pending the row shows the low-battery icon.
        assertEquals(R.drawable.img_list_device_low_battery_icon, drawable(row("My bag"), R.id.img_battery));
        flatForThreeDays(button);

        // With the main screen in front, the alert is a dialog naming the device.
        assertEquals(String.format(main.getString(R.string.str_low_battery), "My bag"), dialogMessage());
        host.waitFor("the mail", () -> !host.server.lowBatteryMails().isEmpty());
        JsonNode mail = host.server.lowBatteryMails().get(0);
        assertEquals("ann@example.com My bag", mail.get("to").asText() + " " + mail.get("device_name").asText());
    }

    @Test
    public void lowBatteryWhileTheAppIsInTheBackgroundIsANotification() throws Exception {
        storedDevice(MAC, "My bag");
        FakeButton button = new FakeButton(MAC, "WISO").setBattery(100);
        launch();
        online(MAC);
        lowForFourDays(button);
        // The main screen is paused and stopped before the battery runs flat, as when the app is
        // in the background.
        mainController.pause().stop();
        flatForThreeDays(button);

        // In the background no dialog is shown; the alert is notification 1002 with the same text.
        assertNull(dialogMessage());
        Notification notice = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002);
        assertNotNull(notice);
        assertEquals(String.format(main.getString(R.string.str_low_battery), "My bag"), shadowOf(notice).getContentText().toString());
        host.waitFor("the mail request", () -> !host.server.requests("/lowbattery_notify.json").isEmpty());
    }

    /** The button reads low, and its first low reading was four days ago: the alert becomes pending. */
    private void lowForFourDays(FakeButton button) {
        // 97 hours back is four days plus one hour, i.e. 349,200,000 ms before now.
        prefs().edit().putLong("low_battery_" + button.mac(), System.currentTimeMillis() - 97 * 3600_000L).commit();
        // A reading of 100 must be delivered for the stored first reading to count.
        assertTrue(button.notifyBattery(100));
        host.settle();
    }

    /** The battery runs flat: the button is gone for more than three days, then a push asks for battery levels. */
    private void flatForThreeDays(FakeButton button) {
        button.powerOff();
        host.settle();
        // 73 hours back is three days plus one hour, i.e. 262,800,000 ms before now.
        prefs().edit().putLong("low_battery_disconnect_time_" + button.mac(), System.currentTimeMillis() - 73 * 3600_000L).commit();
        // The battery_log action given to WisoService is the push that asks for battery levels.
        host.app.startService(new Intent(host.app, WisoService.class).setAction("com.alrono.wiso.battery_log"));
        host.settle();
    }

    // ---------------------------------------------------------------- helpers

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE);
    }

    private void launch() {
        mainController = host.launch();
        main = mainController.get();
    }

    /** Lets the app connect the stored buttons (it connects 3 s after binding) until they are online. */
    private void online(String... macs) {
        // Advances one second at a time, at most 30 times; returns as soon as every listed device
        // has status 1, else fails.
        for (int second = 0; second < 30; second++) {
            boolean all = true;
            for (String mac : macs) all &= status(mac) == 1;
            if (all) return;
            advance(1);
        }
        throw new AssertionError("not online");
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    /** Add device, the scan finds the button, pick it and go on. */
    private void pickFoundButton(FakeButton button) {
        click(deviceList().getView().findViewById(R.id.add_button));
        // advertise returns how far the advertisement reached; it must be above zero for the scan
        // to see the button.
        assertTrue(button.advertise() > 0);
        host.settle();
        ListView found = screen(AddDeviceFragment.class).getListView();
        // The scan must list exactly one button.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        host.settle();
        // Confirms the dialog that follows picking the button.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    private void pickCountry(SetProfileFragment profile, String name) {
        click(profile.getView().findViewById(R.id.btn_set_country));
        ListView countries = screen(WisoListFragment.class).getListView();
        // Looks for the country by label; if none matches the test fails.
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (name.equals(((ListItem) countries.getAdapter().getItem(i)).label)) {
                countries.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private void pickContact(EditDeviceActivity edit, int pageIndex, Class<? extends Fragment> pageType, FakeContacts.Contact contact) {
        ((ViewPager) edit.findViewById(R.id.pager)).setCurrentItem(pageIndex);
        host.settle();
        click(page(edit, pageType).getView().findViewById(R.id.btn_pick_contact_00));
        // pick reports whether the contact was handed to the editor.
        assertTrue(contacts.pick(edit, contact));
        host.settle();
    }

    /** The editor the main screen started for a result; the main screen goes to the background. */
    private ActivityController<EditDeviceActivity> startedEdit() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditDeviceActivity.class.getName(), started.intent.getComponent().getClassName());
        // The main screen is paused, as it would be behind the editor.
        mainController.pause();
        ActivityController<EditDeviceActivity> editing = Robolectric.buildActivity(EditDeviceActivity.class, started.intent).setup();
        host.settle();
        // Kept so back can deliver the editor's result.
        resultRequest = started.intent;
        return editing;
    }

    private <T extends Activity> ActivityController<T> startedActivity(Class<T> type) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        mainController.pause();
        ActivityController<T> other = Robolectric.buildActivity(type, started).setup();
        host.settle();
        return other;
    }

    /** The finished activity goes away and the main screen comes back (with the result when one was asked for). */
    private void back(ActivityController<? extends Activity> other) {
        Activity activity = other.get();
        // The started activity is torn down before the main screen gets its result and resumes.
        other.pause().stop().destroy();
        if (resultRequest != null) {
            // Hands the main screen the result code and intent the editor set.
            shadowOf(main).receiveResult(resultRequest, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            resultRequest = null;
        }
        mainController.resume();
        host.settle();
    }

    private void click(View v) {
        // performClick is true only when the view has a click listener, so a view that ignores
        // clicks fails here.
        assertTrue(v.performClick());
        host.settle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawable(View root, int id) {
        // Compares icons by the drawable resource they were created from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if no dialog was ever shown.
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        host.settle();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T screen(Class<T> type) {
        // The app tags its screens with their class's simple name; null means the screen is not
        // shown.
        return (T) main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(EditDeviceActivity edit, Class<T> type) {
        // Returns the first of the editor's fragments of the given type; fails if there is none.
        for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private DeviceListFragment deviceList() {
        // The device list is a child fragment of the fragment tagged WisoMainFragment.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("WisoMainFragment");
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof DeviceListFragment) return (DeviceListFragment) f;
        }
        throw new AssertionError("no device list");
    }

    private View row(String name) {
        ListView list = (ListView) deviceList().getView().findViewById(R.id.list_device);
        // Only rows that are laid out as child views are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.text_device_name))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + Host.visibleTexts(list));
    }

    private static int status(String mac) {
        Device d = AppFramework.getBleDeviceManager().getDevice(mac);
        // -1 marks an address the device manager does not know.
        return d == null ? -1 : d.status;
    }

    /** "type:detail" of each receiver of the device. */
    private static List<String> receivers(Device device) {
        List<String> out = new ArrayList<>();
        // Type 3 receivers are compared by name, the other types by their number or address.
        for (Receiver r : device.getReceivers()) out.add(r.type + ":" + (r.type == 3 ? r.receiverName : r.detail));
        return out;
    }

    /** A device as an earlier pairing left it. */
    private static Device storedDevice(String mac, String name) {
        Device device = new Device();
        device.deviceName = name;
        device.macAddress = mac;
        device.deviceType = "WISO";
        device.smsMessage = "Ann needs help!";
        device.emailMessage = "Ann needs help!";
        device.registerDate = "2024-03-05T10:00:00Z";
        // Active, so the app tries to connect the stored device at launch.
        device.active = true;
        device.save();
        return device;
    }

    private static void receiver(Device device, DisplayType type, String name, String detail) {
        Receiver r = new Receiver();
        r.device = device;
        r.type = type.ordinal();
        r.receiverName = name;
        r.detail = detail;
        // Points the receiver's photo at contact 99, which the permission test gives a picture.
        r.photoPath = "99";
        r.save();
    }

    private String photoFile() throws Exception {
        // The photo is written as a PNG into the app's files directory, and its path is stored on
        // the device.
        File file = new File(host.app.getFilesDir(), "bag.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(FakeContacts.png(Color.BLUE));
        }
        return file.getPath();
    }
}
