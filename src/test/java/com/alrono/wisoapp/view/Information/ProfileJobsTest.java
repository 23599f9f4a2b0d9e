/*
 * Robolectric tests of the profile screen, reached from the main screen's info button, checking
 * what each control writes to shared preferences, the server and a connected button. Each test
 * seeds a device or server state, calls openProfile to launch the activity through Host, then
 * clicks widgets and calls host.settle so posted work runs before fragments are looked up by tag.
 * setUp stores a signed-in account in the "wiso" preferences. tearDown clears the static paid flag
 * and stops the host.
 */
package com.alrono.wisoapp.view.Information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.view.Other.ListItem;
import com.alrono.wisoapp.view.Other.WisoListFragment;
import com.alrono.wisoapp.view.Other.WisoMainFragment;
import com.directau.fyndralert.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.Host;
import standin.billing.BillingStore;
import standin.ble.FakeButton;

/** J13: the profile screen, opened from the main screen's info button of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Shared by every helper; each test gets a fresh Host from setUp.
     */
    private Host host;
    /**
     * Null until openProfile runs, so screen() and rowOf need openProfile first.
     */
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        prefs = host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // The returned token is stored below as the signed-in user's security token, so server
        // calls made as "u1" can be matched to this account.
        String token = host.server.addAccount("u1", "Ann");
        // A signed-in user whose earlier device wizard stored the action and G-sensor settings.
        prefs.edit().putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token)
                .putString("de_encryption_user_name", "Ann").putString("de_encryption_activate_audio_record", "deprecated")
                .putString("de_encryption_activate_whistle_audio_record", "alarm").putString("de_encryption_activate_button_audio_record", "alarm")
                .putString("g_sensor_setting", "mid").putString("g_sensor_button_audio_record", "recording").commit();
    }

    /**
     * BillingStore's paid flag is static, so without resetting it a paid purchase would carry into
     * the next test.
     */
    @After
    public void tearDown() {
        BillingStore.setPaid(false);
        host.stop();
    }

    /**
     * Inserts an active device whose name and type are the same string, straight into the database
     * before the screen opens.
     */
    private static void device(String mac, String type) {
        Device d = new Device();
        d.deviceName = type;
        d.macAddress = mac;
        d.deviceType = type;
        d.active = true;
        DatabaseHelper.insertDevice(d);
    }

    /**
     * Finds a fragment by a tag equal to its class's simple name, so it returns null once that
     * screen is gone, which pick relies on.
     */
    private Fragment screen(Class<?> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private View openProfile() {
        // Assigns the field here because the other helpers read main.
        main = host.launch().get();
        screen(WisoMainFragment.class).getView().findViewById(R.id.info_button).performClick();
        host.settle();
        return screen(UserProfileFragment.class).getView();
    }

    /**
     * Returns the first adapter row whose label matches exactly; the label must be present,
     * because the loop has no upper bound.
     */
    private int rowOf(String label) {
        ListFragment list = (ListFragment) screen(WisoListFragment.class);
        for (int row = 0; ; row++) {
            if (label.equals(((ListItem) list.getListAdapter().getItem(row)).label)) return row;
        }
    }

    /** Taps a row of the picker the profile opened; the picker closes and hands the row back. */
    private void pick(int row) {
        ListFragment list = (ListFragment) screen(WisoListFragment.class);
        shadowOf(list.getListView()).performItemClick(row);
        host.settle();
        // A null lookup proves the picker removed itself after the tap.
        assertNull(screen(WisoListFragment.class));
    }

    @Test
    public void settingsAreSavedAndTheSensitivityIsWrittenToTheButton() {
        device("AA:BB:CC:DD:EE:01", "WISO");
        device("AA:BB:CC:DD:EE:02", "PanicSaf");
        FakeButton panic = new FakeButton("AA:BB:CC:DD:EE:02", "PanicSaf");
        View profile = openProfile();
        // Each poll advances the main looper by one second so timed connection work runs; level 3
        // matches the stored "mid" setting, showing the button received it once connected.
        host.waitFor("the button online", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return panic.gSensorLevel() == 3;
        });
        // The count is read from the account the server holds for "u1".
        host.waitFor("the SMS count", () -> Host.visibleTexts(profile).contains("10 free SMS left"));

        ((EditText) profile.findViewById(R.id.edit_user_name)).setText("Ann Lee");
        ((EditText) profile.findViewById(R.id.edit_notify_email)).setText("ann@example.com");
        // Ticking the end-message box is later seen as the string "true", not a boolean.
        profile.findViewById(R.id.checkbox_end_message).performClick();
        profile.findViewById(R.id.btn_country).performClick();
        host.settle();
        pick(rowOf("Australia"));
        profile.findViewById(R.id.btn_g_sensor).performClick();
        host.settle();
        // The heading is visible but is not an adapter row, so row 0 is "High", as the "high"
        // setting checked later confirms.
        assertEquals(Arrays.asList("G-sensor sensitivity", "High", "Medium", "Low", "Off"), Host.visibleTexts(screen(WisoListFragment.class).getView()));
        pick(0);

        assertTrue(Host.visibleTexts(profile).containsAll(Arrays.asList("Australia", "High")));
        assertEquals("Ann Lee", prefs.getString("de_encryption_user_name", null));
        assertEquals("ann@example.com", prefs.getString("de_encryption_notify_email", null));
        assertEquals("true", prefs.getString("de_encryption_need_send_end_message", null));
        assertEquals("AU", prefs.getString("de_encryption_country_short", null));
        // Picking "Australia" stores both the short code "AU" and the dialling code "61".
        assertEquals("61", prefs.getString("de_encryption_country_code", null));
        assertEquals("high", prefs.getString("g_sensor_setting", null));
        // "High" moved the button's level from 3 to 4 while connected.
        assertEquals(4, panic.gSensorLevel());

        // Done leads to the About screen rather than back to the main screen.
        profile.findViewById(R.id.btn_done).performClick();
        host.settle();
        assertTrue(Host.visibleTexts(screen(AboutFragment.class).getView()).contains("About"));
    }

    @Test
    public void anAudioRecordActionIsOfferedOnlyOnceTheMicrophoneIsAllowed() {
        device("AA:BB:CC:DD:EE:01", "WISO");
        View profile = openProfile();
        ShadowActivity activity = shadowOf(main);

        // The first tap asks for RECORD_AUDIO instead of opening the action list.
        profile.findViewById(R.id.btn_whistle_recording).performClick();
        host.settle();
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // After a denial no picker opens.
        assertNull(screen(WisoListFragment.class));

        profile.findViewById(R.id.btn_whistle_recording).performClick();
        host.settle();
        asked = activity.getLastRequestedPermission();
        // The permission is granted on the application before the callback, so any later check by
        // the app finds it held.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // "Record audio" is stored as "recording".
        pick(rowOf("Record audio"));
        assertEquals("recording", prefs.getString("de_encryption_activate_whistle_audio_record", null));
        assertTrue(Host.visibleTexts(profile).contains("Record audio"));

        // With the permission given, the next action list opens at once.
        profile.findViewById(R.id.btn_button_recording).performClick();
        host.settle();
        // "Do nothing" is stored as "silent".
        pick(rowOf("Do nothing"));
        assertEquals("silent", prefs.getString("de_encryption_activate_button_audio_record", null));
    }

    /** Types a code into the promotion-code dialog as a person would and returns the message shown. */
    private String enterPromotionCode(View profile, String code) {
        profile.findViewById(R.id.btn_promotion_code).performClick();
        host.settle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // The code field is the first child of the dialog's custom view.
        EditText field = (EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0);
        // Appending one character at a time lets any listener on the field see every keystroke.
        for (char c : code.toCharArray()) field.append(String.valueOf(c));
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer counts as shown once the latest dialog is no longer the input dialog.
        host.waitFor("the answer to " + code, () -> ShadowAlertDialog.getLatestAlertDialog() != input);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(answer).getMessage().toString();
        // Closing the answer leaves no open dialog before the next call.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void aPromotionCodeIsRegisteredWithTheServerAndEachAnswerShowsItsMessage() {
        // Every code adds 5 SMS; the third is made invalid on the server.
        host.server.addPromotionCode("1234-ABCD", 5);
        host.server.addPromotionCode("5678-EFGH", 5);
        host.server.addPromotionCode("1111-AAAA", 5);
        host.server.invalidatePromotionCode("1111-AAAA");
        View profile = openProfile();

        // A four-character code is rejected before any server request, as the empty request list
        // shows.
        assertEquals("The promotion code is not valid.", enterPromotionCode(profile, "12ab"));
        assertTrue(host.server.requests("/pcode/order/register").isEmpty());
        assertEquals("The promotion code is not valid.", enterPromotionCode(profile, "9999zzzz"));
        assertEquals("The promotion code is not valid.", enterPromotionCode(profile, "1111aaaa"));
        // The code is typed in lowercase without the dash, yet the server and preferences hold
        // "1234-ABCD".
        assertEquals("The promotion code is registered.", enterPromotionCode(profile, "1234abcd"));
        assertEquals("1234-ABCD", host.server.promotionCode("u1"));
        assertEquals("1234-ABCD", prefs.getString("promotional_code", null));
        // 10 free SMS plus the code's 5 gives 15.
        host.waitFor("the new SMS count", () -> Host.visibleTexts(profile).contains("15 free SMS left"));
        // The same code a second time is reported as used.
        assertEquals("The promotion code is already used.", enterPromotionCode(profile, "1234abcd"));
        // A second valid code is refused because the account already has one.
        assertEquals("You already have a promotion code.", enterPromotionCode(profile, "5678efgh"));
    }

    @Test
    public void anSmsPlanIsBoughtOnlyWhenTheStoreTakesPayment() {
        View profile = openProfile();
        profile.findViewById(R.id.btn_subscribe).performClick();
        host.settle();
        ListFragment plans = (ListFragment) screen(IapItemListFragment.class);
        assertTrue(Host.visibleTexts(plans.getView()).containsAll(Arrays.asList("100 SMS", "1200 SMS")));

        // Tapped while the store does not take payment, so no receipt should be sent.
        shadowOf(plans.getListView()).performItemClick(0);
        host.settle();
        BillingStore.setPaid(true);
        shadowOf(plans.getListView()).performItemClick(1);
        // The server marks the account "subscribed" once it gets the receipt.
        host.waitFor("the receipt", () -> "subscribed".equals(host.server.accountType("u1")));
        // Exactly one receipt, for the second plan, shows the unpaid first tap posted nothing.
        assertEquals(1, host.server.requests("/user_receipts.json").size());
        assertEquals("sms_1200", host.server.requests("/user_receipts.json").get(0).get("product_id").asText());
    }
}
