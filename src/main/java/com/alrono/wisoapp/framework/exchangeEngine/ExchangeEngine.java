/*
 * Sends the app's requests to its web service one at a time through an in-memory queue, and turns
 * the replies into EventBus events. Each public send method fills in the stored user id and token,
 * adds the event to the queue and calls processQueue, which takes the head event, picks its URL
 * from the event's class and starts an asynchronous OkHttp call. OkHttp then calls back into
 * onResponse or onFailure on this engine, which lead to onSuccess or onFail; those complete or
 * return the head event and start the next one. Emergency events are also written to a local table
 * before they are queued, so ones still unsent are reloaded by init. Delayed emergency updates may
 * be queued again as a fresh send once they succeed.
 */
package com.alrono.wisoapp.framework.exchangeEngine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.background.RegistrationIntentService;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.AlertRecord;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.DeviceRecord;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ExchangeEmergencyListener;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineContactFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineContactToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineDeleteToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineLinkToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineRegisterToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LoginFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LoginToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NetLogToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NotifyEmailToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.PromoteToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterGcmToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportConnectionToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxContactFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxContactToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxDeleteToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxRegisterToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapToEvent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the OkHttp Callback for every call it enqueues, so replies arrive on OkHttp's worker
 * threads; most methods that touch the queue are synchronized on this instance to keep those
 * threads and the callers from interleaving.
 */
public class ExchangeEngine extends AbstractFramework implements Callback {

    public static final int AQUERY_EXECUTE_ID_RESEND = 101;
    // Build flavor this engine was built for
    private static final String FLAVOR = "australia";
    private static long sNetEventSentTime = 0;
    private static NetLogSender sNetLogEngine;
    /**
     * Outgoing events waiting for the server; the head is taken with borrowFirst before a request,
     * then finished with completeFirst on success or put back with returnFirst on failure.
     */
    private final QueueManager<ToServerEvent> queue = new QueueManager<ToServerEvent>();
    private SharedPreferences sp;
    private AQuery aq;
    private ObjectMapper mapper;

    private OkHttpClient client;
    /**
     * Content type of every POST body built in executeOkPost.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Cached by getUserId after the first non-empty read, so later changes to the stored value are
     * not seen by this instance.
     */
    private String userId;
    private String userToken;
    /**
     * Static, so listeners are shared by every engine instance; the copy-on-write list lets
     * pushEmergencyEventResult iterate while other threads register or unregister.
     */
    private static List<ExchangeEmergencyListener> mEmergencyListeners = new CopyOnWriteArrayList<ExchangeEmergencyListener>();

    public ExchangeEngine(Context c) {
        super(c);
    }

    /**
     * Order matters here: sp must be set before getUserId or getUserToken can read it, and the
     * mapper must be configured before loadRemainedEventFromDatabase parses stored JSON with it.
     */
    @Override
    public void init() {
        // Init storage
        sp = AppFramework.getContext().getApplicationContext().getSharedPreferences(
                "wiso",
                Context.MODE_PRIVATE);
        // Init Query Manager
        aq = new AQuery(getContext());
        //jackson
        this.mapper = new ObjectMapper();
        // NON_EMPTY, set last, is the inclusion rule in effect: null fields and empty strings or
        // collections are left out of every JSON body, including the JSON stored in the local
        // table.
        this.mapper
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.mapper
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        loadRemainedEventFromDatabase();
    }

    @Override
    public void destroy() {
    }


    /**
     * Runs for any reply not counted as a failure by onResponse. Emergency results are recorded
     * and the queue head completed first; processQueue then starts the next request before this
     * reply is parsed and posted, so the next call is already on its way while subscribers handle
     * this one.
     */
    private synchronized <T extends ToServerEvent> void onSuccess(String response, T event) {
        //将队列中的事件成功修改为下一个状态
        pushEmergencyEventResult(true, response, event);
        queue.completeFirst(event);
        // Matching compares simple class names, so only an event whose runtime class is named
        // exactly EmergencyToEvent takes this branch, not a subclass.
        if (event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
            needReissueEvent((EmergencyToEvent) event);
        } else if (event.getClass().getSimpleName().equals(RegisterGcmToEvent.class.getSimpleName())) {
            // After the push registration is accepted, RegistrationIntentService is started with
            // the success action.
            if (!FLAVOR.equals("china")) {
                //Google Push 通知 成功注册
                Intent intent = new Intent(getContext(), RegistrationIntentService.class);
                intent.setAction("action_gcm_register_success");
                getContext().startService(intent);
            }
        }

        processQueue();
        try {
            // WeChat and Line contact replies get the request's device_mac copied in, so a
            // subscriber can tell which device the contact list belongs to.
            if (FLAVOR.equals("china")
                    && event.getClass().getSimpleName().equals(WxContactToEvent.class.getSimpleName())) {
                WxContactFromEvent fromEvent = (WxContactFromEvent) mapper.readValue(response, event.getFromClass());
                fromEvent.device_mac = ((WxContactToEvent) event).device_mac;
                EventBus.getDefault().post(fromEvent);
            }
            if (event.getClass().getSimpleName().equals(LineContactToEvent.class.getSimpleName())) {
                LineContactFromEvent fromEvent = (LineContactFromEvent) mapper.readValue(response, event.getFromClass());
                fromEvent.device_mac = ((LineContactToEvent) event).device_mac;
                EventBus.getDefault().post(fromEvent);
            } else if (LoginFromEvent.class.equals(event.getFromClass())) {
                LoginFromEvent fromEvent = (LoginFromEvent) mapper.readValue(response, event.getFromClass());
                fromEvent.code = ((LoginToEvent) event).code;
                fromEvent.email = ((LoginToEvent) event).email;
                fromEvent.token = ((LoginToEvent) event).token;
                fromEvent.type = ((LoginToEvent) event).type;
                EventBus.getDefault().post(fromEvent);
            } else if (event.getClass().getSimpleName().equals(DeviceStatusToEvent.class.getSimpleName())) {
                DeviceStatusFromEvent fromEvent = (DeviceStatusFromEvent) mapper.readValue(response, event.getFromClass());
                fromEvent.setDeviceType(((DeviceStatusToEvent) event).device_type, ((DeviceStatusToEvent) event).mac_address);
                EventBus.getDefault().post(fromEvent);
            } else if (!event.getClass().getSimpleName().equals(ReportConnectionToEvent.class.getSimpleName())) {
                EventBus.getDefault().post(mapper.readValue(response, event.getFromClass()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that cannot be read still reaches the waiting subscribers, as an empty reply.
            try {
                EventBus.getDefault().post(event.getFromClass().newInstance());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Queues a copy of a delayed emergency message as a new send. Setting delayed to false keeps
     * the copy from being reissued again by needReissueEvent when it succeeds. The new db_id joins
     * the millisecond and nanosecond clocks as text, e.g. 12345 and 678 give "12345678", so the
     * copy gets its own row in the local table. It is stored before addFirst puts it at the head,
     * so it is sent next and still survives a restart.
     */
    private void addReissueEvent(EmergencyToEvent reissueEvent) {
        try {
            EmergencyToEvent event = reissueEvent.clone();
            event.delayed = false;
            event.db_id = String.valueOf(System.currentTimeMillis()) + String.valueOf(System.nanoTime());
            // 用来判来发送补发的是什么信息 SMS? EMAIL? 具体是哪个EMAIL? 具体是哪个SMS?
            if (event.smsEvent != null) {
                event.smsEvent.type = "send";
            } else if (event.emailEvent != null) {
                event.emailEvent.type = "send";
            } else {
                event.lineEvent.type = "send";
            }
            getEventDescription(event, event.eventType, event.client_time, event.emergency_id);
            insertEmergencyEventToLocalDb(event);
            queue.addFirst(event);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an EMERGENCY_EVENT app event describing which sub-event or state the emergency item
     * carries; the first non-null sub-event wins, then state, then user_audio, and no match leaves
     * target unset.
     */
    private void getEventDescription(EmergencyToEvent mItem, String label) {
        AppEvent je = new AppEvent(AppEvent.EventType.EMERGENCY_EVENT);
        je.source = mItem.client_time;
        je.label = label;
        je.detail = String.valueOf(mItem.emergency_id);
        if (mItem.callEvent != null) {
            je.target = "FromCall";
        } else if (mItem.trackEvent != null) {
            je.target = "FromTrack";
        } else if (mItem.smsEvent != null) {
            je.target = "FromSms";
        } else if (mItem.emailEvent != null) {
            je.target = "FromEmail";
        } else if ("start".equals(mItem.state)) {
            je.target = "FromStart";
        } else if ("end".equals(mItem.state)) {
            je.target = "FromEnd";
        } else if ("get_url".equals(mItem.user_audio)) {
            je.target = "FromGetUrl";
        } else if ("complete".equals(mItem.user_audio)) {
            je.target = "FromComplete";
        } else if ("fail".equals(mItem.user_audio)) {
            je.target = "FromAudioFail";
        }
        EventBus.getDefault().post(je);
    }

    /**
     * Posts an EMERGENCY_EVENT app event whose target names the emergency type, e.g. "end sms"
     * gives "add end sms"; the trigger becomes the label, and an unknown type leaves target unset.
     */
    private void getEventDescription(EmergencyToEvent mItem, String emergency_type, String client_time, long emergency_id) {
        AppEvent je = new AppEvent(AppEvent.EventType.EMERGENCY_EVENT);
        je.source = client_time;
        je.label = mItem.trigger;
        je.detail = String.valueOf(emergency_id);
        if (emergency_type.equals("email")) {
            je.target = "add Email";
        } else if (emergency_type.equals("end email")) {
            je.target = "add end email";
        } else if (emergency_type.equals("sms")) {
            je.target = "add Sms";
        } else if (emergency_type.equals("end sms")) {
            je.target = "add end sms";
        } else if (emergency_type.equals("call")) {
            je.target = "add Call";
        } else if (emergency_type.equals("start")) {
            je.target = "add Start";
        } else if (emergency_type.equals("end")) {
            je.target = "add End";
        } else if (emergency_type.equals("alarm")) {
            je.target = "add Alarm";
        }
        EventBus.getDefault().post(je);
    }

    /**
     * Decides, after a successful emergency send, whether to queue a reissue. Only delayed events
     * in the "update" state qualify. For sms, email, line and weixin the reissue is skipped if the
     * queue already holds an event for the same group and type, or an "end" event for that group.
     * For the "end ..." types it happens only when sendEndMessage is set. E.g. a delayed sms
     * update of group g with an "end" for g still queued adds nothing.
     */
    private synchronized void needReissueEvent(EmergencyToEvent event) {
        if (event.delayed && event.state.equals("update")) {
            synchronized (ExchangeEngine.this) {
                if (event.eventType.equals("sms") ||
                        event.eventType.equals("email") ||
                        event.eventType.equals("line") ||
                        event.eventType.equals("weixin")) {
                    if (queue.containsEventsFor(event.group_id, event.eventType) != null) {//查找队列中是否有具体type的事件(update或是send)
                        return;
                    }
                    if (queue.containsEventsFor(event.group_id, "end") != null) {//查找队列中是否有end ID为group id的事件(发start或是end),
                        return;
                    }
                    //延时重发事件 + Event
                    addReissueEvent(event);//同组(group id)sms, email只有end或是start组中没有同属于此类型时,才添加
                } else if (event.eventType.equals("end sms") ||
                        event.eventType.equals("end email") ||
                        event.eventType.equals("end line") ||
                        event.eventType.equals("end weixin")) {
                    if (!event.sendEndMessage) {
                        return;
                    }
                    addReissueEvent(event);
                }
            }// end of synchronized
        }
    }

    /**
     * Rebuilds the queue from emergency events saved by insertEmergencyEventToLocalDb that were
     * not yet deleted on success. Records whose JSON cannot be parsed are skipped with a stack
     * trace; markForResend is then applied to the rebuilt queue.
     */
    private void loadRemainedEventFromDatabase() {
        List<AlertRecord> records = DatabaseHelper.getAllAAEmergencyEvent(true);
        if (records != null) {
            for (final AlertRecord record : records) {
                EmergencyToEvent event = null;
                try {
                    event = mapper.readValue(record.eventJson, EmergencyToEvent.class);
                    queue.add(event);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        queue.markForResend();
    }

    /**
     * Puts the failed event back at the head, drops every queued event that is not an emergency
     * event, and marks the queue for resend; only emergency events outlive a failure.
     */
    private synchronized <T extends ToServerEvent> void onFail(T event) {
        queue.returnFirst(event);
        queue.removeAllEventsExceptEmergencyEvent();
        queue.markForResend();
    }

    /**
     * Only marks the queue for resend; nothing is sent from here.
     */
    public synchronized void onDisconnect() {
        queue.markForResend();
    }


    /**
     * Returns false without sending when the queue reports it cannot be processed. Otherwise it
     * borrows the head event, chooses the endpoint by the event's simple class name, and returns
     * true once an event has been borrowed. The request itself runs asynchronously, and its result
     * comes back through onResponse or onFailure.
     */
    public synchronized boolean processQueue() {
        boolean useQueue = queue.isProccessable();
        if (!useQueue) {
            return false;
        }
        ToServerEvent borrowEvent = queue.borrowFirst();
        if (borrowEvent.getClass().getSimpleName().equals(ReportConnectionToEvent.class.getSimpleName())) {
            executeOkPost(URL_ANALYTICS_CONNECT_TIME, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(HistoryToEvent.class.getSimpleName())) {
            executeOkPost(URL_RETRIEVE_HISTORY, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
            // Emergency events split three ways: "pressure_history" goes to the pressure endpoint,
            // events without user_audio to the notify endpoint, and all others to the audio
            // endpoint.
            if ("pressure_history".equals(((EmergencyToEvent) borrowEvent).eventType)) {
                executeOkPost(URL_PRESSURE_HISTORY, borrowEvent);
            } else if (((EmergencyToEvent) borrowEvent).user_audio == null) {
                executeOkPost(URL_USER_NOTIFY, borrowEvent);
            } else {
                executeOkPost(URL_USER_AUDIO, borrowEvent);
            }
        } else if (borrowEvent.getClass().getSimpleName().equals(RetrieveIapToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_SMS_SUBSCRIBE, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(CheckSendToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_SEND_SMS_EMAIL_EVENT, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(CheckUserAudioToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_USER_AUDIO, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(HistoryMapUrlToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_MAP_URL, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(IapReceiptToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_IAP_RECEIPT, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(ReportServerToEvent.class.getSimpleName())) {
            executeOkPost(URL_REPORT_DEVICE_INFORMATION, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(WxContactToEvent.class.getSimpleName())) {
            executeOkPost(URL_WX_CONTACT, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(NotifyEmailToEvent.class.getSimpleName())) {
            executeOkPost(URL_LOW_BATTERY_NOTIFY, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(RegisterToEvent.class.getSimpleName())) {
            executeOkPost(URL_REGISTER_ACCOUNT, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(DeviceStatusToEvent.class.getSimpleName())) {
            executeOkPost(URL_UPLOAD_DEVICE_STATUS, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(LineRegisterToEvent.class.getSimpleName())) {
            executeOkPost(URL_LINE_REGISTER, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(LineContactToEvent.class.getSimpleName())) {
            executeOkPost(URL_LINE_CONTACTS, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(LineDeleteToEvent.class.getSimpleName())) {
            executeOkPost(URL_LINE_DELETE, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(LineLinkToEvent.class.getSimpleName())) {
            executeOkPost(URL_LINE_LINK, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(WxDeleteToEvent.class.getSimpleName())) {
            executeOkPost(URL_WX_DELETE, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(RegisterGcmToEvent.class.getSimpleName())) {
            executeOkPost(URL_PUSH, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(LoginToEvent.class.getSimpleName())) {
            // Both ID-check types go through executeOkCheckId, which sends the credentials as
            // headers; the send-password type is an ordinary JSON POST.
            switch (((LoginToEvent) borrowEvent).type) {
                case LoginToEvent.TYPE_CHECK_ID:
                case LoginToEvent.TYPE_CHECK_ID_WITH_PASSWORD:
                    executeOkCheckId(URL_REGISTER_CHECK_ID, (LoginToEvent) borrowEvent);
                    break;
                case LoginToEvent.TYPE_SEND_PASS:
                    executeOkPost(URL_REGISTER_SEND_PASS, borrowEvent);
                    break;
                default:
                    break;
            }
        } else if (borrowEvent.getClass().getSimpleName().equals(WxRegisterToEvent.class.getSimpleName())) {
            executeOkPost(URL_WX_REGISTRATION, borrowEvent);
        } else if (borrowEvent.getClass().getSimpleName().equals(PromoteToEvent.class.getSimpleName())) {
            executeOkPost(URL_PROMOTE_CODE, borrowEvent);
        }
        return true;
    }

    /**
     * Unlike most send methods, the login requests attach no stored user id or token; the event
     * goes out as the caller built it.
     */
    public synchronized void sendLoginRequest(LoginToEvent event) {
        queue.add(event);
        processQueue();
    }

    public synchronized void sendLoginPassRequest(LoginToEvent event) {
        queue.add(event);
        processQueue();
    }

    public synchronized void sendRetrieveHistory(HistoryToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        // Each request type stamps its own api_version: 3 for history, 2 for receipts and send
        // checks.
        event.api_version = 3;
        queue.add(event);
        processQueue();
    }

    public synchronized void sendUserIapReceipt(IapReceiptToEvent event) {
        event.api_version = 2;
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendCheckSendResult(CheckSendToEvent event) {
        event.api_version = 2;
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendReportDeviceInformation(ReportServerToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendRetrieveSmsSubscribe() {
        RetrieveIapToEvent event = new RetrieveIapToEvent();
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendRegisterRequest(RegisterToEvent event) {
        queue.add(event);
        processQueue();
    }

    public synchronized void sendCheckUserAudioRequest(CheckUserAudioToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendCheckMapUrlRequest(HistoryMapUrlToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public void sendPromotionCode(PromoteToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    /**
     * The event is saved to the local table before it is queued, so it is reloaded by init if the
     * process ends before the server accepts it; the row is deleted in pushEmergencyEventResult
     * once a reply is parsed.
     */
    public synchronized void sendEmergencyRequest(EmergencyToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        event.db_id = String.valueOf(System.currentTimeMillis()) + String.valueOf(System.nanoTime());
        insertEmergencyEventToLocalDb(event);
        queue.add(event);
        processQueue();
    }

    /**
     * Stores the event's JSON with its db_id, group and type; if serialization fails, nothing is
     * stored and the event is still queued by the caller.
     */
    private void insertEmergencyEventToLocalDb(EmergencyToEvent event) {
        JSONObject object = toJsonObject(event);
        if (object != null) {
            AlertRecord record = new AlertRecord();
            record.eventJson = object.toString();
            record.dbId = event.db_id;
            record.groupId = event.group_id;
            record.eventType = event.eventType;
            record.save();
        }
    }

    /**
     * For emergency events only: parses the reply as EmergencyFromEvent, and on success deletes
     * the pending row and writes the sent record. Listeners are then told the outcome, and a
     * "start" event also calls the state manager's isAudioFileNeededUpload. If the reply cannot be
     * parsed, the catch skips all of this, so the pending row stays and is loaded again by the
     * next init.
     */
    private <T extends ToServerEvent> void pushEmergencyEventResult(boolean isSuccess, String result, T event) {
        if (event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
            try {
                EmergencyToEvent requestEvent = (EmergencyToEvent) event;
                EmergencyFromEvent fromEvent = mapper.readValue(result, EmergencyFromEvent.class);
                if (isSuccess) {
                    DatabaseHelper.deleteAAEmergencyEvent(((EmergencyToEvent) event).db_id);
                    saveToLocalDb(fromEvent, (EmergencyToEvent) event, result);
                }
                // Notify Listener
                if (mEmergencyListeners != null) {
                    for (ExchangeEmergencyListener listener : mEmergencyListeners) {
                        listener.onEmergencyEventSentFinish(isSuccess, requestEvent, fromEvent);
                    }
                }
                if ("start".equals(requestEvent.state)) {
                    AppFramework.getStateManager().isAudioFileNeededUpload();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the sent-event record from both sides: ids and type, state, device and trigger come
     * from the request, while result and the sms and email ids come from the parsed reply. The raw
     * reply text and the request JSON are kept alongside them.
     */
    private void saveToLocalDb(EmergencyFromEvent emergencyFromEvent, EmergencyToEvent emergencyToEvent, String fromEvent) {
        JSONObject emergencyJobj = toJsonObject(emergencyToEvent);
        DeviceRecord dbRecord = new DeviceRecord();
        dbRecord.emergencyId = emergencyToEvent.emergency_id;
        dbRecord.result = emergencyFromEvent.result;
        dbRecord.message = fromEvent;
        dbRecord.smsId = emergencyFromEvent.sms_id;
        dbRecord.emailId = emergencyFromEvent.email_id;
        dbRecord.eventType = emergencyToEvent.eventType;
        dbRecord.eventState = emergencyToEvent.state;
        dbRecord.deviceMac = emergencyToEvent.device_mac;
        dbRecord.trigger = emergencyToEvent.trigger;
        dbRecord.requestJson = emergencyJobj.toString();
        dbRecord.groupId = emergencyToEvent.group_id;
        AppFramework.getDatabaseHelper().insertSentEmergencyEvent(dbRecord);
    }

    /**
     * Wraps the emergency event's id and db_id with an error text and duration into a
     * NetLogToEvent and hands it to the static log sender.
     */
    private void sendNetworkLogEvent(EmergencyToEvent event, String err_string, long duration) {
        NetLogToEvent logEvent = new NetLogToEvent();
        logEvent.user_id = getUserId();
        logEvent.security_token = getUserToken();
        logEvent.err_string = err_string;
        logEvent.duration = duration;
        logEvent.emergency_id = event.emergency_id;
        logEvent.id = event.db_id;
        sNetLogEngine.sendNetworkLogEvent(logEvent);
    }

    public synchronized void sendDeviceStatus(DeviceStatusToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendWxRegistrationEvent(WxRegisterToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendWxContactEvent(WxContactToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendWxDeleteEvent(WxDeleteToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public void sendGcmRegisterEvent(RegisterGcmToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void notifyLowBatteryViaEmail(NotifyEmailToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendLineRegisterEvent(LineRegisterToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendLineContactsEvent(LineContactToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendLineDeleteEvent(LineDeleteToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendLineLinkEvent(LineLinkToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public void sendConnectionReport(ReportConnectionToEvent toEvent) {

    }

    /**
     * Listeners go into the shared static list and are called for each emergency result until they
     * are unregistered.
     */
    public void registerEmergencyEventListener(ExchangeEmergencyListener l) {
        mEmergencyListeners.add(l);
    }

    public void unregisterEmergencyEventListener(ExchangeEmergencyListener l) {
        mEmergencyListeners.remove(l);
    }

    /**
     * Connection-level failures: the request's tag is the queued event, so it is handed to onFail
     * and put back for resend.
     */
    @Override
    public void onFailure(Request request, IOException e) {
        onFail((ToServerEvent) request.tag());
    }

    /**
     * The body is read before the status is checked. Only the reason phrases "network error" and
     * "Service Unavailable" count as failures; any other reply, whatever its status code, goes to
     * onSuccess.
     */
    @Override
    public void onResponse(Response response) throws IOException {
        String result;
        try {
            result = response.body().string();
        } catch (IOException e) {
            // A reply cut off on its way counts as a failure, so the event is sent again.
            onFail((ToServerEvent) response.request().tag());
            return;
        }
        ToServerEvent event = (ToServerEvent) response.request().tag();
        if (response.message().equals("network error")) {
            onFail((ToServerEvent) response.request().tag());
        } else if (response.message().equals("Service Unavailable")) {
            onFail((ToServerEvent) response.request().tag());
        } else {
            // For login requests the reason phrase and HTTP status code are stored on the request
            // event, because onSuccess copies them onto the LoginFromEvent it posts.
            if (LoginFromEvent.class.equals(event.getFromClass())) {
                ((LoginToEvent) event).response = response.message();
                ((LoginToEvent) event).code = response.code();
            }
            onSuccess(result, event);
        }
    }

    private String prepareExecuteQueue(String url) {
        if (client == null) {
            client = new OkHttpClient();
            client.setConnectTimeout(120, TimeUnit.SECONDS);
            client.setReadTimeout(120, TimeUnit.SECONDS);
            client.setWriteTimeout(120, TimeUnit.SECONDS);
        }
        // A configured server URL (preferences "server", key "server_url") takes the place of the flavor's host.
        String serverUrl = getContext().getApplicationContext().getSharedPreferences("server", Context.MODE_PRIVATE).getString("server_url", null);
        if (serverUrl != null) {
            return url.replace(SERVER_URL, serverUrl);
        }
        if (FLAVOR.equals("australia")) {
            url = url.replace(SERVER_URL, "https://api.region-a.example");
        } else if (FLAVOR.equals("partner")) {
            url = url.replace(SERVER_URL, "https://api.region-b.example");
        } else if (FLAVOR.equals("china")) {
            url = url.replace(SERVER_URL, "http://api.region-c.example:8080");
        }
        return url;
    }

    /**
     * A body that cannot be serialized returns quietly without starting a call. An
     * IllegalArgumentException from the request builder, such as for a malformed URL, goes through
     * onFail so the event is put back.
     */
    private synchronized <T extends ToServerEvent> void executeOkPost(String url, T event) {
        url = prepareExecuteQueue(url);
        JSONObject object = toJsonObject(event);
        if (object == null) {
            return;
        }
        try {
            RequestBody body = RequestBody.create(JSON, object.toString());
            // The event itself is the tag, which is how onResponse and onFailure recover which
            // queued event the reply belongs to.
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .tag(event)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(this);
        } catch (IllegalArgumentException exception) {
            onFail(event);
        }
    }

    /**
     * Turns the object into JSON text with Jackson, so the inclusion rules from init apply, then
     * parses that text into an org.json object. It returns null if either step fails.
     */
    private JSONObject toJsonObject(Object object) {
        JSONObject jsonObject = null;
        try {
            String text = mapper.writeValueAsString(object);
            jsonObject = new JSONObject(text);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends a GET, since no body is set, with email, token and pass as headers. The JSON
     * conversion is only a check: a null result stops the call, but the object is not sent.
     */
    private synchronized void executeOkCheckId(String url, LoginToEvent event) {
        url = prepareExecuteQueue(url);
        JSONObject object = toJsonObject(event);
        if (object == null) {
            return;
        }
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("email", event.email)
                    .addHeader("token", event.token)
                    .addHeader("pass", event.pass)
                    .tag(event)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(this);
        } catch (IllegalArgumentException exception) {
            onFail(event);
        }
    }

    /**
     * An empty or missing value is not cached, so each call reads the preference again until a
     * non-empty id is found.
     */
    private String getUserId() {
        if (userId != null && userId.length() > 0) {
            return userId;
        }
        userId = PreferenceCrypto.getEncryptedString(sp, "user_id", "encryption_user_id");
        return userId;
    }

    /**
     * Same caching rule as getUserId: only a non-empty token is kept.
     */
    private String getUserToken() {
        if (userToken != null && userToken.length() > 0) {
            return userToken;
        }
        userToken = PreferenceCrypto.getEncryptedString(sp, "security_token", "encryption_security_token");
        return userToken;
    }

    /**
     * Placeholder host that prepareExecuteQueue replaces; every endpoint below starts with it, so
     * the replace swaps the host of any of them.
     */
    private static final String SERVER_URL = "https://api.primary.example";
    private static final String URL_USER_AUDIO = SERVER_URL + "/user_audio.json";
    private static final String URL_RETRIEVE_HISTORY = SERVER_URL + "/check_user.json";
    private static final String URL_CHECK_IAP_RECEIPT = SERVER_URL + "/user_receipts.json";
    private static final String URL_CHECK_SEND_SMS_EMAIL_EVENT = SERVER_URL + "/check_send_status.json";
    private static final String URL_CHECK_SMS_SUBSCRIBE = SERVER_URL + "/user_subsribe.json";
    private static final String URL_REPORT_DEVICE_INFORMATION = SERVER_URL + "/user_status.json";
    private static final String URL_CHECK_MAP_URL = SERVER_URL + "/check_map.json";
    private static final String URL_CHECK_USER_AUDIO = SERVER_URL + "/check_user_audio.json";
    private static final String URL_USER_NOTIFY = SERVER_URL + "/user_notify.json";
    private static final String URL_WX_CONTACT = SERVER_URL + "/wechat/friends";
    private static final String URL_WX_DELETE = SERVER_URL + "/wechat/deleteFriend";
    private static final String URL_LINE_CONTACTS = SERVER_URL + "/v2/line_contacts";
    private static final String URL_LINE_DELETE = SERVER_URL + "/v2/line_delete";
    private static final String URL_LINE_LINK = SERVER_URL + "/v2/line_link";
    private static final String URL_LINE_REGISTER = SERVER_URL + "/v2/line_register";
    private static final String URL_WX_REGISTRATION = SERVER_URL + "/wechat/register";
    private static final String URL_LOW_BATTERY_NOTIFY = SERVER_URL + "/lowbattery_notify.json";
    private static final String URL_REGISTER_ACCOUNT = SERVER_URL + "/users.json";
    private static final String URL_UPLOAD_DEVICE_STATUS = SERVER_URL + "/device_status.json";
    private static final String URL_ANALYTICS_CONNECT_TIME = SERVER_URL + "/extra/analytics";
    private static final String URL_PRESSURE_HISTORY = SERVER_URL + "/extra/pressure";
    private static final String URL_PUSH = SERVER_URL + "/push";
    private static final String URL_REGISTER_SEND_PASS = SERVER_URL + "/login/email/send_pass";
    private static final String URL_REGISTER_CHECK_ID = SERVER_URL + "/login/email/check";
    private static final String URL_PROMOTE_CODE = SERVER_URL + "/pcode/order/register";

    /**
     * Passes the emergency id to the queued events of the given group, under the engine's lock.
     */
    public synchronized void updateQueueEmergencyId(long emergencyId, String groupId) {
        queue.updateEmergencyId(emergencyId, groupId);
    }

    /**
     * Returns a new list holding only queued events whose simple class name is EmergencyToEvent;
     * if the queue gives back null, the list is empty.
     */
    public List<EmergencyToEvent> getAllEmergencyEventFromQueue() {
        List<ToServerEvent> toServerEventList = queue.getAllEvent();
        List<EmergencyToEvent> emergencyToEvents = new ArrayList<>();
        if (null != toServerEventList) {
            for (ToServerEvent toServerEvent : toServerEventList) {
                if (toServerEvent.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
                    emergencyToEvents.add((EmergencyToEvent) toServerEvent);
                }
            }
        }
        return emergencyToEvents;
    }

    /**
     * Looks the group up in the queue with an empty type string and returns what the queue finds.
     */
    public EmergencyToEvent getEmergencyEventFromQueue(String groupId) {
        return queue.getEventForGroupId(groupId, "");
    }
}
