/*
 * Holds one device's emergency session: its identity fields, a WisoState read and written under a
 * shared lock, and the LocationEmergencyState object that runs while the state is STATE_EMERGENCY.
 * A call to callEmergency in any other state switches to emergency through setState, which builds
 * a new state object and either creates a fresh emergency or resumes one from emergencyId and
 * mGroup_id. In emergency, callEmergency only forwards a device trigger or re-shows the emergency
 * screen after a reboot. restartEmergency seeds the resume fields before calling callEmergency.
 * stopEmergencyState returns to standby, tears the state down and sends an end command to the
 * device.
 */
package com.alrono.wisoapp.framework.state;

import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.LineEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.WxEvent;
import com.alrono.wisoapp.view.Other.EmergencyFragment;

import de.greenrobot.event.EventBus;

import static com.alrono.wisoapp.Util.event.CommandEvent.EventType.ADD_FRAGMENT;

/**
 * Agent provides entry point to the state manager.
 *
 */
public class Agent {
    /**
     * Values for the from argument of callEmergency, which picks what happens when an emergency is
     * already running: forward the new trigger, or re-show the emergency screen.
     */
    public static final int CALL_FROM_DEVICE = 0;
    public static final int CALL_FROM_REBOOT = 1;

    /**
     * Constants which indicate the trigger
     */
    public static final String DEVICE_TRIGGER = "trigger";
    public static final String DEVICE_TRIGGER_BUTTON = "button";
    public static final String DEVICE_TRIGGER_G_SENSOR = "gsensor";
    public static final String DEVICE_TRIGGER_WHISTLE = "whistle";

    /**
     * LocationEmergencyState reads its Context from this manager for permission and provider
     * checks, so it must be set before an emergency starts.
     */
    public StateManager manager;

    /**
     * A zero id together with a null mGroup_id marks a fresh emergency, and setState then calls
     * the no-argument onCreate; any other combination resumes with these values. Both are cleared
     * on entering standby.
     */
    public long emergencyId;
    public String deviceId;
    public String deviceType;
    public String deviceName;
    public String deviceMac;
    public String trigger;
    public boolean isBlock;
    public String activatedTime;
    private StateManager.WisoState agentState;
    private LocationEmergencyState eState;
    private SmsEvent smsEvent;
    private CallEvent callEvent;
    private EmailEvent emailEvent;
    private LineEvent lineEvent;
    private WxEvent wxEvent;
    /**
     * Only handed on to the resuming onCreate overload; set by restartEmergency.
     */
    private boolean mSendEndMessage;
    private String mGroup_id;

    /** Object used for synchronizing access to data structures. */
    private int[] lock = {0};

    public Agent(StateManager.WisoState state, String deviceID) {
        agentState = state;
        deviceId = deviceID;
    }

    /**
     * Switches the agent to the given state.
     */
    private void setState(final StateManager.WisoState state) {
        // callEmergency and stopEmergencyState call this while already holding lock; Java monitors
        // are reentrant, so the nested entry does not block.
        synchronized (lock) {
            agentState = state;
            switch (state) {
                case STATE_EMERGENCY:
                    // A new state object is built on every entry into emergency and captures the
                    // trigger current at that moment.
                    eState = new LocationEmergencyState(this, trigger);
                    if (emergencyId == 0 && mGroup_id == null)
                        eState.onCreate();
                    else
                        eState.onCreate(emergencyId, "update", mGroup_id, mSendEndMessage);
                    break;
                case STATE_STAND_BY:
                    mGroup_id = null;
                    emergencyId = 0;
                    break;

                default:
                    break;
            }
        }
    }

    public StateManager.WisoState getState() {
        synchronized (lock) {
            return agentState;
        }
    }

    /**
     * The fields are set before callEmergency so that setState sees a stored id or group and
     * resumes. For example, restartEmergency(42, "sms", g, true) while in standby leads to
     * eState.onCreate(42, "update", g, true), with "sms" kept as the trigger.
     */
    public void restartEmergency(long id, String type, String group_id, boolean sendEndMessage){
        emergencyId = id;
        mGroup_id = group_id;
        mSendEndMessage = sendEndMessage;
        callEmergency(type, CALL_FROM_REBOOT);
    }
    /**
     * Requests an emergency, or forwards it to the running emergency state.
     */
    public void callEmergency(String trigger, int from) {
        synchronized (lock) {
            this.trigger = trigger;
            // No new state is created while in emergency. A device call goes to the live state
            // object, and a reboot call only re-posts the emergency screen.
            if (agentState == StateManager.WisoState.STATE_EMERGENCY) {
                switch (from)
                {
                    case CALL_FROM_DEVICE:
                        eState.callEmergencyFromAgent(trigger);
                        break;
                    case CALL_FROM_REBOOT:
                        if (mGroup_id != null) {
                            EmergencyFragment f = new EmergencyFragment();
                            f.setEmergencyGroupId(mGroup_id);
                            // The group id is parsed as a date with the pattern yyyy-MM-dd HH:mm
                            // to give the screen its start time.
                            f.setStartTime(DateUtils.parseDateShort(mGroup_id, "yyyy-MM-dd HH:mm"));
                            f.setDeviceMacAddress(deviceMac);
                            // The simple class name goes with the command as its tag, next to the
                            // fragment to add.
                            EventBus.getDefault().post(new CommandEvent<>(ADD_FRAGMENT, f, EmergencyFragment.class.getSimpleName()));
                        }
                        break;
                }
            } else {
                setState(StateManager.WisoState.STATE_EMERGENCY);
            }
        }
    }

    public void setSmsEvent (SmsEvent event) {
        smsEvent = event;
    }

    public void setCallEvent(CallEvent event) {
        callEvent = event;
    }

    public void setEmailEvent(EmailEvent event) {
        emailEvent = event;
    }

    public void setLineEvent(LineEvent event) {
        lineEvent = event;
    }

    public void setWxEvent(WxEvent event) {
        wxEvent = event;
    }

    public SmsEvent getSmsEvent () {
        return smsEvent;
    }

    public CallEvent getCallEvent () {
        return callEvent;
    }

    public EmailEvent getEmailEvent () {
        return emailEvent;
    }

    public LineEvent getLineEvent() {
        return lineEvent;
    }

    /**
     * Each clone getter builds a new event from the stored one on every call, so callers receive a
     * separate instance instead of the field itself.
     */
    public SmsEvent getCloneSmsEvent () {
        return new SmsEvent(smsEvent);
    }

    public CallEvent getCloneCallEvent() {
        return new CallEvent(callEvent);
    }

    public EmailEvent getCloneEmailEvent () {
        return new EmailEvent(emailEvent);
    }

    public LineEvent getCloneLineEvent() {
        return new LineEvent(lineEvent);
    }

    public WxEvent getWxEvent() {
        return wxEvent;
    }

    public WxEvent getCloneWxEvent() {
        return new WxEvent(wxEvent);
    }

    public void stopEmergencyState() {
        synchronized (lock) {
            // Standby is set before the state is stopped. Location callbacks that arrive later see
            // a state other than STATE_EMERGENCY and skip sending, and the emergency id and group
            // are already cleared.
            setState(StateManager.WisoState.STATE_STAND_BY);
            if (eState != null) {
                eState.stopState();
                eState = null;
            }
            // Runs even when no state object existed, so the device always receives the end
            // command.
            AppFramework.getBleDeviceManager().writeEndToDevice(deviceMac);
        }
    }


}
