package com.alrono.wisoapp.view.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.YConnectExplicitActivity;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.account.AccountManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.view.DeviceList.AddDeviceFragment;
import com.alrono.wisoapp.view.DeviceList.DeviceListFragment;
import com.alrono.wisoapp.view.HistoryList.HistoryListFragment;
import com.alrono.wisoapp.view.Information.UserProfileFragment;
import com.alrono.wisoapp.view.Other.WisoMainFragment;
import com.directau.fyndralert.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.Host;
import standin.SignInAccounts;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Built fresh for each test; its server and app state must not carry over between tests.
     */
    private Host host;
    /**
     * Set by host.launch() in the helpers or tests; screen() reads it, so a test must launch
     * before looking up any screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Clearing before Host starts means provider accounts assigned by an earlier test cannot
        // leak into this one.
        SignInAccounts.clear();
        host = new Host();
    }

    @After
    public void tearDown() {
        SignInAccounts.clear();
        host.stop();
    }

    /**
     * Fragments are tagged with their class's simple name, so this returns null when that screen
     * is not added, which the tests use to prove a screen is gone.
     */
    private Fragment screen(Class<?> type) {
        return main.get().getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private SharedPreferences prefs() {
        // The app keeps the signed-in user id, security token and login type in these preferences.
        return host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE);
    }

    /**
     * Launches the app on its login screen and returns one of its buttons; each call replaces main
     * with a new activity.
     */
    private View loginButton(int id) {
        main = host.launch();
        return screen(LoginFragment.class).getView().findViewById(id);
    }

    private View emailScreen() {
        loginButton(R.id.login_btn_no_provide).performClick();
        // Waits for the fragment to be resumed so that getView below returns its laid-out view.
        host.waitFor("e-mail screen", () -> screen(LoginOtherFragment.class) != null && screen(LoginOtherFragment.class).isResumed());
        return screen(LoginOtherFragment.class).getView();
    }

    /**
     * The same enter button submits both the e-mail step and the PIN step.
     */
    private void enter(View view, int field, String text) {
        ((EditText) view.findViewById(field)).setText(text);
        view.findViewById(R.id.btn_enter_id).performClick();
    }

    private void assertSignedIn(String userId, BaseLoginFragment.LoginType type) {
        // Sign-in goes through the server, so the main screen is awaited before checking that the
        // login screen is gone and what was stored.
        host.waitFor("main screen", () -> screen(WisoMainFragment.class) != null);
        assertNull(screen(LoginFragment.class));
        assertEquals(userId, prefs().getString("de_encryption_user_id", null));
        // The stored token must be the one the server issued for this user id.
        assertEquals(host.server.token(userId), prefs().getString("de_encryption_security_token", null));
        assertEquals(String.valueOf(type.ordinal()), prefs().getString("de_encryption_login_type", null));
    }

    /**
     * Registers u1 on the server and writes its id and token before launch, so the app starts
     * already signed in and skips the login screen.
     */
    private void signInStoredUser() {
        String token = host.server.addAccount("u1", "Ann");
        // commit rather than apply, so the values are written before MainActivity reads them.
        prefs().edit().putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token).commit();
        main = host.launch();
    }

    // J2
    @Test
    public void emailLoginWithTheMailedPinRegistersAndOpensTheWizard() {
        View view = emailScreen();
        enter(view, R.id.edit_user_email, "ann@example.com");
        // The PIN field appears only after the server takes the address and mails a PIN, which
        // lastPin then returns.
        host.waitFor("PIN field", () -> view.findViewById(R.id.edit_user_pass).getVisibility() == View.VISIBLE
                && host.server.lastPin("ann@example.com") != null);
        enter(view, R.id.edit_user_pass, host.server.lastPin("ann@example.com"));
        // For e-mail login the user id is the address itself.
        assertSignedIn("ann@example.com", BaseLoginFragment.LoginType.LOGIN_TYPE_QUICK);
        // The new account has no devices, so the add-device wizard follows the main screen.
        host.waitFor("first-run wizard", () -> screen(AddDeviceFragment.class) != null);
    }

    // J2 error paths
    @Test
    public void badlyFormedEmailAndWrongPinShowTheirErrors() {
        View view = emailScreen();
        // An address with no dot after the "@" part is rejected on the phone, so nothing reaches
        // the server's check endpoint.
        enter(view, R.id.edit_user_email, "ann@example");
        // settle, not waitFor, since no background work is expected for the local check.
        host.settle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.text_mail_error).getVisibility());
        assertTrue(host.server.requests("/login/email/check").isEmpty());

        enter(view, R.id.edit_user_email, "ann@example.com");
        host.waitFor("PIN field", () -> host.server.lastPin("ann@example.com") != null);
        // Picks a PIN that differs from the mailed one: a mailed "0000" gives "1111", anything
        // else gives "0000".
        String wrong = host.server.lastPin("ann@example.com").equals("0000") ? "1111" : "0000";
        enter(view, R.id.edit_user_pass, wrong);
        TextView error = view.findViewById(R.id.text_pass_error);
        host.waitFor("verification failed", () -> error.getVisibility() == View.VISIBLE
                && error.getText().toString().equals(host.app.getString(R.string.str_verify_failed)));
        // A failed PIN check must not create the account on the server.
        assertFalse(host.server.hasAccount("ann@example.com"));
        assertNull(screen(WisoMainFragment.class));
    }

    // J3
    @Test
    public void twitterSignInRegistersAndShowsTheMainScreen() {
        SignInAccounts.twitter = new SignInAccounts.Account("2001", "Bob", null);
        loginButton(R.id.btn_login_twitter).performClick();
        // Twitter's user id is the provider's id with "@twitter" appended, here "2001@twitter".
        assertSignedIn("2001@twitter", BaseLoginFragment.LoginType.LOGIN_TYPE_TWITTER);
        assertEquals("Bob", host.server.userName("2001@twitter"));
    }

    // J3
    @Test
    public void facebookSignInRegistersAndShowsTheMainScreen() {
        SignInAccounts.facebook = new SignInAccounts.Account("1001", "Ann", "ann@example.com");
        loginButton(R.id.login_btn_facebook).performClick();
        assertSignedIn("1001@facebook", BaseLoginFragment.LoginType.LOGIN_TYPE_FACEBOOK);
        assertEquals("Ann", host.server.userName("1001@facebook"));
    }

    // J3: the person has allowed the app to see the phone's accounts, which Google+ sign-in needs.
    @Test
    public void googleSignInRegistersAndShowsTheMainScreen() {
        SignInAccounts.google = new SignInAccounts.Account("3001", "Cy", "cy@example.com");
        // Granted before the click, since the Google button is used only with this permission
        // present.
        shadowOf(host.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        loginButton(R.id.login_btn_google).performClick();
        // Unlike the other providers, Google's user id is the account's e-mail, not id@provider.
        assertSignedIn("cy@example.com", BaseLoginFragment.LoginType.LOGIN_TYPE_GOOGLE);
        assertEquals("Cy", host.server.userName("cy@example.com"));
    }

    // J3: with no account set every provider reports a cancel, and a second Google try again.
    @Test
    public void cancelledSignInShowsTheLoginFailDialog() {
        main = host.launch();
        for (int button : new int[]{R.id.btn_login_twitter, R.id.login_btn_facebook, R.id.login_btn_google, R.id.login_btn_google}) {
            screen(LoginFragment.class).getView().findViewById(button).performClick();
            // The dismissed dialog is no longer showing, so each round waits for the new one its
            // own click raised.
            host.waitFor("login-fail dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(host.app.getString(R.string.str_err_login_title), shadowOf(dialog).getMessage().toString());
            // Closing the dialog with its positive button must return to the login screen for the
            // next try.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            assertFalse(dialog.isShowing());
        }
        assertNotNull(screen(LoginFragment.class));
        // No cancelled attempt may reach the server's registration endpoint.
        assertTrue(host.server.requests("/users.json").isEmpty());
    }

    // J4
    @Test
    public void yahooJapanSignInHandsItsUserToTheLogin() throws Exception {
        SignInAccounts.yahoo = new SignInAccounts.Account("y42", "Dai", "dai@example.jp");
        main = host.launch();
        // A first request is built only to capture its state, which is compared below with the
        // second request's.
        Intent earlier = shadowOf(Robolectric.buildActivity(YConnectExplicitActivity.class).setup().get()).getNextStartedActivity();
        YConnectExplicitActivity request = Robolectric.buildActivity(YConnectExplicitActivity.class).setup().get();
        Intent browser = shadowOf(request).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection authorization = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        authorization.setInstanceFollowRedirects(false);
        assertEquals(302, authorization.getResponseCode());
        Uri callback = Uri.parse(authorization.getHeaderField("Location"));
        assertNotNull(callback.getQueryParameter("code"));
        // Each request carries a state of its own; the callback answers the latest.
        assertNotEquals(earlier.getData().getQueryParameter("state"), browser.getData().getQueryParameter("state"));

        // Delivers the callback to a new YConnect activity as a VIEW intent, as the browser would.
        YConnectExplicitActivity returned = Robolectric.buildActivity(YConnectExplicitActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup().get();
        host.waitFor("user info handed to MainActivity", () -> shadowOf(returned).peekNextStartedActivity() != null);
        Intent result = shadowOf(returned).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
        // MainActivity is already running, so the user info arrives through newIntent, not a new
        // launch.
        main.newIntent(result);
        assertSignedIn("y42@yahoo_jp", BaseLoginFragment.LoginType.LOGIN_TYPE_YAHOO_JAPAN);
        assertEquals("Dai", host.server.userName("y42@yahoo_jp"));
    }

    // J5
    @Test
    public void logoutFromTheProfileClearsTheUserAndShowsTheLogin() {
        // A stored device lets the test see that logout empties the device database.
        Device device = new Device();
        device.deviceName = "Bag";
        device.macAddress = "AA:BB:CC:DD:EE:05";
        device.active = true;
        DatabaseHelper.insertDevice(device);
        signInStoredUser();
        // Kept to check that logout replaces the account manager rather than reusing it.
        AccountManager before = AppFramework.getAccountManager();
        screen(WisoMainFragment.class).getView().findViewById(R.id.info_button).performClick();
        host.waitFor("profile", () -> screen(UserProfileFragment.class) != null && screen(UserProfileFragment.class).getView() != null);
        screen(UserProfileFragment.class).getView().findViewById(R.id.btn_log_out).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The logout button first asks for confirmation; only its positive button logs out.
        assertEquals(host.app.getString(R.string.str_dialog_confirm_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor("Login screen", () -> screen(LoginFragment.class) != null);
        assertNull(screen(WisoMainFragment.class));
        assertNull(screen(UserProfileFragment.class));
        // Logout removes every preference, not only the user keys.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(AppFramework.getDatabaseHelper().getAllDevices().isEmpty());
        // A new account manager proves no state from the signed-out user is kept in it.
        assertNotSame(before, AppFramework.getAccountManager());
    }

    // J6
    @Test
    public void mainScreenShowsDeviceAndHistoryTabsAndOpensTheProfile() {
        signInStoredUser();
        WisoMainFragment mainScreen = (WisoMainFragment) screen(WisoMainFragment.class);
        TabWidget tabs = mainScreen.getView().findViewById(android.R.id.tabs);
        // Exactly two tabs, devices first and history second, each labelled by its first visible
        // text.
        assertEquals(2, tabs.getTabCount());
        assertEquals(host.app.getString(R.string.str_devices), Host.visibleTexts(tabs.getChildTabViewAt(0)).get(0));
        assertEquals(host.app.getString(R.string.str_history), Host.visibleTexts(tabs.getChildTabViewAt(1)).get(0));
        // The device tab's child fragment is present as soon as the main screen opens.
        assertTrue(mainScreen.getChildFragmentManager().findFragmentByTag(WisoMainFragment.TAB_DEVICE) instanceof DeviceListFragment);

        tabs.getChildTabViewAt(1).performClick();
        // Lets the tab switch add the history fragment before it is looked up.
        host.settle();
        assertTrue(mainScreen.getChildFragmentManager().findFragmentByTag(WisoMainFragment.TAB_HISTORY) instanceof HistoryListFragment);

        mainScreen.getView().findViewById(R.id.info_button).performClick();
        host.waitFor("profile", () -> screen(UserProfileFragment.class) != null);
        // The profile shows the stored user id in its e-mail field.
        assertEquals("u1", ((TextView) screen(UserProfileFragment.class).getView().findViewById(R.id.text_user_email)).getText().toString());
    }
}
