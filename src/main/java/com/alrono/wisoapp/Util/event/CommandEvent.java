/*
 * A generic command message: an EventType says what to do, and the public fields carry whatever
 * that command needs, from fragments and intents to dialog text, device readings and permission
 * callbacks. The constructors set only the command and, optionally, a fragment and class name. The
 * sender fills in the other fields it needs, and a receiver reads just the fields its command type
 * uses. GoogleSignIn builds one with REQUEST_GET_ACCOUNT_PERMISSION and a permissionListener and
 * posts it on the default EventBus.
 */
package com.alrono.wisoapp.Util.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alrono.wisoapp.Util.PermissionCallback;
import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;

/**
 * T is the type of the object carried in nextFragment; the one-argument constructor leaves it
 * null, and GoogleSignIn uses the raw type.
 */
public class CommandEvent<T> {

    /**
     * Candidate values for statusType.
     */
    public static final int STATUS_TYPE_NETWORK = 0;
    public static final int STATUS_TYPE_LOCATION = 1;

    /**
     * Every kind of command a receiver may dispatch on; the constant chosen decides which of the
     * public fields below matter.
     */
    public enum EventType {
        SHOW_WAIT_VIEW,
        LAUNCH_EMERGENCY_UI,
        CLEAR_USER_DATA,
        RELOAD_HISTORY,
        ADD_FRAGMENT,
        ADD_LINE_CONTACT_FRAGMENT,
        ADD_LINE_RECEIVER_NOTICE,
        ADD_WX_RECEIVER_NOTICE,
        SHOW_ALERT_MASK,
        REPLACE_FRAGMENT,
        REMOVE_FRAGMENT,
        POP_TO_HISTORY,
        POP_TO_DEVICE_LIST,
        POP_BACK_TO_LOGIN,
        POP_TO_MAIN,
        ENTER_MAIN_FRAGMENT,
        FRAMEWORK_INIT_FINNISH,
        DIALOG_PROMOTION_CODE_ERROR,
        DIALOG_NO_CONNECTION,
        DIALOG_LOGIN_NO_CONNECTION,
        DIALOG_LOGIN_FAIL,
        DIALOG_COMMON_ERROR,
        DIALOG_EMAIL_PROVIDER,
        DIALOG_SCAN_BLE_DEVICE,
        DIALOG_SERVER_DISCONNECTED,
        DIALOG_LINE_APP_NOT_INSTALLED,
        DIALOG_NO_BLUETOOTH_FEATURE_ERROR,
        TWITTER_LOGIN,
        GOOGLE_LOGIN,
        YAHOO_LOGIN,
        FACEBOOK_SESSION_CALL,
        YAHOO_JAPAN_USER_INFO,
        MIXI_LOGIN,
        WEIBO_LOGIN,
        WEIXIN_LOGIN,
        QQ_LOGIN,
        CLICK_DONE_SETUP_FINISH,
        CONNECT_BLE_DEVICE_SUCCESS,
        UPDATE_DEVICE_INFO_BATTERY,
        UPDATE_DEVICE_INFO_SIGNAL,
        UPDATE_DEVICE_INFO_SERIAL_NUMBER,
        DEVICE_DATA_CHANGE,
        IAP_PURCHASE_RESULT,
        UPDATE_NOTIFICATION,
        ISSUE_EMERGENCY_NOTIFICATION,
        CANCEL_EMERGENCY_NOTIFICATION,
        CLEAR_NOTIFICATION,
        SYNC_LINE_CONTACT,
        PUT_WISO_TO_FOREGROUND,
        CANCEL_FOREGROUND,
        ISSUE_EMPTY_NOTIFICATION,
        POP_LOW_BATTERY_DIALOG,
        ISSUE_LOW_BATTERY_NOTIFICATION,
        CANCEL_LOW_BATTERY_NOTIFICATION,
        ISSUE_NO_BLUETOOTH_NOTIFICATION,
        ISSUE_UPDATING_FIRMWARE,
        CANCEL_NOTIFICATION,
        CLEAR_NO_BLUETOOTH_NOTIFICATION,
        ISSUE_NEED_UPDATE_FIRMWARE_NOTIFICATION,
        ISSUE_FORCE_UPDATE_FIRMWARE_NOTIFICATION,
        ISSUE_END_UPDATE_FIRMWARE_NOTIFICATION,
        ISSUE_CONNECTION_TIME_NOTIFICATION,
        TURN_SCREEN_ON,
        REQUEST_CALL_PERMISSION,
        REQUEST_GET_ACCOUNT_PERMISSION,
        REQUEST_LOCATION_PERMISSION,
        REQUEST_AUDIO_PERMISSION,
        REQUEST_STORAGE_PERMISSION,
        CREATE_LOCATION_REQUEST,
        UPDATE_EMERGENCY_EVENT_HISTORY,
        UPDATE_EMERGENCY_LOCATION,
        UPDATE_EMERGENCY_DISPLAY_STATUS,
        REQUEST_LOCATION_SERVICE_ENABLE,
        ACTIVITY_RECOGNITIONS,
        INIT_BAIDU_LOCATION_CLIENT,
        UPDATE_BLOCK_DEVICE
    }

    /**
     * Set by both constructors; every other field stays null or zero until the sender assigns it.
     */
    public EventType command;
    public T nextFragment;
    public Intent intent;
    public int resultCode;
    public int requestCode;
    public Exception exception;
    public String serialNumber;
    public String firmwareRevision;
    public int containerId;
    public Bundle bunlde;
    public String description;
    /**
     * The listener, button labels and description together describe a dialog the receiver may
     * show.
     */
    public DialogInterface.OnClickListener listener;
    public String negativeButton;
    public String positiveButton;
    public int statusType;
    public String className;
    public String originalClassName;
    public  int record_status;
    public JSONObject json;
    public ConnectionResult result;
    public AccessToken fbAccessToken;
    public int deviceBattery;
    public String deviceSignal;
    public String deviceName;
    public String deviceMac;
    public Activity activity;
    /**
     * GoogleSignIn relies on this to continue login after a REQUEST_GET_ACCOUNT_PERMISSION event,
     * so whoever handles that event must call it with the result.
     */
    public PermissionCallback permissionListener;
    public String userInfo;
    public String buttonText;
    public String deviceType;

    public CommandEvent(EventType command){
        this.command = command;
    }

    /**
     * Used when a command carries an object to show: nextFragment holds it and className goes with
     * it, while every other field stays unset.
     */
    public CommandEvent(EventType command, T nextFragment, String className){
        this.command = command;
        this.nextFragment = nextFragment;
        this.className = className;
    }

}
