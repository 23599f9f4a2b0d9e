/*
 * Runs one emergency session for a paired device. On creation it loads settings from preferences,
 * shows the emergency screen, reports the start, places a call or sounds an alarm, may start audio
 * recording and then hands location tracking to the subclass. Every report goes through
 * sendEmergencyToEvent, which builds an EmergencyToEvent from the trigger, the audio and alarm
 * flags and a payload chosen by ContentType, and passes it to the agent's manager. Phone,
 * EventBus, handler and exchange callbacks share fields for call progress, alarm playback,
 * recording status and the emergency id. stateOnCreate must run before the other methods, and
 * stopBodyState ends the session and unregisters the listeners.
 */
package com.alrono.wisoapp.framework.state;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.alrono.wisoapp.Util.AlarmHelper;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.KeyValuePair;
import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.RecordStatusEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ExchangeEmergencyListener;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.alrono.wisoapp.view.Other.EmergencyFragment;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements RecordCallback to learn when audio recording starts or stops, and
 * ExchangeEmergencyListener to pick up the emergency id the server returns for the start event.
 */
public abstract class AbstractEmergencyState implements RecordHandler.RecordCallback,ExchangeEmergencyListener{

    /**
     * Values written to callEvent.status through sendUpdateCallEvent; this class itself sends the
     * failed and success values.
     */
    public static final String CALL_STATE_CALLING = "calling";
    public static final String CALL_STATE_CANNOT_MAKE_CALL = "failed";
    public static final String CALL_STATE_CALLED = "called";
    public static final String CALL_STATE_CALL_SUCCESS = "success";

    /**
     * Chooses which payload sendEmergencyToEvent attaches and which label getEventDescription
     * posts; TRACK skips the description, and NONE is turned into start or end according to the
     * message state.
     */
    public enum ContentType {
        CONTENT_TYPE_SMS,
        CONTENT_TYPE_END_SMS,
        CONTENT_TYPE_EMAIL,
        CONTENT_TYPE_END_EMAIL,
        CONTENT_TYPE_LINE,
        CONTENT_TYPE_END_LINE,
        CONTENT_TYPE_WX,
        CONTENT_TYPE_END_WX,
        CONTENT_TYPE_TRACK,
        CONTENT_TYPE_ALARM,
        CONTENT_TYPE_CALL,
        CONTENT_TYPE_NONE
    }

    /**
     * 600000 ms, or 10 minutes, is the interval handed to AlarmHelper for refreshing the emergency
     * history display.
     */
    private static final long UPDATE_EVENT_HISTORY_TIME = 600000;

    private static final long MIN_TIME_UPDATE_LOCATION = 1000;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    /**
     * 180000 ms, or 3 minutes, serves both as the minimum time between provider location updates
     * and as the location alarm interval.
     */
    private static final long UPDATE_LOCATION = 180000;
    /**
     * Minutes that getNextUpdateLocationTime adds to the current time, picked by
     * getSendTrackTimeInterval from the battery level.
     */
    private static final int TRACK_TIME_LOW = 9;
    private static final int TRACK_TIME_MEDIUM = 6;
    private static final int TRACK_TIME_NORMAL = 3;
    /**
     * 60000 ms: a new round of notify messages goes out only after more than one minute has passed
     * since the last round.
     */
    private static final long RESET_CAN_CALL_OUT_TIME = 60000;

    /**
     * Maximum length passed to AppUtils.formatUserName when the sender name becomes the content of
     * an end message.
     */
    private static final int USER_NAME_LENGTH_LIMIT = 40;

    private String mStartTime;

    private Handler mLocationHandler;
    protected Location mLastLocation;

    private SharedPreferences sharedPreferences;

    private LocationManager mLocationManager;
    private Criteria mCriteria;

    private boolean isEnded;

    private MediaPlayer mPlayer;
    private AudioManager audioManager;

    private int mVolume_level;

    private TelephonyManager mTM;
    private PhoneStateListener phoneListener;

    protected long emergencyId;
    protected String tmpGroupId;

    /**
     * Filled by getDefaultSetting; the alarm, recording and call checks compare these against the
     * strings "alarm" and "recording".
     */
    private String mWhistleAudioRecord;
    private String mButtonAudioRecord;
    private String mGsensorAudioRecord;
    private String mCountryCodes;
    private String mUserName;
    private String mLineAvailable;
    private boolean isNeedEndMessage;

    /**
     * Trigger that raised the emergency; the checks compare it with "whistle", "button" and
     * "gsensor", and it goes into every outgoing message.
     */
    public String mTrigger;

    /**
     * Starts at 0, so the first isOverCallLimitTime check passes; resetCallOutTime moves it
     * forward after each notify round.
     */
    private long mLastSendEmailSmsTime;
    /**
     * Becomes true when the line goes off hook after this class placed a call, and false when
     * service is lost; it decides between success and failed when a call ends while offline.
     */
    private boolean phoneCallAvailable = false;
    /**
     * Copied into sendEndMessage on every outgoing message; onEvent(EmergencyFromEvent) sets it
     * once the server confirms this emergency.
     */
    private boolean mSentMessagesSuccessfully;

    /**
     * Running number used as the label of each posted location AppEvent; it grows by one per track
     * message.
     */
    private int mTrackCounter;

    protected Agent mAgent;

    /**
     * Set by the player's prepared listener; when a player already exists and this is still false,
     * soundAlarm calls prepare before starting it.
     */
    private boolean isPrepared;

    /**
     * Set once a call intent has been launched, or when service is lost; the phone listener
     * reports call results only after this is true.
     */
    private boolean isCalled = false;

    /**
     * Last fsm_state the device sent, copied into the next press history message.
     */
    private int mFsmState;


    /**
     * Set to the creation time in stateOnCreate; getNextUpdateLocationTime gives a later value for
     * subclasses to use.
     */
    protected Date mNextUpdateLocationTime;


    /**
     * Starts at 4, and only onRecordStart and onRecordStop change it, to 0, 1 or 2; since
     * checkNeedToRecordAudio requires 4, recording is only started until the first recording
     * callback arrives.
     */
    private int mRecordStatus = 4;

    /**
     * Only the five-argument stateOnCreate sets this, and only the no-argument overload passes
     * true, so a resumed session never starts a recording here.
     */
    private boolean couldRecording;

    /**
     * Each new fix replaces mLastLocation and is sent straight away as a track update, apart from
     * any alarm-driven updates.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Stores only the agent and trigger; the preference-backed settings stay null until
     * stateOnCreate runs, so that call must come before any alarm, call or message method.
     */
    public AbstractEmergencyState(Agent agent, String trigger) {
        mAgent = agent;
        mTrigger = trigger;
    }

    /**
     * For a "start" state it reports the start and sends the notify round, then decides between
     * calling and alarming. This is also where mTM is first set, which prepareCall and the phone
     * listener rely on. Example: SIM ready and number present leads to a call; number present but
     * no ready SIM gives a failed call report and the alarm check; no number gives only the alarm
     * check.
     */
    public void onCreateEmergencyActions(String state, String emergencyGroupId) {
          if(state.equals("start")) {
            sendEmergencyToEvent(emergencyId, state, emergencyGroupId, ContentType.CONTENT_TYPE_NONE);
            sendSmsEmailEvent();
        }
        mTM = (TelephonyManager) AppFramework.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(mTM.getSimState() == TelephonyManager.SIM_STATE_READY
                && mAgent.getCallEvent().phone_number != null
                && mAgent.getCallEvent().phone_number.length() != 0) {
            makePhoneCall(formatPhoneNumber(mAgent.getCallEvent().phone_number));
        } else if(mAgent.getCallEvent().phone_number != null
                && mAgent.getCallEvent().phone_number.length() != 0
                && mTM.getSimState() != TelephonyManager.SIM_STATE_READY) {
            sendUpdateCallEvent(CALL_STATE_CANNOT_MAKE_CALL);
            checkNeedToSoundAlarm();
        } else {
            checkNeedToSoundAlarm();
        }
        // Recording is checked in every branch, after the call or alarm decision.
        checkNeedToRecordAudio();
    }

    /**
     * Handles a fresh trigger in an already running session: the new trigger changes the alarm,
     * recording and reported-trigger decisions, the emergency screen is shown again, and contacts
     * are notified only if the one-minute limit has passed.
     */
    public void callEmergencyFromAgent(String trigger) {
        mTrigger = trigger;
        checkNeedToSoundAlarm();
        checkNeedToRecordAudio();
        EmergencyFragment fragment = new EmergencyFragment();
        fragment.setEmergencyGroupId(tmpGroupId);
        fragment.setStartTime(mStartTime);
        fragment.setDeviceMacAddress(mAgent.deviceMac);
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, fragment, EmergencyFragment.class.getSimpleName()));
        sendSmsEmailEvent();
    }

    /**
     * Because && binds tighter than ||, the alarm plays when the session has not ended and any one
     * of these holds: a whistle trigger with whistle setting "alarm"; a button trigger on a device
     * whose type is not "PanicSaf" with button setting "alarm"; or a gsensor trigger, whatever the
     * settings.
     */
    private void checkNeedToSoundAlarm() {
        if(!isEnded && (mTrigger.equals("whistle")
                && mWhistleAudioRecord.equals("alarm")
                || !"PanicSaf".equals(mAgent.deviceType)
                && mTrigger.equals("button")
                && mButtonAudioRecord.equals("alarm")
                || mTrigger.equals("gsensor")))
        {
            soundAlarm();
        }
    }

    /**
     * The branches are tried in order: a "PanicSaf" device whose gsensor setting is "recording"
     * records for any trigger, a gsensor trigger always records, and button or whistle triggers
     * need their own setting to be "recording".
     */
    private void checkNeedToRecordAudio() {
        if( mRecordStatus == 4 && couldRecording ) {
            if( "PanicSaf".equals(mAgent.deviceType) && mGsensorAudioRecord.equals("recording") ) {
                prepareRecordingAudio();
            } else if( mTrigger.equals("gsensor") ) {
                prepareRecordingAudio();
            } else if( mTrigger.equals("button") && mButtonAudioRecord.equals("recording") ) {
                prepareRecordingAudio();
            } else if( mTrigger.equals("whistle") && mWhistleAudioRecord.equals("recording") ) {
                prepareRecordingAudio();
            }
        }
    }

    /**
     * On Android M and later it posts a KeyValuePair with a null value to ask for the audio
     * permission state; the reply, the same key with "true" or "false", is handled in
     * onEvent(KeyValuePair). Earlier versions grant permissions at install, so recording starts
     * directly.
     */
    private void prepareRecordingAudio() {
        if( mAgent.manager.isRecordEnable() ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                EventBus.getDefault().post(new KeyValuePair(Manifest.permission.RECORD_AUDIO, null));
            } else {
                mAgent.manager.startRecord(tmpGroupId, this);
            }
        }
    }

    /**
     * Normalises a number to international form using the stored country code. Example with code
     * "61": "(04) 1234-5678" loses brackets, spaces and dashes to give "0412345678", the leading
     * zero is dropped, and the result is "+61412345678". A number already starting with "+" is
     * only stripped; an empty country code or empty number returns the input unchanged.
     */
    private String formatPhoneNumber(String phoneNumber) {
        String callNumber = phoneNumber;
        if(mCountryCodes.length() > 0
                && phoneNumber!= null
                && phoneNumber.length() > 0) {
            callNumber = phoneNumber.replaceAll("[() -]", "");
            if(!callNumber.startsWith("+")) {
                if(callNumber.startsWith("0") ) {
                    callNumber = callNumber.substring(1);
                    callNumber = "+" + mCountryCodes + callNumber;
                } else {
                    callNumber = "+"+mCountryCodes + callNumber;
                }
            }
        }
        return callNumber;
    }

    /**
     * Calendar is lenient, so minutes past 59 roll into the next hour: at 10:58 with a 3-minute
     * interval the result is 11:01.
     */
    protected Date getNextUpdateLocationTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)+getSendTrackTimeInterval());
        return calendar.getTime();
    }

    /**
     * Battery above 40 gives 3 minutes, 21 to 40 gives 6, and 20 or less gives 9; for example 35
     * gives 6.
     */
    private int getSendTrackTimeInterval() {
        if(StateManager.sBatteryLevel > 40) {
            return TRACK_TIME_NORMAL;
        } else if(StateManager.sBatteryLevel <= 40 && StateManager.sBatteryLevel > 20) {
            return  TRACK_TIME_MEDIUM;
        } else {
            return TRACK_TIME_LOW;
        }
    }

    /**
     * On Android M and later CALL_PHONE must be granted at run time. Without it the failure is
     * reported and the alarm checked at once, so the user is not left without either, and a
     * permission request is posted; when request code 105 is granted the method runs again with
     * the current number, checking the permission once more.
     */
    private void makePhoneCall(String formattedNumber) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(mAgent.manager.getContext().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    prepareCall(formattedNumber);
                } else {
                    // As with no SIM, the failed call is reported and the alarm checked.
                    sendUpdateCallEvent(CALL_STATE_CANNOT_MAKE_CALL);
                    checkNeedToSoundAlarm();
                    CommandEvent<String> commandEvent = new CommandEvent<String>(CommandEvent.EventType.REQUEST_CALL_PERMISSION);
                    commandEvent.permissionListener = new PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                            if(grantResults.length > 0 &&
                                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                if(requestCode == 105
                                        && mAgent.getCallEvent().phone_number != null
                                        && mAgent.getCallEvent().phone_number.length() != 0) {
                                    makePhoneCall(formatPhoneNumber(mAgent.getCallEvent().phone_number));
                                }
                            }
                        }
                    };
                    EventBus.getDefault().post(commandEvent);
                }
            } else {
                prepareCall(formattedNumber);
            }
    }

    /**
     * A call already ringing or off hook is ended through killCall first; its result is not
     * checked, and startCall waits one second before dialing either way.
     */
    private void prepareCall(String formattedNumber) {
        if(mTM.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            killCall(AppFramework.getContext());
            startCall(formattedNumber);
        } else {
            startCall(formattedNumber);
        }
    }

    private void sendUpdateCallEvent(String callStatus) {
        sendEmergencyToEvent(emergencyId, "update", tmpGroupId,
                ContentType.CONTENT_TYPE_CALL,callStatus);
    }

    /**
     * Created once and reused, so the listen calls in startCall and startCallWithoutDefaultApp
     * register the same instance and stopBodyState can unregister it with LISTEN_NONE.
     */
    private PhoneStateListener getPhoneListener() {
        if(phoneListener == null) {
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // The manager's calling flag makes only the first off-hook callback count;
                    // success is reported only for a call this class placed.
                    if(TelephonyManager.CALL_STATE_OFFHOOK == state ) {
                        if(!mAgent.manager.isCalling()) {
                            mAgent.manager.setIsCalling(true);
                            if(isCalled) {
                                phoneCallAvailable = true;
                                sendUpdateCallEvent(CALL_STATE_CALL_SUCCESS);
                            }
                        }
                    }
                    // When the call ends the flag is cleared. A result is sent here only while
                    // offline, success if the line ever went off hook and failed otherwise. The
                    // alarm rule matches checkNeedToSoundAlarm, and isEnded is checked inside the
                    // delayed task so an alarm is not started after the session ended.
                    if(state == TelephonyManager.CALL_STATE_IDLE) {
                        if(mAgent.manager.isCalling()) {
                            mAgent.manager.setIsCalling(false);
                            if(mAgent.getCallEvent().phone_number != null
                                    && mAgent.getCallEvent().phone_number.length() > 0
                                    && isCalled && !AppFramework.getNetworkManager().isConnected() ) {
                                sendUpdateCallEvent(phoneCallAvailable?CALL_STATE_CALL_SUCCESS:CALL_STATE_CANNOT_MAKE_CALL);
                            }
                            if( mTrigger.equals("whistle")
                                    && mWhistleAudioRecord.equals("alarm") ||
                                    !"PanicSaf".equals(mAgent.deviceType) &&
                                            mTrigger.equals("button") && mButtonAudioRecord.equals("alarm")
                                    || mTrigger.equals("gsensor")) {
                                // Handler() uses the looper of the thread delivering this
                                // callback; the alarm starts 2 seconds after the call goes idle.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if( !isEnded ) {
                                            soundAlarm();
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    }

                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    super.onServiceStateChanged(serviceState);
                    switch (serviceState.getState()){
                        case ServiceState.STATE_EMERGENCY_ONLY:
                        case ServiceState.STATE_OUT_OF_SERVICE:
                        case ServiceState.STATE_POWER_OFF:
                            phoneCallAvailable = false;
                            isCalled = true;
                            break;
                    }

                }
            };
        }
        return phoneListener;
    }

    /**
     * True when more than 60000 ms passed since the last notify round: with the last round at 0 s,
     * a check at 45 s gives false and one at 61 s gives true.
     */
    private boolean isOverCallLimitTime() {
       return System.currentTimeMillis() - mLastSendEmailSmsTime >
                RESET_CAN_CALL_OUT_TIME ? true : false;
    }

    public void resetCallOutTime() {
        mLastSendEmailSmsTime = System.currentTimeMillis();
    }

    /**
     * Notify round guarded by the one-minute limit; sendMessageEvent resets the timer.
     */
    public void sendSmsEmailEvent() {
        if (isOverCallLimitTime()) {
            sendMessageEvent(EmergencyToEvent.CATEGORY_NOTIFY);
        }
    }

    /**
     * Plays only while the phone is idle so the alarm does not sound over a call. Volume is raised
     * first even if the alarm is already on. Returns true only when playback was started by this
     * call; it returns false during a call, when the alarm is already active, or when prepare
     * throws.
     */
    public boolean soundAlarm() {
        if (mTM == null) {
            mTM = (TelephonyManager) AppFramework.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (mTM.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            turnVolumeToMax();
            if (!mAgent.manager.isAlarmActived()) {
                try {
                    if (mPlayer == null) {
                        mPlayer = MediaPlayer.create(AppFramework.getStateManager()
                                .getContext(), R.raw.emergency_sound);
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                isPrepared = true;
                            }
                        });
                    } else if (!isPrepared) {
                        mPlayer.prepare();
                    }
                    // Looping keeps the sound going until stopSound.
                    mPlayer.setLooping(true);
                    mPlayer.start();
                    // The manager's flag blocks a second start and is reported as the alarm field
                    // of every later message.
                    mAgent.manager.setIsAlarmActivated(true);
                    sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_ALARM);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Restores the volume saved by turnVolumeToMax, then stops and releases the player if it is
     * playing; exceptions are swallowed so the ending steps in stopBodyState still run.
     */
    private void stopSound() {
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume_level, 0);
        }
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True when at least one activity can handle the intent.
     */
    private boolean checkIntentHandler(Intent intent) {
        boolean isIntentSafe = false;
        PackageManager manager = mAgent.manager.getContext().getPackageManager();
        List<ResolveInfo> resolveInfo= manager.queryIntentActivities(intent,0);
        isIntentSafe = resolveInfo.size() > 0;
        return isIntentSafe;
    }

    /**
     * Runs one second later on the main looper. The phone listener is registered before launching
     * so the off-hook change is caught. If nothing handles ACTION_CALL, ACTION_DIAL is used
     * instead. The package is pinned by API level; if it is missing, ActivityNotFoundException
     * hands over to startCallWithoutDefaultApp. isCalled is set even when startActivity threw a
     * SecurityException.
     */
    public void startCall(final String phoneNumber) {
        //millisecons wait for phone call
        int milliseconds = 1000;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTM.listen(getPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(!checkIntentHandler(intent)) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+phoneNumber));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Telephony moved to the telecom package from Lollipop on; earlier versions use
                // the phone package.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    intent.setPackage("com.android.server.telecom");
                } else {
                    intent.setPackage("com.android.phone");
                }

                try {
                    AppFramework.getContext().getApplicationContext().startActivity(intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    startCallWithoutDefaultApp(phoneNumber);
                    e.printStackTrace();
                }
                isCalled = true;
            }
        },milliseconds);

    }

    /**
     * Same launch as startCall but after 100 ms and with no package pinned, so any dialer can take
     * it; registering the listener again is harmless because getPhoneListener returns the same
     * object.
     */
    public void startCallWithoutDefaultApp(final String phoneNumber) {
        int milliSecondes = 100;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTM.listen(getPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(checkIntentHandler(intent)) {
                   //currentapp has call permission
                } else {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"+phoneNumber));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    AppFramework.getContext().getApplicationContext().startActivity(intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                isCalled = true;
            }
        }, milliSecondes);

    }

    /**
     * The original level is read only when the AudioManager is first fetched, so a second alarm
     * does not overwrite the saved level with the maximum.
     */
    private void turnVolumeToMax() {
        if( audioManager == null) {
            audioManager = (AudioManager) AppFramework.getStateManager().getContext().getSystemService(Context.AUDIO_SERVICE);
            // The level before the first raise is saved so stopSound can restore it.
            mVolume_level=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        int maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    /**
     * Without preferences mCountryCodes keeps its old value; stateOnCreate sets the preferences
     * before calling this.
     */
    private void loadCountryCodes() {
        if(sharedPreferences == null) {
            return;
        }
        mCountryCodes = PreferenceCrypto.getEncryptedString(sharedPreferences, "country_code",
                "encryption_country_code");
    }

    // ends the ongoing call through the hidden ITelephony interface
    public boolean killCall(Context context) {
        // Returns false when any reflective step throws, for example when the method is missing;
        // on success the current call is ended.
        boolean hasTelephonyService = true;
        try {
            Method getITelephony = Class.forName(mTM.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephonyObject = getITelephony.invoke(mTM);
            Class.forName(telephonyObject.getClass().getName()).getDeclaredMethod("endCall").invoke(telephonyObject);
        } catch (Exception e) {
            hasTelephonyService = false;

        }
        return hasTelephonyService;

    }





    /**
     * Synchronized because location, phone, handler and EventBus callbacks can all send, and track
     * messages advance the shared counter.
     */
    private synchronized void sendEmergencyToEvent(long id, String emergencyState, String groupId,
                                          ContentType contentType, String callStatus) {
        String isoTime = AppFramework.getISOtime();
        EmergencyToEvent msg = new EmergencyToEvent(isoTime, false, emergencyState, id, mTrigger,
                mAgent.deviceMac, mAgent.deviceName,mAgent.isBlock);

        msg.group_id = groupId;
        msg.sendEndMessage = mSentMessagesSuccessfully;
        msg.sender_name = mUserName;
        msg.device_type = AppFramework.getBleDeviceManager().getDevice(mAgent.deviceMac).deviceType;
        msg.isBlockDevice = mAgent.isBlock;

        // Audio is flagged from the settings alone: a whistle trigger with whistle recording, any
        // trigger on a "PanicSaf" device with gsensor recording, or a button trigger on another
        // device with button recording. Unlike checkNeedToRecordAudio, a gsensor trigger by itself
        // does not set it.
        if (mTrigger.equals("whistle") && mWhistleAudioRecord.equals("recording")
                || mAgent.deviceType.equals("PanicSaf") && mGsensorAudioRecord.equals("recording")
                || !mAgent.deviceType.equals("PanicSaf") && mTrigger.equals("button") && mButtonAudioRecord.equals("recording")) {
            msg.audio = true;
        } else if (!msg.audio) {
            msg.audio = false;
        }
        msg.alarm = mAgent.manager.isAlarmActived();

        // Track messages are frequent and post their own location event below, so they get no
        // description.
        if(!contentType.equals(ContentType.CONTENT_TYPE_TRACK)) {
            getEventDescription(msg, contentType, isoTime);
        }
        // End cases overwrite content with the shortened user name and category with CATEGORY_END
        // on the event returned by the agent's getClone methods. The SMS cases also rewrite each
        // recipient number through setSmsEvent.
        switch (contentType) {
            case CONTENT_TYPE_SMS:
                msg.eventType = "sms";
                msg.smsEvent = mAgent.getCloneSmsEvent();
                setSmsEvent(msg.smsEvent);
                break;
            case CONTENT_TYPE_END_SMS:
                msg.eventType = "end sms";
                msg.smsEvent = mAgent.getCloneSmsEvent();
                msg.smsEvent.content = AppUtils.formatUserName(mUserName, USER_NAME_LENGTH_LIMIT);
                msg.smsEvent.category = EmergencyToEvent.CATEGORY_END;
                setSmsEvent(msg.smsEvent);
                break;
            case CONTENT_TYPE_ALARM:
                msg.eventType = "alarm";
                break;
            case CONTENT_TYPE_WX:
                msg.wxEvent = mAgent.getCloneWxEvent();
                msg.eventType = "weixin";
                if("china".equals("australia")) {
                    msg.device_id = mAgent.deviceId;
                }
                break;
            case CONTENT_TYPE_END_WX:
                msg.wxEvent = mAgent.getCloneWxEvent();
                msg.eventType = "end weixin";
                msg.wxEvent.category = EmergencyToEvent.CATEGORY_END;
                msg.wxEvent.content = "";
                msg.device_id = mAgent.deviceId;
                break;
            case CONTENT_TYPE_LINE:
                msg.lineEvent = mAgent.getCloneLineEvent();
                msg.eventType = "line";
                break;
            case CONTENT_TYPE_END_LINE:
                msg.lineEvent = mAgent.getCloneLineEvent();
                msg.eventType = "end line";
                msg.lineEvent.category = EmergencyToEvent.CATEGORY_END;
                msg.lineEvent.content = AppUtils.formatUserName(mUserName, USER_NAME_LENGTH_LIMIT);
                break;
            case CONTENT_TYPE_EMAIL:
                msg.emailEvent = mAgent.getCloneEmailEvent();
                msg.eventType = "email";
                break;
            case CONTENT_TYPE_END_EMAIL:
                msg.eventType = "end email";
                msg.emailEvent = mAgent.getCloneEmailEvent();
                msg.emailEvent.content = AppUtils.formatUserName(mUserName, USER_NAME_LENGTH_LIMIT);
                msg.emailEvent.category = EmergencyToEvent.CATEGORY_END;
                break;
            case CONTENT_TYPE_CALL:
                msg.eventType = "call";
                msg.callEvent = mAgent.getCloneCallEvent();
                msg.callEvent.status = callStatus;
                break;
            case CONTENT_TYPE_NONE:
                if (msg.state.equals("start")) {
                    msg.eventType = "start";
                } else if (msg.state.equals("end")) {
                    msg.eventType = "end";
                }
                break;
            // The payload comes from the subclass's getTrackEvent. A LOCATION_EVENT is also posted
            // with the fix time, or the short current date when there is no fix, the track
            // location, the running counter as label and the emergency id.
            case CONTENT_TYPE_TRACK:
                msg.trackEvent = getTrackEvent(isoTime);
                msg.eventType = "track";
                AppEvent appEvent = new AppEvent(AppEvent.EventType.LOCATION_EVENT);
                appEvent.source = mLastLocation != null ? new Date(mLastLocation.getTime()).toString()
                        :DateUtils.getDateShort();
                appEvent.target = msg.trackEvent.location;
                appEvent.label = String.valueOf(mTrackCounter++);
                appEvent.detail = String.valueOf(id);
                EventBus.getDefault().post(appEvent);

                break;
        }

        // Sending happens before analytics, so analytics reflects attempts and not server results.
        mAgent.manager.sendEmergencyEvent(msg);
        sendToGoogleAnalytics(emergencyState, contentType);
    }

    // posts a readable description of the emergency action
    private void getEventDescription(EmergencyToEvent msg, ContentType contentType, String isoTime) {
        AppEvent appEvent = new AppEvent(AppEvent.EventType.EMERGENCY_EVENT);
        appEvent.source = isoTime;
        appEvent.label = msg.trigger;
        appEvent.detail = String.valueOf(emergencyId);
        switch (contentType) {
            case CONTENT_TYPE_SMS:
                appEvent.target = "Sms";
                break;
            case CONTENT_TYPE_END_SMS:
                appEvent.target = "End sms";
                break;
            case CONTENT_TYPE_ALARM:
                appEvent.target = "Alarm";
                break;
            case CONTENT_TYPE_CALL:
                appEvent.target = "Call";
                break;
            case CONTENT_TYPE_EMAIL:
                appEvent.target = "Email";
                break;
            case CONTENT_TYPE_END_EMAIL:
                appEvent.target = "End email";
                break;
            case CONTENT_TYPE_END_LINE:
                appEvent.target = "End Line";
                break;
            case CONTENT_TYPE_LINE:
                appEvent.target = "Line";
                break;
            default:
                if (msg.state.equals("start")) {
                    appEvent.target = "Start";
                } else if (msg.state.equals("end")) {
                    appEvent.target = "End";
                }
                break;
        }
        EventBus.getDefault().post(appEvent);
    }

    /**
     * Subclasses build the track payload for the given time; its location is reused in the posted
     * location event.
     */
    protected abstract TrackEvent getTrackEvent(String  time);

    /**
     * Posts an analytics event only while connected. Email, SMS, call and track updates each get a
     * label; alarms post nothing; other types post only for start ("update" with empty label) or
     * end states.
     */
    private void sendToGoogleAnalytics(String emergencyState, ContentType contentType) {
        if(AppFramework.getNetworkManager().isConnected()) {
            switch (contentType) {
                case CONTENT_TYPE_EMAIL:
                    EventBus.getDefault().post(
                            new AppEvent(AppEvent.EventType.GA_EMERGENCY_EVENT,
                                    "update",
                                    "email",
                                    mTrigger));
                    break;
                case CONTENT_TYPE_SMS:
                    EventBus.getDefault().post(
                            new AppEvent(AppEvent.EventType.GA_EMERGENCY_EVENT,
                                    "update",
                                    "sms",
                                    mTrigger));
                    break;
                case CONTENT_TYPE_ALARM:
                    break;
                case CONTENT_TYPE_CALL:
                    EventBus.getDefault().post(
                            new AppEvent(AppEvent.EventType.GA_EMERGENCY_EVENT,
                                    "update",
                                    "call out",
                                    mTrigger));
                    break;
                case CONTENT_TYPE_TRACK:
                    EventBus.getDefault().post(
                            new AppEvent(AppEvent.EventType.GA_EMERGENCY_EVENT,
                                    "update",
                                    "location",
                                    mTrigger));
                    break;
                default:
                    if (emergencyState.equals("start")) {
                            EventBus.getDefault().post(
                                    new AppEvent(AppEvent.EventType.GA_EMERGENCY_EVENT,
                                            "update",
                                            "",
                                            mTrigger));
                    } else if (emergencyState.equals("end")) {
                        EventBus.getDefault().post(
                                new AppEvent(AppEvent.EventType.GA_EMERGENCY_EVENT,
                                        "end",
                                        "",
                                        ""));
                    }
                    break;
            }
        }
    }

    /**
     * Rewrites each recipient number in place; recipients without a list are skipped.
     */
    public void setSmsEvent(SmsEvent smsEvent) {
        if (smsEvent.getRecipients() != null) {
            for (SmsEvent.SmsRecipient item : smsEvent.getRecipients()) {
                item.recipient_number = formatPhoneNumber(item.recipient_number);
            }
        }
    }

    /**
     * Overload for all types except calls, with no call status.
     */
    protected synchronized void sendEmergencyToEvent(long id, String emergencyState, String groupId, ContentType contentType) {
        sendEmergencyToEvent(id, emergencyState, groupId, contentType, null);
    }

    private void sendEndEvent() {
        sendEmergencyToEvent(emergencyId, "end", tmpGroupId, ContentType.CONTENT_TYPE_NONE);
    }

    private void sendMessageEvent(ContentType contentType) {
        sendEmergencyToEvent(emergencyId,"update", tmpGroupId, contentType);
    }

    /**
     * Both recipient lists must exist, since their sizes are read at once. NOTIFY sends one update
     * per channel with recipients and then resets the one-minute timer, even if nothing was sent;
     * END sends the end versions without touching the timer. Any other category sends nothing.
     */
    private void sendMessageEvent(String category) {
        int smsListSize = mAgent.getSmsEvent().getRecipients().size();
        int emailListSize = mAgent.getEmailEvent().getRecipients().size();
        int wxListSize = 0;
        if("china".equals("australia")) {
            wxListSize = mAgent.getWxEvent().getRecipients().size();
        }

        if (category.equals(EmergencyToEvent.CATEGORY_NOTIFY)) {
            if (smsListSize > 0) {
                sendMessageEvent(AbstractEmergencyState.ContentType.CONTENT_TYPE_SMS);
            }
            if (emailListSize > 0) {
                sendMessageEvent(AbstractEmergencyState.ContentType.CONTENT_TYPE_EMAIL);
            }
            if(wxListSize > 0) {
                sendMessageEvent(ContentType.CONTENT_TYPE_WX);
            }
            resetCallOutTime();
        } else if (category.equals(EmergencyToEvent.CATEGORY_END)) {
            if (smsListSize > 0) {
                sendMessageEvent(AbstractEmergencyState.ContentType.CONTENT_TYPE_END_SMS);
            }
            if (emailListSize > 0) {
                sendMessageEvent(AbstractEmergencyState.ContentType.CONTENT_TYPE_END_EMAIL);
            }
            if (wxListSize > 0) {
                sendMessageEvent(ContentType.CONTENT_TYPE_END_WX);
            }
        }

    }

    /**
     * Defaults are "false" for end messages, "silent" for the button, "alarm" for the whistle and
     * "unknown" for LINE; the gsensor setting is read without PreferenceCrypto, with "unknown" as
     * default.
     */
    private void getDefaultSetting() {
        mUserName = PreferenceCrypto.getEncryptedString(sharedPreferences, "user_name",
                "encryption_user_name");
        isNeedEndMessage = Boolean.valueOf(PreferenceCrypto.getEncryptedString(sharedPreferences,
                "need_send_end_message",
                "encryption_need_send_end_message", "false"));
        mButtonAudioRecord = PreferenceCrypto.getEncryptedString(sharedPreferences,
                "activate_button_audio_record",
                "encryption_activate_button_audio_record", "silent");
        mWhistleAudioRecord = PreferenceCrypto.getEncryptedString(sharedPreferences,
                "activate_whistle_audio_record",
                "encryption_activate_whistle_audio_record", "alarm");
        mLineAvailable = PreferenceCrypto.getEncryptedString(sharedPreferences,
                "activate_line_setting",
                "encryption_activate_line_setting", "unknown");
        mGsensorAudioRecord = sharedPreferences.getString("g_sensor_button_audio_record", "unknown");
    }

    /**
     * Posts a new emergency screen for this group and device to whoever handles ADD_FRAGMENT.
     */
    public void setUI() {
        EmergencyFragment fragment=new EmergencyFragment();
        fragment.setStartTime(mStartTime);
        fragment.setEmergencyGroupId(tmpGroupId);
        fragment.setDeviceMacAddress(mAgent.deviceMac);

        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, fragment, EmergencyFragment.class.getSimpleName()));
    }

    /**
     * New emergency: id 0 until the server answers, the current ISO time as group id, "start"
     * state, messages not yet sent, and recording allowed.
     */
    protected void stateOnCreate() {
        stateOnCreate(0,"start",AppFramework.getISOtime(), false, true);
    }

    /**
     * Resumed emergency with a known id, state and group; recording is not allowed.
     */
    protected void stateOnCreate(long id, String emergencyState, String groupId, boolean sentMessages) {
        stateOnCreate(id, emergencyState, groupId, sentMessages, false);
    }

    /**
     * Listeners are registered first so replies are not missed; preferences are opened before
     * settings load; the screen appears before the call or alarm; location setup runs last.
     */
    protected void stateOnCreate(long id, String emergencyState, String groupId, boolean sentMessages, boolean couldRecording ) {
        EventBus.getDefault().register(this);
        AppFramework.getExchangeEngine().registerEmergencyEventListener(this);
        if(sharedPreferences == null) {
            sharedPreferences = AppFramework.getStateManager().getContext().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        }

        emergencyId = id;
        mSentMessagesSuccessfully = sentMessages;
        tmpGroupId = groupId;
        mNextUpdateLocationTime = new Date();
        // The group id is parsed as a date for the start time, so it must be a time string.
        mStartTime = DateUtils.parseDateShort(groupId,"yyyy-MM-dd HH:mm");
        this.couldRecording = couldRecording;

        loadCountryCodes();
        getDefaultSetting();
        setUI();
        startUpdateUI();

        onCreateEmergencyActions(emergencyState, groupId);
        prepareGetLocations();
    }

    /**
     * isEnded is set first so delayed alarm tasks and checks stop sounding. End messages are sent
     * before the end event. The exchange listener is removed after the end event is sent, and the
     * phone listener is detached before onDestroy unregisters from EventBus.
     */
    protected void stopBodyState() {
        isEnded = true;
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        stopSound();
        mAgent.manager.stopRecord();
        if(isNeedEndMessage) {
            sendMessageEvent(EmergencyToEvent.CATEGORY_END); //notify through all channel
        }
        sendEndEvent();
        AppFramework.getExchangeEngine().unregisterEmergencyEventListener(this);

        mAgent.manager.setIsAlarmActivated(false);
        if(mTM != null && phoneListener != null) {
            mTM.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
        }
        onDestroy();

    }

    /**
     * Needs setLocationManager first, since it uses mLocationManager and mCriteria. It subscribes
     * to the best enabled provider and then picks a starting fix: the only one available, or the
     * one with the smaller accuracy radius when both exist (GPS 12 m beats network 40 m). A track
     * update is sent even when no fix was found.
     */
    protected void startAndroidLocationManager() {
        if(mLocationHandler == null) {
            mLocationHandler = new Handler(Looper.getMainLooper());
        }
        mLocationHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mLocationManager.requestLocationUpdates(mLocationManager.getBestProvider(mCriteria, true),
                            UPDATE_LOCATION, 10.0f, mLocationListener);
                    Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (networkLocation != null && gpsLocation == null) {
                        mLastLocation = networkLocation;
                    } else if (gpsLocation != null && networkLocation == null) {
                        mLastLocation = gpsLocation;
                    } else if (gpsLocation == null && networkLocation == null) {
                        mLastLocation = null;
                    } else {
                        if (gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                            mLastLocation = gpsLocation;
                        } else {
                            mLastLocation = networkLocation;
                        }
                    }

                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                sendEmergencyToEvent(emergencyId,"update", tmpGroupId,ContentType.CONTENT_TYPE_TRACK);
            }
        });
    }

    /**
     * Prepares the handler, location service and criteria once; later calls keep the existing
     * objects.
     */
    public void setLocationManager() {
        if(mLocationHandler == null) {
            mLocationHandler = new Handler(Looper.getMainLooper());
        }
        if(mLocationManager == null) {
            mLocationManager = (LocationManager) mAgent.manager.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if(mCriteria == null) {
            mCriteria = new Criteria();
            mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            mCriteria.setAltitudeRequired(false);
            mCriteria.setBearingRequired(false);
            mCriteria.setPowerRequirement(Criteria.POWER_LOW);
        }
    }

    /**
     * Arms the history refresh alarm and asks for the message send result once, 10 seconds after
     * start.
     */
    public void startUpdateUI() {
        registerUpdateUIAlarm();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestSendSmsEmailResult();
            }
        }, 10000);
    }

    /**
     * Uses interval UPDATE_EVENT_HISTORY_TIME; onEvent(CommandEvent) arms it again each time it
     * fires.
     */
    private void registerUpdateUIAlarm() {
        AlarmHelper.setAlarm("com.astroteck.wiso.update_emergency_display",
                1029,
                UPDATE_EVENT_HISTORY_TIME);
    }

    private void requestSendSmsEmailResult() {
        AppFramework.getExchangeEngine().sendCheckSendResult(new CheckSendToEvent(emergencyId));
    }

    /**
     * Uses the same 3-minute interval as provider updates.
     */
    protected void registerUpdateLocationAlarm() {
        AlarmHelper.setAlarm("com.alrono.wiso.update_emergency_location",
                1031, UPDATE_LOCATION);
    }

    /**
     * Called last in stateOnCreate, after settings and the call or alarm decision.
     */
    protected abstract void prepareGetLocations();

    /**
     * Each history update command arms the next refresh and asks the server for the message send
     * result.
     */
    public void onEvent(CommandEvent event) {
        switch (event.command) {
            case UPDATE_EMERGENCY_EVENT_HISTORY:
                registerUpdateUIAlarm();
                requestSendSmsEmailResult();
                break;
        }
    }

    /**
     * Removes location updates again, so it is safe to call after stopBodyState or on its own.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    // result of the record audio permission check
    public void onEvent(KeyValuePair event) {
        // A null value is this class's own request coming back and is ignored. "false" posts a
        // permission request whose grant for request code 106 starts recording; "true" starts
        // recording directly.
        if(event.key.equals(Manifest.permission.RECORD_AUDIO)) {
            if(event.value != null) {
                if(event.value.equals("false")) {
                    CommandEvent<String> recordPermission = new CommandEvent<String>(CommandEvent.EventType.REQUEST_AUDIO_PERMISSION);
                    recordPermission.permissionListener = new PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                if(requestCode == 106) {
                                    mAgent.manager.startRecord(tmpGroupId, AbstractEmergencyState.this);
                                }
                            }
                        }
                    };
                    EventBus.getDefault().post(recordPermission);
                } else if(event.value.equals("true")) {
                    mAgent.manager.startRecord(tmpGroupId, this);
                }
            }
        }
    }

    /**
     * Only the successful start event of this group sets the id; messages sent before this reply
     * carry the old id, usually 0.
     */
    @Override
    public void onEmergencyEventSentFinish(boolean success, EmergencyToEvent eventPost, EmergencyFromEvent eventGet) {
        if(success && eventPost.state.equals("start") && eventPost.group_id.equals(tmpGroupId)) {
           emergencyId =  eventGet.emergency_id;
        }
    }

    /**
     * Start success gives 0 and failure 2; the sticky post lets screens opened later read the
     * latest status.
     */
    @Override
    public void onRecordStart(String fileName, Exception e) {
        mRecordStatus = e == null ? 0 : 2;
        RecordStatusEvent event = new RecordStatusEvent(
                e != null ? 2 : 0, emergencyId, tmpGroupId);
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Stop success gives 1 and failure 2, posted sticky like the start status.
     */
    @Override
    public void onRecordStop(String fileName, Exception e) {
        mRecordStatus = e == null ? 1 : 2;
        RecordStatusEvent event = new RecordStatusEvent(
                e != null ? 2 : 1, emergencyId, tmpGroupId);
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Messages from other devices are ignored; press history is filled in and forwarded, and
     * fsm_state is kept for the next press history.
     */
    public void onEvent(EmergencyToEvent msg) {
        if (mAgent.deviceMac.equals(msg.mac_address)) {
            if("pressure_history".equals(msg.eventType)) {
                sendPressHistoryEvent(msg);
            } else if("fsm_state".equals(msg.eventType)) {
                mFsmState = msg.fsm_state;
            }
        }
    }

    private synchronized void sendPressHistoryEvent(EmergencyToEvent msg) {

        // Session id, group and last fsm state are copied in before the raw bytes are unpacked.
        msg.emergency_id = emergencyId;
        msg.group_id = tmpGroupId;
        msg.state = "press_history";
        msg.fsm_state = mFsmState;
        // press_data must hold at least 14 entries. Index 0 is the threshold, 1 to 5 are trigger
        // data, 6 to 10 are calibration data, 11 is the connected flag and 12 to 13 are the
        // delayed length. Each of the first eleven entries is read as an unsigned byte.
        msg.calibration_data = new int[]{msg.press_data[6]&0xff,msg.press_data[7]&0xff,
                msg.press_data[8]&0xff,msg.press_data[9]&0xff,msg.press_data[10]&0xff};
        msg.trigger_data = new int[]{msg.press_data[1]&0xff,msg.press_data[2]&0xff,
                msg.press_data[3]&0xff,msg.press_data[4]&0xff,msg.press_data[5]&0xff};
        msg.threshold = msg.press_data[0]&0xff;
        msg.connected = (msg.press_data[11]&0xff) == 1 ? true : false;
        // Little-endian: press_data[12] = 0x2C and press_data[13] = 0x01 give 0x012C, which is
        // 300.
        msg.delayed_length = (short) (((msg.press_data[13]&0xff)<< 8) | (msg.press_data[12]&0xff));
        mAgent.manager.sendEmergencyEvent(msg);
    }

    /**
     * The reply counts only when its id matches this session and either its emergency id or its
     * SMS id is positive; with the id still 0, a positive SMS id is enough.
     */
    public void onEvent(EmergencyFromEvent event) {
        if(event.emergency_id == emergencyId
                && (event.emergency_id > 0 || event.sms_id > 0)) {
            mSentMessagesSuccessfully = true;
        }
    }
}
