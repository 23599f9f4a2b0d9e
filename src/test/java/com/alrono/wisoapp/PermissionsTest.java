/*
 * Drives MainActivity's permission handling through the event bus. Each test posts a CommandEvent
 * carrying a listener, reads from the activity's Robolectric shadow which permission and request
 * code were asked for, then feeds the user's answer back through onRequestPermissionsResult. The
 * listener appends the request code and first result to answers, which the tests inspect. A
 * location denial leads through a rationale dialog with Retry, then Settings, and the answer
 * reaches the listener only once the user returns from the app's settings.
 */
package com.alrono.wisoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.alrono.wisoapp.Util.event.CommandEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.Host;

/** J18: MainActivity asks for the permissions other parts request through CommandEvents and hands back the answers. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Host host;
    /**
     * The activity launched in setUp; every request and answer in a test goes through this one
     * instance.
     */
    private MainActivity main;
    /** What the requesting part's listener received: request code, first grant result. */
    private final List<int[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Posts a request as the emergency states, Google sign-in and the profile do; returns what MainActivity asked. */
    private ShadowActivity.PermissionsRequest request(CommandEvent.EventType type) {
        CommandEvent<Object> event = new CommandEvent<>(type);
        // Only results[0] is kept, since each request asks for a single permission.
        event.permissionListener = (code, permissions, results) -> answers.add(new int[]{code, results[0]});
        EventBus.getDefault().post(event);
        // Settled before the shadow is read, so the posted event has been handled.
        host.settle();
        // Null when the activity asked for nothing, as in the already-granted case.
        return shadowOf(main).getLastRequestedPermission();
    }

    /** The user's answer to the system prompt, delivered to MainActivity as Android does. */
    private void answer(ShadowActivity.PermissionsRequest asked, int result) {
        // Granting in the shadow first makes later permission checks agree with the result; a
        // denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        host.settle();
    }

    @Test
    public void eachRequestIsAskedAndTheAnswerReachesItsListener() {
        // Each row holds the event type, the one permission expected and its request code.
        Object[][] kinds = {
                {CommandEvent.EventType.REQUEST_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION, 102},
                {CommandEvent.EventType.REQUEST_CALL_PERMISSION, Manifest.permission.CALL_PHONE, 105},
                {CommandEvent.EventType.REQUEST_GET_ACCOUNT_PERMISSION, Manifest.permission.GET_ACCOUNTS, 103},
                {CommandEvent.EventType.REQUEST_AUDIO_PERMISSION, Manifest.permission.RECORD_AUDIO, 106}};
        for (Object[] kind : kinds) {
            ShadowActivity.PermissionsRequest asked = request((CommandEvent.EventType) kind[0]);
            assertArrayEquals(new String[]{(String) kind[1]}, asked.requestedPermissions);
            assertEquals(kind[2], asked.requestCode);
            answer(asked, PackageManager.PERMISSION_GRANTED);
            // The newest entry must carry the request code the activity used, showing that the
            // answer reached this request's listener.
            assertArrayEquals(new int[]{(Integer) kind[2], PackageManager.PERMISSION_GRANTED}, answers.get(answers.size() - 1));
        }
        // One answer per kind, none doubled.
        assertEquals(4, answers.size());
    }

    @Test
    public void aPermissionAlreadyGivenIsNotAskedAgain() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Nothing is asked, yet the listener is still told 105 with a grant.
        assertNull(request(CommandEvent.EventType.REQUEST_CALL_PERMISSION));
        assertArrayEquals(new int[]{105, PackageManager.PERMISSION_GRANTED}, answers.get(0));
    }

    @Test
    public void aDenialOffersRetryAndAfterTwoTheAppSettings() {
        // The first location denial brings a dialog with the location text and a Retry button.
        answer(request(CommandEvent.EventType.REQUEST_LOCATION_PERMISSION), PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(com.directau.fyndralert.R.string.str_permission_location), shadowOf(rationale).getMessage().toString());
        assertEquals("Retry", rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        // Retry asked again; the second denial turns the button into Settings.
        answer(shadowOf(main).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen opens for this app's own package.
        assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.intent.getData());
        // While the user is away in settings, no answer has reached the listener.
        assertTrue(answers.isEmpty());

        // The user allows it in the app's settings and comes back.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Coming back with RESULT_CANCELED still makes the activity check again, and the grant
        // made meanwhile is reported as 102, granted.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertArrayEquals(new int[]{102, PackageManager.PERMISSION_GRANTED}, answers.get(0));
    }

    @Test
    public void aDeniedAccountOrMicrophoneRequestTellsTheListener() {
        answer(request(CommandEvent.EventType.REQUEST_GET_ACCOUNT_PERMISSION), PackageManager.PERMISSION_DENIED);
        answer(request(CommandEvent.EventType.REQUEST_AUDIO_PERMISSION), PackageManager.PERMISSION_DENIED);
        // -1 is PackageManager.PERMISSION_DENIED; account and microphone denials each reach their
        // listener with their own request code.
        assertArrayEquals(new int[]{103, -1}, answers.get(0));
        assertArrayEquals(new int[]{106, -1}, answers.get(1));
    }
}
