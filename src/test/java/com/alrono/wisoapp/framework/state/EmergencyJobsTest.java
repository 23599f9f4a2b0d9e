/*
 * Runs whole emergency flows under Robolectric: a FakeButton press raises an emergency in
 * MainActivity, and the server inside Host records every event the app posts. setUp writes a
 * signed-in user into the "wiso" preferences, grants call, location and audio permissions, and
 * saves one active device with an SMS, an e-mail and a call receiver; each emergency test then
 * launches the app and waits for the button to connect before pressing it. Time moves by idling
 * the main looper, and calls, locations and touches are fed in through Robolectric shadows. Other
 * tests cover offline queuing, events left from an earlier run, the history screens and the
 * network log sender.
 */
package com.alrono.wisoapp.framework.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.AlertRecord;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.NetLogSender;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NetLogToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RecordingAudioEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.view.DeviceList.EditDevice.PickContactFragment.DisplayType;
import com.alrono.wisoapp.view.HistoryList.HistoryEventFragment;
import com.alrono.wisoapp.view.Other.EmergencyFragment;
import com.directau.fyndralert.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;
import okio.Buffer;

import standin.Host;
import standin.PhoneGeocoder;
import standin.ble.FakeButton;

/**
 * J10 emergency from a button press, J11 offline emergency, J12 history. A stored user with a paired button
 * (receivers: SMS Bob, e-mail Eve, call Carl) whose stand-in comes online after launch.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyJobsTest {
    /**
     * The saved device and the FakeButton share this address, which is how the app's stored device
     * and the simulated button are matched.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Host host;
    private FakeButton button;
    private String token;
    private ActivityController<MainActivity> main;
    /**
     * Every MediaPlayer the app creates is collected through the listener set in setUp, so
     * players.get(0) is the first one and an empty list means no player was made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.phone();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The token the server issues for account u1 is written into the preferences below, so the
        // app starts as that signed-in user.
        token = host.server.addAccount("u1", "Ann");
        // The button action starts as "alarm"; tests that want a recording overwrite it with
        // "recording" before launching.
        prefs().edit().putString("de_encryption_user_id", "u1").putString("de_encryption_security_token", token)
                .putString("de_encryption_user_name", "Ann")
                .putString("de_encryption_activate_audio_record", "deprecated")
                .putString("de_encryption_activate_button_audio_record", "alarm").commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        Device device = new Device();
        device.deviceName = "Keys";
        device.macAddress = MAC;
        device.registerDate = "2024-01-01";
        device.deviceType = "Safety Companion";
        device.smsMessage = "Help me";
        device.emailMessage = "Please help";
        device.active = true;
        // The device is saved before its receivers, because each receiver refers to it.
        device.save();
        receiver(device, DisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS, "Bob", "0400111222");
        // An e-mail address at an SMS gateway.
        receiver(device, DisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL, "Eve", "eve@sms-gateway.example");
        receiver(device, DisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL, "Carl", "0400333444");
        // Made after the device so that, once the app launches, it has a matching button to
        // connect to.
        button = new FakeButton(MAC, "Safety Companion");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void buttonPressRaisesAnEmergencyUntilTheStopButtonIsHeld() {
        launchWithButtonOnline();
        // Drops the writes made while connecting, so writes(PUSH_KEY).get(0) below is the first
        // write caused by the press.
        button.clearWrites();
        long id = press();
        // The press must be answered with a single byte 0xF0 on the push characteristic.
        assertArrayEquals(new byte[]{(byte) 0xF0}, button.writes(FakeButton.PUSH_KEY).get(0));
        assertNotNull(screen(EmergencyFragment.class));
        // Two seconds after the press the call receiver is dialled; startedActivities lists oldest
        // first, so get(0) is that call.
        advance(2);
        Intent call = startedActivities().get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0400333444", call.getDataString());
        // The call has to finish before the alarm, which is then playing after three more seconds.
        answerAndHangUp();
        advance(3);
        assertTrue(players.get(0).isPlaying());
        // A fix given during the emergency must reach the server as a track point; the last track
        // holds latitude and longitude joined by a comma.
        moveTo(-33.86, 151.2);
        advance(10);
        // Both on-screen success counters must read 1, one per SMS and e-mail receiver.
        host.waitFor("send counts", () -> "1".equals(text(R.id.text_sms_success)) && "1".equals(text(R.id.text_email_success)));

        holdStop();
        host.waitFor("end event", () -> host.server.eventTypes(id).contains("end"));
        advance(6);
        List<String> types = host.server.eventTypes(id);
        // The first event must be start; containsAll then ignores the order and any repeats of the
        // rest.
        assertEquals("start", types.get(0));
        assertTrue(types.toString(), types.containsAll(Arrays.asList("sms", "email", "call", "alarm", "track", "end")));
        assertEquals("0400111222", host.server.messages(id, "sms").get(0).get("recipients").get(0).get("recipient_number").asText());
        assertEquals("0400333444", host.server.call(id).get("phone_number").asText());
        assertEquals("-33.86,151.2", host.server.tracks(id).get(host.server.tracks(id).size() - 1).get("location").asText());
        assertFalse(players.get(0).isPlaying());
        // Once stopped, the last byte written to the push characteristic is 0xFF.
        assertArrayEquals(new byte[]{(byte) 0xFF}, button.lastWrite(FakeButton.PUSH_KEY));
        assertNull(screen(EmergencyFragment.class));
        // After the stop the emergency screen is gone and the tab host is expected on tab 1.
        assertEquals(1, ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void buttonSetToRecordRecordsAndUploadsTheAudioInsteadOfSoundingTheAlarm() {
        // With "recording" the button starts an audio recording instead of the alarm, so no
        // MediaPlayer is created at all.
        prefs().edit().putString("de_encryption_activate_button_audio_record", "recording").commit();
        launchWithButtonOnline();
        long id = press();
        advance(2);
        answerAndHangUp();
        advance(3);
        host.waitFor("recording shown", () -> host.app.getString(R.string.str_record_status_recording).equals(text(R.id.text_record_status)));
        assertTrue(players.isEmpty());

        holdStop();
        // The emergency ends with the upload, which needs get_audio_url and audio_upload_complete
        // events besides end.
        host.waitFor("audio uploaded", () -> host.server.audioComplete(id));
        assertNotNull(host.server.audio(id));
        assertTrue(host.server.eventTypes(id).containsAll(Arrays.asList("end", "get_audio_url", "audio_upload_complete")));
        assertFalse(host.server.eventTypes(id).contains("alarm"));
    }

    @Test
    public void eventsKeptOfflineAreSentWithTheEmergencyIdWhenTheNetworkIsBack() throws Exception {
        launchWithButtonOnline();
        // The network is cut before the press, so the server hands out no emergency id and
        // press(), which waits for one, cannot be used.
        host.network(false);
        button.pressButton();
        advance(2);
        assertNotNull(screen(EmergencyFragment.class));
        List<String> stored = new ArrayList<>();
        // Each event that could not be sent is both stored as an AlertRecord and held in the
        // exchange engine's queue; the two counts must match.
        for (AlertRecord record : DatabaseHelper.getAllAAEmergencyEvent(true)) stored.add(record.eventType);
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("start", "sms", "email", "track")));
        List<EmergencyToEvent> queued = AppFramework.getExchangeEngine().getAllEmergencyEventFromQueue();
        assertEquals(stored.size(), queued.size());
        for (EmergencyToEvent event : queued) {
            // Every queued event is marked delayed, and a queued SMS is typed "record" instead of
            // "send".
            assertTrue(event.delayed);
            if (event.smsEvent != null) assertEquals("record", event.smsEvent.type);
        }
        assertTrue(host.server.emergencyIds("u1").isEmpty());

        host.network(true);
        // Once the network returns, the stored rows must be sent and the table emptied.
        host.waitFor("events sent", () -> !host.server.emergencyIds("u1").isEmpty() && DatabaseHelper.getAllAAEmergencyEvent(true).isEmpty());
        long id = host.server.emergencyIds("u1").get(0);
        List<String> types = host.server.eventTypes(id);
        assertEquals("start", types.get(0));
        // Every event after start must carry the id the server gave the start event, not the 0
        // they were stored with.
        for (JsonNode event : host.server.events(id).subList(1, types.size())) {
            assertEquals(id, event.get("emergency_id").asLong());
        }
        // The delayed SMS is logged ("record"), then sent again for real.
        List<JsonNode> sms = host.server.messages(id, "sms");
        assertEquals("record", sms.get(0).get("type").asText());
        assertEquals("send", sms.get(1).get("type").asText());
        // Of the two SMS messages only the real send is counted as a success.
        assertEquals(1, host.server.successCount(id, "sms"));
    }

    @Test
    public void pendingEventsOfAnEarlierRunAreReloadedAndSentAtStart() {
        String group = "2024-05-01T10:00:00Z";
        // The fields both pending rows share: emergency_id 0, as an event not yet sent has no
        // server id, and the group id that ties the rows together.
        String common = "\"user_id\":\"u1\",\"security_token\":\"" + token + "\",\"type\":\"real\",\"client_time\":\"" + group
                + "\",\"trigger\":\"button\",\"emergency_id\":0,\"device_mac\":\"" + MAC + "\",\"device_name\":\"Keys\",\"group_id\":\"" + group + "\"";
        // db_id inside the JSON matches the dbId stored on the row.
        pending(group, "1", "start", "{" + common + ",\"db_id\":\"1\",\"state\":\"start\",\"eventType\":\"start\"}");
        pending(group, "2", "sms", "{" + common + ",\"db_id\":\"2\",\"state\":\"update\",\"eventType\":\"sms\",\"sms\":{\"type\":\"send\","
                + "\"content\":\"Help me\",\"category\":\"notify\",\"recipients\":[{\"recipient_name\":\"Bob\",\"recipient_number\":\"0400111222\"}]}}");

        main = host.launch();
        // On launch the app starts MainActivity again with the CHECK_SENT_EVENT action, and that
        // intent is what triggers resending.
        Intent check = startedActivities().get(0);
        assertEquals("com.alrono.wiso.action.CHECK_SENT_EVENT", check.getAction());
        // MainActivity is singleTask: the app's start of it comes to the running one.
        main.newIntent(check);
        host.waitFor("events sent", () -> !host.server.emergencyIds("u1").isEmpty() && DatabaseHelper.getAllAAEmergencyEvent(true).isEmpty());
        long id = host.server.emergencyIds("u1").get(0);
        // The stored start and sms are sent, followed by a second sms.
        assertEquals(Arrays.asList("start", "sms", "sms"), host.server.eventTypes(id).subList(0, 3));
        // The resent sms carries the id the server gave the resent start.
        assertEquals(id, host.server.events(id).get(1).get("emergency_id").asLong());
        assertEquals(1, host.server.successCount(id, "sms"));
        // The unfinished emergency is taken up again.
        assertNotNull(screen(EmergencyFragment.class));
    }

    @Test
    public void historyShowsAnEndedEmergencyWithItsRecipientsPlacesMapAndAudio() {
        prefs().edit().putString("de_encryption_activate_button_audio_record", "recording").commit();
        // PhoneGeocoder is given an address for each coordinate, so the history can turn the start
        // and end points into places.
        PhoneGeocoder.place(-33.86, 151.2, "1 Harbour St, Sydney");
        PhoneGeocoder.place(-33.87, 151.21, "9 Park Rd, Sydney");
        launchWithButtonOnline();
        moveTo(-33.86, 151.2);
        long id = press();
        advance(2);
        answerAndHangUp();
        moveTo(-33.87, 151.21);
        advance(3);
        holdStop();
        host.waitFor("audio uploaded", () -> host.server.audioComplete(id));
        // Six more seconds let the history pick up the ended emergency before the list is checked.
        advance(6);

        ListView list = main.get().findViewById(android.R.id.list);
        host.waitFor("history listed", () -> list.getCount() == 1);
        assertTrue(Host.visibleTexts(list).contains("Keys"));
        // Drains earlier started activities such as the call, so the list read after the two
        // clicks holds only their intents.
        startedActivities();
        shadowOf(list).performItemClick(0);
        host.waitFor("history item", () -> screen(HistoryEventFragment.class) != null);
        View item = screen(HistoryEventFragment.class).getView();
        // The history item is ready when the map button has a listener and the recording
        // description has been hidden.
        host.waitFor("map and audio links", () -> item.findViewById(R.id.btn_open_map).hasOnClickListeners()
                && item.findViewById(R.id.text_recording_description).getVisibility() == View.GONE);
        host.waitFor("places", () -> "9 Park Rd, Sydney".equals(((TextView) item.findViewById(R.id.text_end_location)).getText().toString()));
        // Each action group lists its label, two counters, the receiver's name and its number or
        // address.
        assertEquals(Arrays.asList("SMS", "1", "0", "Bob", "0400111222"), Host.visibleTexts(item.findViewById(R.id.layout_action_sms_group)));
        assertEquals(Arrays.asList("Email", "1", "0", "Eve", "eve@sms-gateway.example"), Host.visibleTexts(item.findViewById(R.id.layout_action_email_group)));
        assertEquals(Arrays.asList("Call", "1", "0", "Carl", "0400333444"), Host.visibleTexts(item.findViewById(R.id.layout_action_call_group)));
        assertEquals("1 Harbour St, Sydney", ((TextView) item.findViewById(R.id.text_start_location)).getText().toString());

        item.findViewById(R.id.btn_open_map).performClick();
        item.findViewById(R.id.layout_play_audio).performClick();
        List<Intent> opened = startedActivities();
        // The map and the audio open as URLs on the server, ending in the emergency id.
        assertEquals(host.server.url() + "/map/" + id, opened.get(0).getDataString());
        assertEquals(host.server.url() + "/audio/" + id, opened.get(1).getDataString());
        assertEquals(Intent.ACTION_VIEW, opened.get(1).getAction());
        // An ended emergency shows no stop button in its history item.
        assertEquals(View.INVISIBLE, item.findViewById(R.id.stop_button).getVisibility());
    }

    @Test
    public void anOngoingEmergencyCanBeStoppedFromTheHistory() throws Exception {
        // Started on this account before the app was set up on this phone.
        post("/user_notify.json", "{\"user_id\":\"u1\",\"security_token\":\"" + token + "\",\"state\":\"start\",\"eventType\":\"start\","
                + "\"client_time\":\"2024-05-01T10:00:00Z\",\"group_id\":\"2024-05-01T10:00:00Z\",\"trigger\":\"button\",\"device_mac\":\"" + MAC
                + "\",\"device_name\":\"Keys\",\"sms\":{\"type\":\"send\",\"recipients\":[{\"recipient_name\":\"Bob\",\"recipient_number\":\"0400111222\"}]},"
                + "\"email\":{\"type\":\"send\",\"recipients\":[{\"recipient_name\":\"Eve\",\"recipient_email\":\"eve@sms-gateway.example\"}]}}");
        long id = host.server.emergencyIds("u1").get(0);
        launchWithButtonOnline();
        ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        host.waitFor("history listed", () -> ((ListView) main.get().findViewById(android.R.id.list)).getCount() == 1);
        shadowOf((ListView) main.get().findViewById(android.R.id.list)).performItemClick(0);
        host.waitFor("history item", () -> screen(HistoryEventFragment.class) != null);
        View stop = screen(HistoryEventFragment.class).getView().findViewById(R.id.stop_button);
        // An emergency that is still running shows the stop button.
        assertEquals(View.VISIBLE, stop.getVisibility());

        stop.performClick();
        // Stopping must end the emergency on the server and be followed by at least two
        // /check_user.json requests.
        host.waitFor("ended", () -> "end".equals(host.server.state(id)) && host.server.requests("/check_user.json").size() >= 2);
        // The stop sends an end event for each of SMS and e-mail with type "send", then the end
        // itself.
        assertEquals(Arrays.asList("start", "end sms", "end email", "end"), host.server.eventTypes(id));
        assertEquals("send", host.server.events(id).get(1).get("sms").get("type").asText());
        assertEquals("send", host.server.events(id).get(2).get("email").get("type").asText());
        assertEquals(View.GONE, stop.getVisibility());
    }

    @Test
    public void withoutCallPermissionTheCallIsReportedFailedAndTheAlarmSounds() {
        // Without CALL_PHONE nothing is dialled, so the alarm starts after three seconds instead
        // of waiting for the call.
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        launchWithButtonOnline();
        long id = press();
        advance(3);
        assertTrue(players.get(0).isPlaying());
        host.waitFor("alarm event", () -> host.server.eventTypes(id).contains("alarm"));
        assertEquals("failed", host.server.call(id).get("status").asText());
    }

    @Test
    public void anEmergencyOfARemovedDeviceIsSentButNotTakenUpAgain() {
        String group = "2024-05-01T10:00:00Z";
        // The device address here belongs to no saved device.
        pending(group, "1", "start", "{\"user_id\":\"u1\",\"security_token\":\"" + token + "\",\"type\":\"real\",\"client_time\":\"" + group
                + "\",\"trigger\":\"button\",\"emergency_id\":0,\"device_mac\":\"AA:BB:CC:DD:EE:09\",\"device_name\":\"Old\",\"group_id\":\""
                + group + "\",\"db_id\":\"1\",\"state\":\"start\",\"eventType\":\"start\"}");
        main = host.launch();
        main.newIntent(startedActivities().get(0));
        // The event is still sent and its row removed, but the emergency screen is not opened for
        // an unknown device.
        host.waitFor("event sent", () -> !host.server.emergencyIds("u1").isEmpty() && DatabaseHelper.getAllAAEmergencyEvent(true).isEmpty());
        assertNull(screen(EmergencyFragment.class));
    }

    @Test
    public void anEmergencyWhoseRecorderWasKilledCanStillBeStopped() {
        prefs().edit().putString("de_encryption_activate_button_audio_record", "recording").commit();
        launchWithButtonOnline();
        long id = press();
        advance(2);
        host.waitFor("recording shown", () -> host.app.getString(R.string.str_record_status_recording).equals(text(R.id.text_record_status)));
        // The phone kills the recorder service.
        for (ServiceConnection c : shadowOf(host.app).getBoundServiceConnections()) {
            // Finds the connections StateManager's own classes bound, by their enclosing class,
            // and tells them the recorder service went away, as the system would when it kills it.
            if (c.getClass().getEnclosingClass() == StateManager.class) c.onServiceDisconnected(new ComponentName(host.app, RecordHandler.class));
        }
        holdStop();
        host.waitFor("end event", () -> host.server.eventTypes(id).contains("end"));
    }

    @Test
    public void anAudioUploadCutOffByTheNetworkIsMadeAtTheNextEmergency() throws Exception {
        prefs().edit().putString("de_encryption_activate_button_audio_record", "recording").commit();
        launchWithButtonOnline();
        long first = press();
        advance(2);
        answerAndHangUp();
        advance(3);
        // NetworkCut stops the server at the first uploading status, so the first emergency's
        // audio upload is cut off.
        NetworkCut cut = new NetworkCut();
        EventBus.getDefault().register(cut);
        holdStop();
        host.waitFor("upload started", () -> cut.done);
        EventBus.getDefault().unregister(cut);
        advance(6);
        host.network(true);
        // The second press uses the alarm, so the only audio upload that can complete is the first
        // emergency's.
        prefs().edit().putString("de_encryption_activate_button_audio_record", "alarm").commit();
        assertTrue(button.pressButton());
        host.waitFor("first audio uploaded", () -> host.server.audioComplete(first));
    }

    @Test
    public void netLogsQueuedWhileOneIsInFlightArePostedOnceEach() throws Exception {
        // A bare NetLogSender, with an interceptor on its own client that answers instead of a
        // server.
        NetLogSender sender = new NetLogSender();
        // A copy-on-write list, because the interceptor adds from OkHttp's worker threads while
        // the test reads it.
        List<String> posted = new java.util.concurrent.CopyOnWriteArrayList<>();
        CountDownLatch answer = new CountDownLatch(1);
        sender.getHttpClient().interceptors().add(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            // Records the err_string of each posted body, in posting order.
            posted.add(new ObjectMapper().readTree(body.readUtf8()).path("err_string").asText());
            try {
                // Holds the first post open until the latch is released, so the second log is
                // queued while one is in flight.
                answer.await();
            } catch (InterruptedException e) {
                // Interceptors may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
        });
        for (String text : Arrays.asList("a", "b")) {
            NetLogToEvent log = new NetLogToEvent();
            log.err_string = text;
            sender.sendNetworkLogEvent(log);
        }
        answer.countDown();
        // Done once "b" is posted and the dispatcher has no calls running, so a duplicate post
        // would already have been recorded.
        host.waitFor("logs posted", () -> posted.contains("b") && sender.getHttpClient().getDispatcher().getRunningCallCount() == 0);
        // Each log is posted exactly once and in order.
        assertEquals(Arrays.asList("a", "b"), posted);
    }

    /** Takes the network down as soon as an audio upload starts. */
    public class NetworkCut {
        /**
         * Volatile, as onEvent sets it on the thread that posts the event while the test's wait
         * condition reads it.
         */
        volatile boolean done;

        /**
         * Reacts only to the first uploading status, so the server is stopped once.
         */
        public void onEvent(RecordingAudioEvent event) throws IOException {
            if (RecordingAudioEvent.STATE_FILE_UPLOADING.equals(event.status) && !done) {
                host.server.stop();
                done = true;
            }
        }
    }

    private void launchWithButtonOnline() {
        main = host.launch();
        // Four seconds of looper time let the app start connecting to the saved button.
        advance(4);
        // The press only reaches the app once notifications are enabled on the push
        // characteristic.
        host.waitFor("button online", () -> button.isConnected() && button.notificationsEnabled(FakeButton.PUSH_KEY));
    }

    /** The button notifies a press; returns the emergency id the server gave. */
    private long press() {
        // pressButton reports whether the press was delivered.
        assertTrue(button.pressButton());
        host.waitFor("emergency id", () -> !host.server.emergencyIds("u1").isEmpty());
        // The account's first emergency id, so this helper fits only the first emergency of a
        // test.
        return host.server.emergencyIds("u1").get(0);
    }

    /** Holds the emergency screen's stop button for two seconds (wall clock, as the screen measures it). */
    private void holdStop() {
        View stop = main.get().findViewById(R.id.stop_button);
        long t = SystemClock.uptimeMillis();
        // The down event uses uptime as both down and event time.
        stop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        long down = System.currentTimeMillis();
        // 2100 ms is the two-second hold plus 100 ms of margin, measured on the same wall clock.
        host.waitFor("stop button held", () -> System.currentTimeMillis() - down > 2100);
        // The up event keeps the down time t, so the view treats both as one gesture.
        stop.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        host.settle();
    }

    /** The callee answers the phone call and hangs up. */
    private void answerAndHangUp() {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then idle, with a settle after each, delivers both call states
        // separately, as an answered and ended call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.settle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
    }

    private void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // A 20 m accuracy and the current time make the fix look fresh and precise.
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the app's registered listeners.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.settle();
    }

    private void advance(int seconds) {
        // Moves the main looper's clock forward and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    /** The activities the app started since the last call, oldest first. */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes the newest intent first, so inserting each one at the
        // front yields oldest first; the list of started activities is left empty.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) started.add(0, i);
        return started;
    }

    private android.support.v4.app.Fragment screen(Class<?> type) {
        FragmentManager screens = main.get().getSupportFragmentManager();
        // The app tags its screens with their class's simple name; null means the screen is not
        // shown.
        return screens.findFragmentByTag(type.getSimpleName());
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // The same "wiso" preferences file that setUp and the tests write the user and settings
        // into.
        return host.app.getSharedPreferences("wiso", Context.MODE_PRIVATE);
    }

    private static void receiver(Device device, DisplayType type, String name, String detail) {
        Receiver r = new Receiver();
        r.device = device;
        // The receiver type is stored as the DisplayType ordinal.
        r.type = type.ordinal();
        r.receiverName = name;
        r.detail = detail;
        r.save();
    }

    /** An emergency event the app stored (EmergencyEvents) and had not sent when it last ran. */
    private static void pending(String group, String dbId, String type, String json) {
        AlertRecord record = new AlertRecord();
        record.groupId = group;
        record.dbId = dbId;
        record.eventType = type;
        // eventJson is the request body to send, with the group, db id and type copied into the
        // row's own columns.
        record.eventJson = json;
        record.save();
    }

    private void post(String path, String json) throws Exception {
        // Posts straight to the server, outside the app, and expects HTTP 200.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.url() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
