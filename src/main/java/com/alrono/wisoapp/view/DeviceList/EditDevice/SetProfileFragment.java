/*
 * Runs the personal-profile step of device setup. It gathers a user name, notification email,
 * country, an end-message switch and action settings that depend on the pending device's type.
 * Values are seeded from encrypted preferences, or from saved instance state after recreation, and
 * the device type picks which setting rows are shown and what replaces "unknown" values. Picker
 * choices and permission outcomes come back through EventBus as ListItem and
 * PermissionResultEvent, between registration in onCreate and unregistration in onDestroy. Next
 * validates the form, stores it, checks the accounts permission on Android 6.0+, then opens
 * EditDeviceActivity; when that returns, a pop to the main screen is posted.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.view.Other.ListItem;
import com.alrono.wisoapp.view.Other.WisoListFragment;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

public class SetProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Preference key the account-permission request count is written to after each request.
     */
    private static final String ACCOUNT_PERMISSION_COUNT = "account_permission_count";
    /**
     * Name length cap used by the watcher's limiting branch and the count label, shown as for
     * example "3/7".
     */
    private static final int NAME_LIMIT_COUNT = 7;
    /**
     * Pending device whose deviceType decides defaults, visible rows and which settings are saved
     * on rotation; fetched in onCreate and cleared in onDestroy.
     */
    private Device mTmpDevice;
    private String mName;
    private String mCountry;
    private String mCountryShort;
    private String mNotifyEmail;
    private String mCountryCode;
    /**
     * Action values such as "silent", "alarm" or "recording", or "unknown" while unset; the
     * g-sensor setting holds "low", "mid" or "unknown".
     */
    private String mButtonAudioRecord;
    private String mWhistleAudioRecord;
    private String mGButtonAudioRecord;
    private String mGSensorSetting;
    /**
     * Counts account permission requests made by this instance; below 2 a denial offers a retry,
     * otherwise a link to app settings.
     */
    private int mAccountPermissionCount;
    /**
     * Holds "true" or "false" as a string, like mNeedEndMessage, so it can be written to
     * preferences as is.
     */
    private String mLineSettingAvailable;
    private SharedPreferences sp;
    private AQuery aq;
    private TextView mNameCountView;
    private EditText mNameEdit;
    private String mNeedEndMessage;
    private Switch mEndBox;
    private Switch mLineBox;
    private EditText mEmailEdit;
    /**
     * Kept so an earlier rationale dialog is dismissed before a new one is shown.
     */
    private android.app.AlertDialog mRationalDialog;

    /**
     * Stores each switch's state back as the string "true" or "false", matching how these values
     * are read and saved.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchCkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.equals(mEndBox)) {
                mNeedEndMessage = String.valueOf(isChecked);
            } else if (buttonView.equals(mLineBox)) {
                mLineSettingAvailable = String.valueOf(isChecked);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1008 is the one enterEditActivity uses; any result code, including a
        // cancel, posts POP_TO_MAIN and so leaves this step.
        if (requestCode == 1008) {
            EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.POP_TO_MAIN));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must precede the ListItem and PermissionResultEvent deliveries; it is
        // paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // Loads mTmpDevice before the device-type checks below rely on it.
        getTmpDevice();
        // After recreation the profile fields come from the keys written by onSaveInstanceState;
        // the action settings further down are read from preferences in both cases.
        if (savedInstanceState != null) {
            mName = savedInstanceState.getString("encryption_user_name");
            mCountry = savedInstanceState.getString("encryption_country");
            mCountryShort = savedInstanceState.getString("encryption_country_short");
            mNotifyEmail = savedInstanceState.getString("encryption_notify_email");
            mCountryCode = savedInstanceState.getString("encryption_country_code");
            mNeedEndMessage = savedInstanceState.getString("encryption_need_send_end_message");
        } else {
            mName = PreferenceCrypto.getEncryptedString(sp, "user_name", "encryption_user_name");
            mCountry = PreferenceCrypto.getEncryptedString(sp, "country", "encryption_country");
            mCountryShort = PreferenceCrypto.getEncryptedString(sp, "country_short", "encryption_country_short");
            mNotifyEmail = PreferenceCrypto.getEncryptedString(sp, "notify_email", "encryption_notify_email");
            mCountryCode = PreferenceCrypto.getEncryptedString(sp, "country_code", "encryption_country_code");
            // Defaults to "false" so Boolean.valueOf gives an unchecked switch when nothing is
            // stored.
            mNeedEndMessage = PreferenceCrypto.getEncryptedString(sp, "need_send_end_message", "encryption_need_send_end_message", String.valueOf(false));
        }
        // "unknown" marks an unset value, which the device-type branches below replace with a
        // default.
        mLineSettingAvailable = PreferenceCrypto.getEncryptedString(sp, "activate_line_setting", "encryption_activate_line_setting", "unknown");
        mButtonAudioRecord = PreferenceCrypto.getEncryptedString(sp, "activate_button_audio_record", "encryption_activate_button_audio_record", "unknown");
        mWhistleAudioRecord = PreferenceCrypto.getEncryptedString(sp, "activate_whistle_audio_record", "encryption_activate_whistle_audio_record", "unknown");
        // These two keys are read as plain preferences, not through PreferenceCrypto.
        mGButtonAudioRecord = sp.getString("g_sensor_button_audio_record", "unknown");
        mGSensorSetting = sp.getString("g_sensor_setting", "unknown");

        // Whistle-capable types get button "silent" and whistle "alarm" when unset.
        if ((mTmpDevice != null) && ("WISO".equals(mTmpDevice.deviceType) || "SafSmart Whistle".equals(mTmpDevice.deviceType) || "WHSTLR".equals(mTmpDevice.deviceType))) {
            if (mButtonAudioRecord.equals("unknown")) {
                mButtonAudioRecord = "silent";
            }
            if (mWhistleAudioRecord.equals("unknown")) {
                mWhistleAudioRecord = "alarm";
            }
        } else if (mTmpDevice != null && ("Safety Companion".equals(mTmpDevice.deviceType) || "TrendSaf".equals(mTmpDevice.deviceType))) {
            if (mButtonAudioRecord.equals("unknown")) {
                mButtonAudioRecord = "silent";
            }
        } else if (mTmpDevice != null && "PanicSaf".equals(mTmpDevice.deviceType)) {
            if (mGSensorSetting.equals("unknown")) {
                // The two literals are equal, so an unset PanicSaf sensitivity becomes "low".
                if ("australia".equals("australia")) {
                    mGSensorSetting = "low";
                } else {
                    mGSensorSetting = "mid";
                }
            }
            if (mGButtonAudioRecord.equals("unknown")) {
                mGButtonAudioRecord = "recording";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_set_profile, container, false);
        // AQuery is bound to rootView so the id lookups below search this fragment's layout.
        aq = new AQuery(getActivity(), rootView);
        aq.id(R.id.text_title).text(R.string.str_personal_profile).visibility(View.VISIBLE);
        aq.id(R.id.img_title).visibility(View.GONE);
        aq.id(R.id.info_button).visibility(View.GONE);
        aq.id(R.id.btn_next).clicked(this);

        String userName = PreferenceCrypto.getEncryptedString(sp, "user_name", "encryption_user_name");
        String notifyEmail = PreferenceCrypto.getEncryptedString(sp, "notify_email", "encryption_notify_email");

        // The literal comparison is false, so the name count label is hidden.
        mNameCountView = aq.id(R.id.text_name_count)
                .visibility("australia".equals("china") ? View.VISIBLE : View.GONE).getTextView();
        // The text from preferences is replaced on the next line by mName, which may be the
        // restored value; the formatting branch is not taken because the literals differ.
        mNameEdit = aq.id(R.id.edit_user_name).text(userName).getEditText();
        mNameEdit.setText("australia".equals("china") ?
                AppUtils.formatUserName(mName, NAME_LIMIT_COUNT) : mName);
        // The watcher acts only when the literal comparison is true, so typing does not update
        // mName; saving reads the edit text directly instead.
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ("australia".equals("china")) {
                    if (mNameEdit.getText().toString().length() > NAME_LIMIT_COUNT) {
                        // Removes the character before the cursor; typing an eighth character at
                        // the end leaves the selection at 8 and deletes the range 7 to 8.
                        s.delete(mNameEdit.getSelectionStart() - 1, mNameEdit.getSelectionEnd());
                        int length = mNameEdit.getText().toString().length();
                        mNameEdit.setText(s);
                        mNameEdit.setSelection(length);
                    }
                    mName = mNameEdit.getText().toString();
                    mNameCountView.setText(mNameEdit.getText().toString().length() + "/" + NAME_LIMIT_COUNT);
                }
            }
        });
        mNameCountView.setText(mNameEdit.getText().toString().length() + "/" + NAME_LIMIT_COUNT);

        mEmailEdit = aq.id(R.id.edit_notify_email).text(notifyEmail).getEditText();

        // Country is re-read from preferences, replacing any value restored in onCreate.
        mCountry = PreferenceCrypto.getEncryptedString(sp, "country", "encryption_country");
        if ("australia".equals("china")) {
            aq.id(R.id.view_country_divider).visibility(View.GONE);
            aq.id(R.id.layout_country).visibility(View.GONE);
            mCountry = "China";
            mCountryShort = "CN";
            mCountryCode = "86";
        } else {
            // With a stored country, name and email are refilled from the fields, replacing the
            // preference text set above with restored values when there are any.
            if (mCountry != null && mCountry.length() > 0) {
                aq.id(R.id.text_country).text(mCountry);
                mNameEdit.setText(mName);
                mEmailEdit.setText(mNotifyEmail);
            }
            aq.id(R.id.btn_set_country).clicked(this);
        }
        // Re-read from preferences here, so the switch starts from the stored value rather than a
        // restored one.
        mNeedEndMessage = PreferenceCrypto.getEncryptedString(sp, "need_send_end_message", "encryption_need_send_end_message", String.valueOf(false));
        mEndBox = (Switch) rootView.findViewById(R.id.checkbox_end_message);
        // Boolean.valueOf gives true only for "true", ignoring case, so a missing value yields an
        // unchecked switch.
        mEndBox.setChecked(Boolean.valueOf(mNeedEndMessage));
        // Attached after setChecked, so the initial state is not reported back through the
        // listener.
        mEndBox.setOnCheckedChangeListener(mSwitchCkListener);

        // An empty device type skips all row changes, leaving the layout's own visibilities.
        if ((mTmpDevice != null) && (!(mTmpDevice.deviceType.equals("")))) {
            if ("WISO".equals(mTmpDevice.deviceType) || "SafSmart Whistle".equals(mTmpDevice.deviceType) || "WHSTLR".equals(mTmpDevice.deviceType)) {
                rootView.findViewById(R.id.layout_notify_email).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layout_whistle_recording).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layout_button_recording).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layout_g_sensor_setting).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_g_sensor_button_recording).setVisibility(View.GONE);
                aq.id(R.id.btn_button_recording).clicked(this);
                // "alarm" shows the alarm label, "recording" the record label, and anything else,
                // such as the default "silent", the do-nothing label.
                aq.id(R.id.text_button_select).text(mButtonAudioRecord.equals("alarm") ? getActivity().getResources().getString(R.string.str_profile_action_alarm) : (mButtonAudioRecord.equals("recording") ? getActivity().getResources().getString(R.string.str_profile_action_record) : getActivity().getResources().getString(R.string.str_profile_action_nothing)));
                aq.id(R.id.btn_whistle_recording).clicked(this);
                aq.id(R.id.text_whistle_select).text(mWhistleAudioRecord.equals("alarm") ? getActivity().getResources().getString(R.string.str_profile_action_alarm) : (mWhistleAudioRecord.equals("recording") ? getActivity().getResources().getString(R.string.str_profile_action_record) : getActivity().getResources().getString(R.string.str_profile_action_nothing)));
            } else if (!"PanicSaf".equals(mTmpDevice.deviceType)) {
                rootView.findViewById(R.id.layout_notify_email).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_whistle_recording).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_g_sensor_setting).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_g_sensor_button_recording).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_button_recording).setVisibility(View.VISIBLE);
                aq.id(R.id.btn_button_recording).clicked(this);
                aq.id(R.id.text_button_select).text(mButtonAudioRecord.equals("alarm") ? getActivity().getResources().getString(R.string.str_profile_action_alarm) : (mButtonAudioRecord.equals("recording") ? getActivity().getResources().getString(R.string.str_profile_action_record) : getActivity().getResources().getString(R.string.str_profile_action_nothing)));
            } else {
                rootView.findViewById(R.id.layout_notify_email).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_button_recording).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_whistle_recording).setVisibility(View.GONE);

                rootView.findViewById(R.id.layout_g_sensor_setting).setVisibility(View.VISIBLE);
                aq.id(R.id.btn_g_sensor).clicked(this);
                rootView.findViewById(R.id.layout_g_sensor_button_recording).setVisibility(View.VISIBLE);
                aq.id(R.id.btn_g_sensor_button_recording).clicked(this);
                // This mapping differs from the button rows: "silent" shows the charger do-nothing
                // label and anything other than "alarm", including "recording", shows the charger
                // record label.
                aq.id(R.id.text_g_sensor_button_select).text(mGButtonAudioRecord.equals("alarm") ? getActivity().getResources().getString(R.string.str_profile_action_alarm) : (mGButtonAudioRecord.equals("silent") ? getActivity().getResources().getString(R.string.str_profile_charger_action_nothing) : getActivity().getResources().getString(R.string.str_profile_charger_action_record)));
            }
        }
        // Runs last, so mLineSettingAvailable ends up "false" whatever was read from preferences
        // in onCreate.
        setLineEnableSwitch(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the device and unregistering ensure later events no longer reach this fragment.
        mTmpDevice = null;
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(PermissionResultEvent event) {
        // 103 is the code requestAccountPermission uses for the accounts permission.
        if (event.requestCode == 103) {
            if (event.grantResults.length > 0 && event.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enterEditActivity();
            } else {
                // After the first request the count is 1, so a denial offers retry; after the
                // second it is 2 and the dialog points to app settings.
                if (mAccountPermissionCount < 2) {
                    showPermissionRational(true);
                } else {
                    showPermissionRational(false);
                }
            }
        }
    }

    /**
     * Dispatches on item.type; any type not matched is treated as a country pick, where type
     * carries the short code and value the dialing code.
     */
    public void onEventMainThread(ListItem item) {
        if ("list_type_button_recording".equals(item.type)) {
            aq.id(R.id.text_button_select).text(item.label);
            mButtonAudioRecord = item.value;
        } else if (item.type.equals("list_type_whistle_recording")) {
            aq.id(R.id.text_whistle_select).text(item.label);
            mWhistleAudioRecord = item.value;
        } else if ("list_type_g_sensor".equals(item.type)) {
            aq.id(R.id.text_g_sensor_select).text(item.label);
            mGSensorSetting = item.value;
        } else if ("list_type_g_sensor_button".equals(item.type)) {
            aq.id(R.id.text_g_sensor_button_select).text(item.label);
            mGButtonAudioRecord = item.value;
        } else {
            aq.id(R.id.text_country).text(item.label);
            mCountry = item.label;
            mCountryShort = item.type;
            mCountryCode = item.value;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only once a country with a short code is set; otherwise onCreate falls
        // back to preferences after recreation.
        if (mCountry != null && mCountry.length() > 0 && mCountryShort.length() > 0) {
            outState.putString("encryption_country", mCountry);
            outState.putString("encryption_country_short", mCountryShort);
            // Name and email are taken from the edit texts because typing does not update mName or
            // mNotifyEmail.
            outState.putString("encryption_notify_email", mEmailEdit.getEditableText().toString());
            outState.putString("encryption_country_code", mCountryCode);
            outState.putString("encryption_user_name", mNameEdit.getEditableText().toString());
            outState.putString("encryption_need_send_end_message", mNeedEndMessage);
            if (mTmpDevice != null && ("WISO".equals(mTmpDevice.deviceType) || "SafSmart Whistle".equals(mTmpDevice.deviceType) || "WHSTLR".equals(mTmpDevice.deviceType))) {
                outState.putString("encryption_activate_whistle_audio_record", mWhistleAudioRecord);
                outState.putString("encryption_activate_button_audio_record", mButtonAudioRecord);
            } else if (mTmpDevice != null && ("Safety Companion".equals(mTmpDevice.deviceType) || "TrendSaf".equals(mTmpDevice.deviceType) || "PanicSaf".equals(mTmpDevice.deviceType))) {
                outState.putString("encryption_activate_button_audio_record", mButtonAudioRecord);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                onNextClick();
                break;
            case R.id.btn_set_country:
                onBtnCountryClick();
                break;
            case R.id.btn_button_recording:
                onButtonSettingClick();
                break;
            case R.id.btn_whistle_recording:
                onWhistleSettingClick();
                break;
            case R.id.btn_g_sensor:
                onGSensorSettingClick();
                break;
            case R.id.btn_g_sensor_button_recording:
                onGButtonSettingClick();
                break;
            default:
                break;
        }
    }

    /**
     * The four action settings travel to EditDeviceActivity as extras rather than through
     * saveData; request code 1008 ties the result to onActivityResult, and the zero transitions
     * suppress the animation.
     */
    private void enterEditActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("edit_type", 1);
        bundle.putString("audio_setting_button", mButtonAudioRecord);
        bundle.putString("audio_setting_whistle", mWhistleAudioRecord);
        bundle.putString("audio_setting_g_sensor_button", mGButtonAudioRecord);
        bundle.putString("g_sensor_setting", mGSensorSetting);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(getActivity(), EditDeviceActivity.class);
        startActivityForResult(intent, 1008);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Fetches the pending device only once and reuses it afterwards.
     */
    private Device getTmpDevice() {
        if (mTmpDevice == null) {
            mTmpDevice = AppFramework.getBleDeviceManager().getNewTmpDevice();
        }
        return mTmpDevice;
    }

    /**
     * On Android 6.0+ without RECORD_AUDIO a permission request is posted with a callback that
     * opens the list only when granted, so a denial leaves the setting unchanged; older versions
     * open it directly.
     */
    private void onRecordingSettingClick(final String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            CommandEvent event = new CommandEvent<>(CommandEvent.EventType.REQUEST_AUDIO_PERMISSION);
            event.permissionListener = new PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openRecordingList(type);
                    }
                }
            };
            EventBus.getDefault().post(event);
        } else {
            openRecordingList(type);
        }
    }

    /**
     * The host adds the posted fragment; the chosen entry returns through
     * onEventMainThread(ListItem) keyed by this type string.
     */
    private void openRecordingList(String type) {
        WisoListFragment listFragment = new WisoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        listFragment.setArguments(bundle);
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, listFragment, WisoListFragment.class.getSimpleName()));
    }

    public void onWhistleSettingClick() {
        onRecordingSettingClick("list_type_whistle_recording");
    }

    public void onButtonSettingClick() {
        onRecordingSettingClick("list_type_button_recording");
    }

    /**
     * Sensitivity does not involve recording, so no audio permission is checked before opening its
     * list.
     */
    public void onGSensorSettingClick() {
        WisoListFragment listFragment = new WisoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "list_type_g_sensor");
        listFragment.setArguments(bundle);
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, listFragment, WisoListFragment.class.getSimpleName()));
    }

    public void onGButtonSettingClick() {
        onRecordingSettingClick("list_type_g_sensor_button");
    }

    public void onNextClick() {
        // Country and name are both required; data is saved before the permission check, so it
        // stays stored even if the permission is later denied.
        if (mCountry != null && mCountry.length() > 0 && mNameEdit.getEditableText().length() > 0) {
            saveData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Only Android 6.0+ needs to check account permission
                if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    enterEditActivity();
                } else {
                    requestAccountPermission();
                }
            } else {
                enterEditActivity();
            }
        } else if (mCountry == null || mCountry.length() == 0) {
            CommandEvent<String> commandEvent = new CommandEvent<>(CommandEvent.EventType.DIALOG_COMMON_ERROR);
            commandEvent.description = getActivity().getResources().getString(R.string.str_wizard_personal_file_please_fill_all_forms);
            EventBus.getDefault().post(commandEvent);
        } else if (mNameEdit.length() == 0) {
            CommandEvent<String> commandEvent = new CommandEvent<>(CommandEvent.EventType.DIALOG_COMMON_ERROR);
            commandEvent.description = getActivity().getResources().getString(R.string.str_sz_name_description);
            EventBus.getDefault().post(commandEvent);
        }
    }

    private void requestAccountPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The count is increased and stored only when requestPermissions does not throw; a
                // SecurityException is logged and nothing else happens.
                getActivity().requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 103);
                mAccountPermissionCount++;
                sp.edit().putInt(ACCOUNT_PERMISSION_COUNT, mAccountPermissionCount).apply();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes profile fields under "de_encryption_" keys through apply, which commits in the
     * background; any exception is logged and the flow continues.
     */
    private void saveData() {
        try {
            sp.edit().putString("de_encryption_activate_line_setting", mLineSettingAvailable)
                    .putString("de_encryption_user_name", mNameEdit.getEditableText().toString())
                    .putString("de_encryption_country", mCountry)
                    .putString("de_encryption_country_short", mCountryShort)
                    .putString("de_encryption_notify_email", mEmailEdit.getEditableText().toString())
                    .putString("de_encryption_country_code", mCountryCode)
                    .putString("de_encryption_need_send_end_message", mNeedEndMessage)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The selected country comes back as a ListItem with an unmatched type, handled by the country
     * branch of onEventMainThread.
     */
    public void onBtnCountryClick() {
        WisoListFragment listFragment = new WisoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "list_type_countries");
        listFragment.setArguments(bundle);
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, listFragment, WisoListFragment.class.getSimpleName()));
    }

    // The LINE setting is always disabled and its layout hidden
    private void setLineEnableSwitch(View rootView) {
        mLineSettingAvailable = String.valueOf(false);
        aq.id(R.id.layout_line_setting).visibility(View.GONE);
    }

    /**
     * With retry the positive button asks for the permission again, otherwise it opens this app's
     * details settings; getActivity is checked because the dialog or event may outlive the
     * attachment.
     */
    private void showPermissionRational(final boolean retry) {
        if (getActivity() != null) {
            if (mRationalDialog != null) {
                mRationalDialog.dismiss();
            }
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getResources().getString(R.string.str_permission_account))
                    .setPositiveButton(retry ? getActivity().getResources().getString(R.string.str_permission_retry) : getActivity().getResources().getString(R.string.str_permission_setting), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (getActivity() != null) {
                                if (retry) {
                                    requestAccountPermission();
                                } else {
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // Started on the activity, so any result goes to the
                                    // activity's onActivityResult rather than this fragment's
                                    // handler for 1008.
                                    getActivity().startActivityForResult(intent, 103);
                                }
                            }
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null);
            mRationalDialog = builder.create();
            mRationalDialog.show();
        }
    }
}
