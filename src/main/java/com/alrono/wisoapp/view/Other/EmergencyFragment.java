/*
 * Shows the live status screen for an active emergency: network and location state, recording
 * state, and per-channel success and failure counts for email, SMS, LINE and WeChat. Most updates
 * arrive as EventBus events handled on the main thread while the view exists, since it registers
 * in onCreateView and unregisters in onDestroyView. The host sets the device MAC address, group id
 * and start time through the setters before the view is created, because onCreateView reads them.
 * Holding the stop button past two seconds runs stopEmergency, which sets isStop; that flag gates
 * the SMS quota dialog and the navigation posted when the loading dialog closes.
 */
package com.alrono.wisoapp.view.Other;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.CircularCountdown;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.RecordStatusEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;
import com.alrono.wisoapp.framework.network.NetworkStateEvent;
import com.alrono.wisoapp.view.Login.BaseLoginFragment;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class EmergencyFragment extends Fragment {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView when
     * the fragment is recreated.
     */
    private static final String SAVE_START_TIME = "start_time";
    private static final String SAVE_MAIL_SUCCESS = "mail_success";
    private static final String SAVE_MAIL_FAIL = "mail_fail";
    private static final String SAVE_SMS_SUCCESS = "sms_success";
    private static final String SAVE_SMS_FAIL = "sms_fail";
    private static final String SAVE_LINE_SUCCESS = "line_success";
    private static final String SAVE_LINE_FAIL = "line_fail";
    private static final String SAVE_WX_SUCCESS = "wx_success";
    private static final String SAVE_WX_FAIL = "wx_fail";
    private static final String SAVE_RECORD_STATUS = "record_status";
    private static final String SAVE_DEVICE_NAME = "device_name";

    /**
     * Request codes for the two settings screens; the location icon is re-read in onResume when
     * the user comes back.
     */
    private static final int REQUEST_CODE_LOCATION_SETTING = 301;
    private static final int REQUEST_CODE_NETWORK_SETTING = 302;

    /**
     * Values carried in RecordStatusEvent.status; setRecordStatus maps the first four to label
     * text, and STANDBY leaves the label unchanged.
     */
    public static final int RECORD_STATUS_RECORDING = 0;
    public static final int RECORD_STATUS_RECORDED = 1;
    public static final int RECORD_STATUS_RECORD_FAIL = 2;
    public static final int RECORD_STATUS_OFF = 3;
    public static final int RECORD_STATUS_STANDBY = 4;

    /**
     * Taken from the signal ImageView in onCreateView, started in onResume and stopped in onPause.
     */
    private AnimationDrawable mAnimSignal;

    /**
     * Delivery counts per channel, replaced with server totals by the CheckSendFromEvent handler
     * and kept across recreation.
     */
    private int lineSuccess;
    private int lineFail;
    private int mailSuccess;
    private int mailFail;
    private int smsSuccess;
    private int smsFail;
    private int wxSuccess;
    private int wxFail;
    private int mRecordStatus;
    private String mStartTime;
    private String mGroupId;
    private String mDeviceName;
    private String mDeviceMacAddress;
    private String mLineAvailable;
    /**
     * True when the stored login type equals the WEIXIN login type's ordinal; decides whether the
     * WeChat status row is shown.
     */
    private boolean mWeiXinAvailable;

    private AQuery aq;
    private AlertDialog mSmsCountDialog;
    /**
     * Set only by stopEmergency; until then the SMS quota dialog stays hidden and closing the
     * loading dialog posts no navigation.
     */
    private boolean isStop = false;
    private boolean isPause = false;
    /**
     * Countdown ring that runs while the stop button is held, with a two second limit set in
     * onCreateView.
     */
    private CircularCountdown mCircleProgress;

    /**
     * Called once in onCreateView with the network manager's state and again for each
     * NetworkStateEvent.
     */
    private void setConnectionStatus(boolean connected) {
        if (connected) {
            aq.id(R.id.button_connection).image(R.drawable.selector_emergency_connect_on_btn);
            aq.id(R.id.text_connection).text(R.string.str_connection);
        } else {
            aq.id(R.id.button_connection).image(R.drawable.selector_emergency_connect_off_btn);
            aq.id(R.id.text_connection).text(R.string.str_disconnect);
        }
    }

    private void setLocationStatus(boolean available) {
        if (available) {
            aq.id(R.id.button_location).image(R.drawable.selector_emergency_location_on_btn);
            aq.id(R.id.text_location).text(R.string.str_location);
        } else {
            aq.id(R.id.button_location).image(R.drawable.selector_emergency_location_off_btn);
            aq.id(R.id.text_location).text(R.string.str_no_location);
        }
    }

    /**
     * Any value without a case, such as RECORD_STATUS_STANDBY, leaves the current label text
     * unchanged.
     */
    private void setRecordStatus(int recordStatus) {
        switch (recordStatus) {
            case RECORD_STATUS_RECORDING:
                aq.id(R.id.text_record_status).text(R.string.str_record_status_recording);
                break;
            case RECORD_STATUS_RECORDED:
                aq.id(R.id.text_record_status).text(R.string.str_record_status_recorded);
                break;
            case RECORD_STATUS_RECORD_FAIL:
                aq.id(R.id.text_record_status).text(R.string.str_record_status_fail);
                break;
            case RECORD_STATUS_OFF:
                aq.id(R.id.text_record_status).text(R.string.str_record_status_off);
                break;
        }
    }

    /**
     * Location counts as available when either the GPS or the network provider is on; on API 23
     * and later the fine-location runtime permission must also be granted. A provider whose check
     * throws counts as off. Example: GPS off, network on, permission denied on API 23 gives false;
     * the same device on API 22 gives true.
     */
    public boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && (network_enabled || gps_enabled)) {
                return true;
            } else {
                return false;
            }
        } else {
            if (network_enabled || gps_enabled) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Opens the system location settings; onResume refreshes the location icon when the user
     * returns.
     */
    public void onClickLocationSetting(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTING);
    }

    /**
     * Targets the data usage settings activity by package and class name instead of a public
     * action.
     */
    public void onClickNetworkSetting(View v) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));
        startActivityForResult(intent, REQUEST_CODE_NETWORK_SETTING);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values are read through PreferenceCrypto with a plain key and a separate encryption key;
        // the last argument is the default when nothing is stored.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        mLineAvailable = PreferenceCrypto.getEncryptedString(pref, "activate_line_setting", "encryption_activate_line_setting", "unknown");
        // The stored login type is parsed as an integer, defaulting to "10", and compared with the
        // WEIXIN enum ordinal.
        mWeiXinAvailable = (Integer.valueOf(PreferenceCrypto.getEncryptedString(pref, "login_type", "encryption_login_type", "10")) == BaseLoginFragment.LoginType.LOGIN_TYPE_WEIXIN.ordinal());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_v2, container, false);
        // Registration lasts until onDestroyView, so the handlers below only run while this view
        // and aq exist.
        EventBus.getDefault().register(this);
        // Saved values are restored only when mStartTime is still null, meaning the setters were
        // not called on this instance; a fragment whose fields already hold values keeps them.
        if (savedInstanceState != null && mStartTime == null) {
            mStartTime = savedInstanceState.getString(SAVE_START_TIME);
            mailSuccess = savedInstanceState.getInt(SAVE_MAIL_SUCCESS);
            mailFail = savedInstanceState.getInt(SAVE_MAIL_FAIL);
            smsSuccess = savedInstanceState.getInt(SAVE_SMS_SUCCESS);
            smsFail = savedInstanceState.getInt(SAVE_SMS_FAIL);
            lineSuccess = savedInstanceState.getInt(SAVE_LINE_SUCCESS);
            lineFail = savedInstanceState.getInt(SAVE_LINE_FAIL);
            wxSuccess = savedInstanceState.getInt(SAVE_WX_SUCCESS);
            wxFail = savedInstanceState.getInt(SAVE_WX_FAIL);
            mRecordStatus = savedInstanceState.getInt(SAVE_RECORD_STATUS);
        }

        aq = new AQuery(getActivity(), view);
        aq.id(R.id.text_start_time).text(mStartTime);
        // AQuery's clicked(handler, name) calls the named public method, taking a View, by
        // reflection, so these method names must match onClickNetworkSetting and
        // onClickLocationSetting exactly.
        aq.id(R.id.button_connection).clicked(this, "onClickNetworkSetting");
        aq.id(R.id.button_location).clicked(this, "onClickLocationSetting");
        ImageButton stopBtn = (ImageButton) view.findViewById(R.id.stop_button);
        // Holding the stop button for more than two seconds stops the emergency
        stopBtn.setOnTouchListener(
            new View.OnTouchListener() {
                // Time of the latest ACTION_DOWN, kept in the listener so the ACTION_UP branch can
                // measure the hold.
                private long touchDownTime = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false here lets the button's own touch handling run, so it keeps
                    // its pressed look and still gets ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownTime = System.currentTimeMillis();
                        mCircleProgress.start();
                    } else if(event.getAction() == MotionEvent.ACTION_UP) {
                        mCircleProgress.stop();
                        // A hold must be strictly longer than 2000 ms: releasing after 2500 ms
                        // stops the emergency, while exactly 2000 ms does not. Returning true then
                        // consumes the release.
                        if ((System.currentTimeMillis() - touchDownTime) > 2000) {
                            stopEmergency();
                            return true;
                        }
                    }
                    return false;
                }
            }
        );
        setConnectionStatus(AppFramework.getNetworkManager().isConnected());
        // Asks other subscribers to show the emergency notification and start location requests;
        // this runs each time the view is created.
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ISSUE_EMERGENCY_NOTIFICATION));
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.CREATE_LOCATION_REQUEST));

        // A saved device name wins; otherwise the name is the deviceType of the BLE device found
        // by the MAC address from setDeviceMacAddress.
        if (savedInstanceState != null) {
            mDeviceName = savedInstanceState.getString(SAVE_DEVICE_NAME);
        } else if (AppFramework.getBleDeviceManager().getDevice(mDeviceMacAddress) != null) {
            mDeviceName = AppFramework.getBleDeviceManager().getDevice(mDeviceMacAddress).deviceType;
        }
        // A substring match on the device name selects the whistle image; a null or other name
        // gets the companion image.
        if (mDeviceName != null && (mDeviceName.contains("SafSmart Whistle") || mDeviceName.contains("WISO") || mDeviceName.contains("WHSTLR")))
            aq.id(R.id.img_wiso).getImageView().setImageResource(R.drawable.img_alarm_whistle);
        else
            aq.id(R.id.img_wiso).getImageView().setImageResource(R.drawable.img_alarm_companion);

        // The signal ImageView is made visible and its drawable is cast to AnimationDrawable, so
        // the layout must give it an animation drawable; the animation starts in onResume.
        mAnimSignal = (AnimationDrawable) aq.id(R.id.emergency_signal).visibility(View.VISIBLE).getImageView().getDrawable();
        mCircleProgress = (CircularCountdown)view.findViewById(R.id.click_progress_view);
        mCircleProgress.setRadius(100);
        // 2000 ms matches the hold threshold in the touch listener, so the ring fills just as a
        // release would stop the emergency.
        mCircleProgress.setMaxTime(2000);
        // The LINE row is always hidden, while the WeChat row follows mWeiXinAvailable read in
        // onCreate.
        aq.id(R.id.layout_line_message_status).visibility(View.GONE);
        aq.id(R.id.layout_weixin_message_status).visibility(mWeiXinAvailable ? View.VISIBLE : View.GONE);
        // Smaller stop button text for locales with longer labels
        if (Locale.getDefault().toString().contains("es_") ||
                Locale.getDefault().toString().contains("fr") ||
                Locale.getDefault().toString().contains("pt_") ||
                Locale.getDefault().toString().contains("pl_")) {
            TextView stopBtnTxt= (TextView)view.findViewById(R.id.btn_stop);
            stopBtnTxt.setTextSize(26);
        } else if (Locale.getDefault().toString().contains("fa")) {
            TextView stopBtnTxt= (TextView)view.findViewById(R.id.btn_stop);
            stopBtnTxt.setTextSize(26);
        }

        // The sticky event holds the last recording status posted before this view existed. It is
        // applied only if it belongs to this emergency group; otherwise it is removed so a status
        // from another emergency is not shown later.
        RecordStatusEvent status = EventBus.getDefault().getStickyEvent(RecordStatusEvent.class);
        if (status != null) {
            if (status.message.equals(mGroupId)) {
                setRecordStatus(status.status);
                mRecordStatus = status.status;
            } else
                EventBus.getDefault().removeStickyEvent(RecordStatusEvent.class);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Live recording updates, filtered by group id the same way as the sticky event in
     * onCreateView.
     */
    public void onEventMainThread(RecordStatusEvent event) {
        if (mGroupId.equals(event.message)) {
            setRecordStatus(event.status);
            mRecordStatus = event.status;
        }
    }

    public void onEventMainThread(CommandEvent event) {
        if (event.command.equals(CommandEvent.EventType.UPDATE_EMERGENCY_DISPLAY_STATUS)) {
            // Only the location status type is handled.
            switch (event.statusType) {
                case CommandEvent.STATUS_TYPE_LOCATION:
                    setLocationStatus(isLocationServiceEnabled());
                    break;
            }
        }
    }

    public void onEventMainThread(CheckSendFromEvent event) {
        // Only a "success" result updates the screen; the counts replace the old values rather
        // than adding to them. Example: an SMS success_count of 3 shows "3" even if 5 was shown
        // before.
        if (event.result.equals("success")) {
            mailSuccess = event.emailResult.success_count;
            mailFail = event.emailResult.fail_count;
            smsSuccess = event.smsResult.success_count;
            smsFail = event.smsResult.fail_count;
            lineSuccess = event.lineResult.success_count;
            lineFail = event.lineResult.fail_count;
            if ("australia".equals("china")){
                wxSuccess = event.wxResult.success_count;
                wxFail = event.wxResult.fail_count;
                aq.id(R.id.text_weixin_success).text(String.valueOf(wxSuccess));
                aq.id(R.id.text_weixin_fail).text(String.valueOf(wxFail));
            }
            aq.id(R.id.text_email_success).text(String.valueOf(mailSuccess));
            aq.id(R.id.text_email_fail).text(String.valueOf(mailFail));
            aq.id(R.id.text_sms_success).text(String.valueOf(smsSuccess));
            aq.id(R.id.text_sms_fail).text(String.valueOf(smsFail));
            aq.id(R.id.text_line_success).text(String.valueOf(lineSuccess));
            aq.id(R.id.text_line_fail).text(String.valueOf(lineFail));
        }
    }

    public void onEventMainThread(RetrieveIapFromEvent event) {
        // The quota warning shows only after stopEmergency and only for a "free" plan with three
        // or fewer messages left: 0 or below uses the zero message, and 1 to 3 formats the count
        // into str_profile_sms_service_2, so 2 gives that text with 2.
        if (isStop) {
            if (event.type != null && event.type.equals("free") && event.free_count <= 3) {
                String message;
                if (event.free_count <= 0) {
                    message = getResources().getString(R.string.str_profile_sms_service_zero);
                } else {
                    message = String.format(getResources().getString(R.string.str_profile_sms_service_2), event.free_count);
                }

                // The dialog is created once and shown again, with the new message, on later events.
                if (mSmsCountDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message).setNeutralButton(R.string.str_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //dismiss
                                }
                            });
                    mSmsCountDialog = builder.create();
                }

                mSmsCountDialog.setMessage(message);
                mSmsCountDialog.show();
            }
        }
    }

    public void onEventMainThread(NetworkStateEvent event) {
        // Any state other than "network_connect" shows the disconnected icon and label.
        setConnectionStatus(event.state.equals("network_connect"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the loading dialog that stopEmergency shows and pauses the signal animation.
        LoadingDialog.dismiss();
        mAnimSignal.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecking on every resume covers the return from the settings screens opened by the
        // location and connection buttons.
        setLocationStatus(isLocationServiceEnabled());
        mAnimSignal.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore block in onCreateView, which uses the same keys.
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_START_TIME, mStartTime);
        outState.putInt(SAVE_MAIL_SUCCESS, mailSuccess);
        outState.putInt(SAVE_MAIL_FAIL, mailFail);
        outState.putInt(SAVE_SMS_SUCCESS, smsSuccess);
        outState.putInt(SAVE_SMS_FAIL, smsFail);
        outState.putInt(SAVE_LINE_SUCCESS, lineSuccess);
        outState.putInt(SAVE_LINE_FAIL, lineFail);
        outState.putInt(SAVE_RECORD_STATUS, mRecordStatus);
        outState.putString(SAVE_DEVICE_NAME, mDeviceName);
    }

    /**
     * The MAC address is used only in onCreateView to look up the device name when there is no
     * saved state.
     */
    public void setDeviceMacAddress(String address) {
        mDeviceMacAddress = address;
    }

    /**
     * Events whose message does not match this id are ignored by the record status handlers.
     */
    public void setEmergencyGroupId(String id) {
        mGroupId = id;
    }

    public void setStartTime(String time) {
        mStartTime = time;
    }

    /**
     * Sets isStop before anything else so the dismiss listener and the SMS quota handler see it.
     * Then it shows the loading dialog, cancels the emergency notification, stops every emergency
     * state and, when online, requests the SMS subscription. Navigation (back to main, reload
     * history, open history, in that order) happens only when the loading dialog is dismissed.
     */
    public void stopEmergency() {
        isStop = true;
        LoadingDialog.show(getActivity(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isStop) {
                    EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.POP_TO_MAIN));
                    EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.RELOAD_HISTORY));
                    EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.POP_TO_HISTORY));
                }
            }
        });
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.CANCEL_EMERGENCY_NOTIFICATION));
        AppFramework.getStateManager().stopAllEmergencyState();
        if (AppFramework.getNetworkManager().isConnected())
            AppFramework.getExchangeEngine().sendRetrieveSmsSubscribe();
    }
}
