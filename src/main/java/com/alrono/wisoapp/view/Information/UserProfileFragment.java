/*
 * Shows and edits the signed-in user's profile settings, reading them from the "wiso" shared
 * preferences in onCreate and binding them to the layout in onCreateView. Every edit (name, notify
 * email, switches, list picks) updates a field and immediately calls saveData, which rewrites all
 * settings at once and refreshes the BLE G-sensor sensitivity. Sub-screens such as the country and
 * recording-option lists are opened by posting CommandEvents on the EventBus, and their choices
 * come back as ListItem events to onEventMainThread. Promotion codes go to the exchange engine,
 * and the reply arrives as a PromoteFromEvent that drives the result dialog. The fragment is
 * registered with the EventBus from onCreate until onDestroy, so event handlers only fire in that
 * window.
 */
package com.alrono.wisoapp.view.Information;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.PromoteFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.PromoteToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;
import com.alrono.wisoapp.view.Login.BaseLoginFragment.LoginType;
import com.alrono.wisoapp.view.Other.ListItem;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.alrono.wisoapp.view.Other.WisoListFragment;
import com.directau.fyndralert.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

public class UserProfileFragment extends Fragment {

    public static final int     SUBSCRIBE_TYPE_100                  = 100;
    public static final int     SUBSCRIBE_TYPE_1200                 = 1200;

    /**
     * Maximum name length, shown in the counter as "current/7".
     */
    private static final int    NAME_LIMIT_COUNT                    =   7;

    /**
     * Error codes compared against the server's promotion reply in popErrorDialog; the first is
     * also raised locally when the typed code fails the format check.
     */
    public static final int WISO_ErrorCodePromotionCodeInvalid = -655361;
    public static final int WISO_ErrorCodePromotionCodeUserHasCode = -655362;
    public static final int WISO_ErrorCodePromotionCodeRegistered = -655363;
    public static final int WISO_ErrorCodePromotionCodeNotFound = -655364;

    private AQuery aq;
    private SharedPreferences sp;

    private Switch              mEndBox;
    private Switch              mLineBox;
    private String              mUserId;
    private String              mName;
    private String              mCountry;
    private String              mCountryShort;
    private String              mCountryCode;
    private String              mNeedEndMessage, mLineSettingAvailable;
    private String              mNotifyEmail;
    private String              mWhistleAudioRecord;
    private String              mButtonAudioRecord;
    private String              mGButtonAudioRecord;
    private String              mGSensorSetting;
    private String              mPromotionalCode;
    private int                 mLoginType;
    private TextView            mNameCountView;

    /**
     * Shared by the switches: it tells which switch fired by identity, stores the state as the
     * string "true" or "false", and saves at once.
     */
    private CompoundButton.OnCheckedChangeListener mCkListener  = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView.equals(mEndBox)){
                mNeedEndMessage = String.valueOf(isChecked);
            }else if (buttonView.equals(mLineBox)){
                mLineSettingAvailable = String.valueOf(isChecked);
            }

            saveData();
        }
    };

    public static final String   ACCOUNT_SUBSCRIBE_TYPE_FREE         = "free";
    public static final String   ACCOUNT_SUBSCRIBE_TYPE_SUBSCRIBED   = "subscribed";
    public static final String   ACCOUNT_SUBSCRIBE_TYPE_BLOCK        = "block";

    /**
     * Converts density-independent pixels to pixels for the current screen, truncating toward
     * zero; for example 30dp at density 2.0 gives 60px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Accepts exactly four digits, a dash and four letters of either case, such as "1234-abcd";
     * null returns false instead of reaching the matcher.
     */
    private boolean isFormatMatch(String checkCode) {

        if(checkCode == null) return false;

        Pattern sPromotionCode = Pattern.compile("[0-9]{4}-[a-zA-Z]{4}");
        Matcher mPromotionCode = sPromotionCode.matcher(checkCode);
        return mPromotionCode.matches();
    }

    /**
     * Called on the main thread for each ListItem posted on the EventBus, including picks made in
     * the list screens opened from here. The item type chooses which setting to update; any type
     * not matched below is treated as a country pick.
     */
    public void onEventMainThread(ListItem item){
        if("list_type_button_recording".equals(item.type)){
            aq.id(R.id.text_button_select).text(item.label);
            mButtonAudioRecord = item.value;
        }else if("list_type_whistle_recording".equals(item.type)){
            aq.id(R.id.text_whistle_select).text(item.label);
            mWhistleAudioRecord = item.value;
        }else if("list_type_g_sensor".equals(item.type)){
            aq.id(R.id.text_g_sensor_select).text(item.label);
            mGSensorSetting = item.value;
        }else if("list_type_g_sensor_button".equals(item.type)){
            aq.id(R.id.text_g_sensor_button_select).text(item.label);
            mGButtonAudioRecord = item.value;
        }else{
            // For a country item, the label is the display name, the type holds the short country
            // name and the value holds the country code.
            aq.id(R.id.text_country).text(item.label);
            mCountry = item.label;
            mCountryShort = item.type;
            mCountryCode = item.value;
        }
        saveData();
    }

    /**
     * Opens the selection list for the given setting type by asking the host, through an
     * ADD_FRAGMENT command, to add the list fragment; the chosen item comes back through
     * onEventMainThread(ListItem).
     */
    private void openRecordingOptionList(String pType){
        WisoListFragment settingSelectionFragment = new WisoListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", pType);
        settingSelectionFragment.setArguments(bundle);

        CommandEvent<Fragment> commandEvent = new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT,
                settingSelectionFragment, WisoListFragment.class.getSimpleName());
        EventBus.getDefault().post(commandEvent);
    }

    /**
     * Recording options need RECORD_AUDIO, so on Android 6.0 and later the list opens only once
     * that permission is held.
     */
    public void onRecordingSettingClick(final String recordType){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED){
                // The host handles the permission request and calls back here; the list opens only
                // when the first result is granted, so a denial leaves the screen unchanged.
                CommandEvent<?> event = new CommandEvent<>(CommandEvent.EventType.REQUEST_AUDIO_PERMISSION);
                event.permissionListener = new PermissionCallback(){
                    @Override
                    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            openRecordingOptionList(recordType);
                        }
                    }
                };
                EventBus.getDefault().post(event);

                // Returning here keeps the list from opening before the user has answered the
                // permission prompt.
                return;
            }
        }

        openRecordingOptionList(recordType);
    }

    public void onWhistleRecordSettingClick(){
        onRecordingSettingClick("list_type_whistle_recording");
    }

    public void onButtonRecordSettingClick(){
        onRecordingSettingClick("list_type_button_recording");
    }

    /**
     * Uses the permission check too, because the G-sensor button option also concerns audio
     * recording.
     */
    public void onGButtonSettingClick(){
        onRecordingSettingClick("list_type_g_sensor_button");
    }

    /**
     * Opens the G-sensor sensitivity list directly, with no permission check, unlike the recording
     * options.
     */
    public void onGSensorSettingClick(){
        WisoListFragment settingSelectionFragment = new WisoListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", "list_type_g_sensor");
        settingSelectionFragment.setArguments(bundle);

        CommandEvent<Fragment> commandEvent = new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT,
                settingSelectionFragment, WisoListFragment.class.getSimpleName());
        EventBus.getDefault().post(commandEvent);
    }

    /**
     * Writes all eleven settings in one editor transaction; apply() commits to memory at once and
     * to disk in the background. Exceptions from the write or the device update are printed and
     * swallowed, so a failed save leaves the screen as it is.
     */
    private void saveData(){
        try {

            sp
                    .edit()
                    .putString("de_encryption_activate_line_setting", mLineSettingAvailable)
                    .putString("de_encryption_user_name", mName)
                    .putString("de_encryption_country", mCountry)
                    .putString("de_encryption_country_short", mCountryShort)
                    .putString("de_encryption_notify_email", mNotifyEmail)
                    .putString("de_encryption_country_code", mCountryCode)
                    .putString("de_encryption_need_send_end_message", mNeedEndMessage)
                    .putString("de_encryption_activate_whistle_audio_record", mWhistleAudioRecord)
                    .putString("de_encryption_activate_button_audio_record", mButtonAudioRecord)
                    .putString("g_sensor_button_audio_record", mGButtonAudioRecord)
                    .putString("g_sensor_setting", mGSensorSetting)
                    .apply();

            // Runs after each save so a new G-sensor choice reaches connected devices without
            // leaving the screen.
            AppFramework.getBleDeviceManager().updateGSensorSensitivity();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the account id and puts an icon for the sign-in provider before it. mLoginType holds a
     * LoginType ordinal, so reordering that enum changes which icon is shown; a value matching no
     * branch gets no icon.
     */
    private void showLoginType() {

        TextView textEmail = aq.id(R.id.text_user_email).getTextView();
        textEmail.setText(mUserId);

        if (mLoginType == LoginType.LOGIN_TYPE_FACEBOOK.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_fb, 0, 0, 0);
        } else if (mLoginType == LoginType.LOGIN_TYPE_GOOGLE.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_google, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_YAHOO_JAPAN.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_yahoo, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_TWITTER.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_twitter, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_MIXI.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_mixi, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_YAHOO.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_yahoo, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_WEIBO.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_weibo, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_QQ.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_qq, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_QUICK.ordinal() || mLoginType == LoginType.LOGIN_TYPE_QUICK_PASS.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_profile_email, 0, 0, 0);
        }else if (mLoginType == LoginType.LOGIN_TYPE_WEIXIN.ordinal()) {
            textEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.img_user_info_wx_icon, 0, 0, 0);
        }
    }

    /**
     * Loads every setting into fields before the view is built. Each encrypted read is given a
     * plain key, an encrypted key and a default; the last three settings are read as plain
     * strings.
     */
    private void readUserSetting(){
        mUserId = PreferenceCrypto.getEncryptedString(sp, "user_id", "encryption_user_id", "");
        mName = PreferenceCrypto.getEncryptedString(sp, "user_name", "encryption_user_name", "");
        mCountry = PreferenceCrypto.getEncryptedString(sp, "country", "encryption_country", "");
        mCountryShort = PreferenceCrypto.getEncryptedString(sp, "country_short", "encryption_country_short", "");
        mNotifyEmail = PreferenceCrypto.getEncryptedString(sp, "notify_email", "encryption_notify_email", "");
        mCountryCode = PreferenceCrypto.getEncryptedString(sp, "country_code", "encryption_country_code", "");
        mNeedEndMessage = PreferenceCrypto.getEncryptedString(sp, "need_send_end_message", "encryption_need_send_end_message", "false");
        // Integer.valueOf throws NumberFormatException if the stored login type is not numeric,
        // which would stop onCreate.
        mLoginType = Integer.valueOf(PreferenceCrypto.getEncryptedString(sp, "login_type", "encryption_login_type", "10"));
        mWhistleAudioRecord = PreferenceCrypto.getEncryptedString(sp, "activate_whistle_audio_record", "encryption_activate_whistle_audio_record", "unknown");
        mButtonAudioRecord = PreferenceCrypto.getEncryptedString(sp, "activate_button_audio_record", "encryption_activate_button_audio_record", "unknown");
        mLineSettingAvailable = PreferenceCrypto.getEncryptedString(sp, "activate_line_setting", "encryption_activate_line_setting", "unknown");
        mGButtonAudioRecord = sp.getString("g_sensor_button_audio_record", "unknown");
        mGSensorSetting = sp.getString("g_sensor_setting", "unknown");
        // Kept as a field so a code entered in the dialog can be saved only after the server
        // reports success.
        mPromotionalCode = sp.getString("promotional_code", "unknown");
    }

    /**
     * Fills the name box and saves on every text change, so the stored name always follows what is
     * typed.
     */
    private void setNameText() {

        mNameCountView = aq.id(R.id.text_name_count).visibility("australia".equals("china") ? View.VISIBLE : View.GONE).getTextView();
        final EditText nameEdit = aq.id(R.id.edit_user_name).getEditText();

        String nameText = mName;

        if("australia".equals("china")){
            nameText = AppUtils.formatUserName(mName, NAME_LIMIT_COUNT);
        }

        nameEdit.setText(nameText);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if("australia".equals("china")) {

                    if (nameEdit.getText().toString().length() > UserProfileFragment.NAME_LIMIT_COUNT) {

                        // Removes the character just typed before the cursor so the name stays
                        // within the limit.
                        s.delete(nameEdit.getSelectionStart() - 1, nameEdit.getSelectionEnd());

                        int tempSelection = nameEdit.getText().toString().length();
                        // Setting the text back re-runs this watcher; the saved length puts the
                        // cursor at the end afterwards.
                        nameEdit.setText(s);
                        nameEdit.setSelection(tempSelection);
                    }

                    mName = nameEdit.getText().toString();
                    mNameCountView.setText(nameEdit.getText().toString().length() + "/" + UserProfileFragment.NAME_LIMIT_COUNT);
                }else{
                    mName = nameEdit.getText().toString();
                }

                saveData();
            }
        });

        // Sets the starting counter, for example "3/7" for a three-letter name.
        mNameCountView.setText(nameEdit.getText().toString().length() + "/" + UserProfileFragment.NAME_LIMIT_COUNT);
    }

    private void setCountry(){
        if("australia".equals("china")){
            aq.id(R.id.layout_country).visibility(View.GONE);
            aq.id(R.id.view_country_divider).visibility(View.GONE);
        }else{
            aq.id(R.id.text_country).text(mCountry);
            // AQuery finds the handler by method name through reflection, so onCountryClick must
            // keep this name and stay public.
            aq.id(R.id.btn_country).clicked(this, "onCountryClick");
        }
    }

    /**
     * Forces this setting to "false" and hides its row; the value is stored by the next saveData
     * call.
     */
    private void setLineEnableSwitch(View pView){
        mLineSettingAvailable = "false";

        aq.id(R.id.layout_line_setting).visibility(View.GONE);
    }

    private void setSubscribeOption() {

        if ("australia".equals("china")) {
            aq.id(R.id.layout_sms_recharge).visibility(View.GONE);
        }

        if ("australia".equals("iran")) {
            aq.id(R.id.btn_subscribe).visibility(View.VISIBLE);
            return;
        }
        // The subscribe button checks the network first; when connected it asks the host to
        // replace this screen with the in-app purchase list, passing this class name as the
        // origin.
        aq.id(R.id.btn_subscribe).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AppFramework.getNetworkManager().isConnected()) {

                    CommandEvent<Fragment> commandEvent = new CommandEvent<>(CommandEvent.EventType.REPLACE_FRAGMENT,
                            new IapItemListFragment(), IapItemListFragment.class.getSimpleName());
                    commandEvent.originalClassName = UserProfileFragment.class.getSimpleName();
                    EventBus.getDefault().post(commandEvent);
                }else{
                    EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));
                }
            }
        });
    }

    /**
     * Boolean.valueOf returns true only for "true" in any case, so a stored "unknown" or "false"
     * shows the switch off.
     */
    private void setEndReportOption(View pView) {
        mEndBox = (Switch) pView.findViewById(R.id.checkbox_end_message);

        mEndBox.setChecked(Boolean.valueOf(mNeedEndMessage));
        // The listener is attached after setChecked so the starting state does not trigger a save.
        mEndBox.setOnCheckedChangeListener(mCkListener);
    }

    /**
     * A setting stored as "unknown" hides its row. Otherwise the row is shown, labelled from the
     * stored value and bound to its click handler by name.
     */
    private void setRecordingOptions(View pView){
        if("unknown".equals(mWhistleAudioRecord)) {
            pView.findViewById(R.id.layout_whistle_recording).setVisibility(View.GONE);
        }else {
            pView.findViewById(R.id.layout_whistle_recording).setVisibility(View.VISIBLE);
            // "alarm" and "recording" get their own labels; any other value shows the "nothing"
            // label.
            aq.id(R.id.text_whistle_select).text(mWhistleAudioRecord.equals("alarm") ?
                    getActivity().getResources().getString(R.string.str_profile_action_alarm) :
                    (mWhistleAudioRecord.equals("recording") ? getActivity().getResources().getString(R.string.str_profile_action_record) : getActivity().getResources().getString(R.string.str_profile_action_nothing)));

            aq.id(R.id.btn_whistle_recording).clicked(this, "onWhistleRecordSettingClick");
        }

        if("unknown".equals(mButtonAudioRecord)) {
            pView.findViewById(R.id.layout_button_recording).setVisibility(View.GONE);
        }else {
            pView.findViewById(R.id.layout_button_recording).setVisibility(View.VISIBLE);
            aq.id(R.id.text_button_select).text(mButtonAudioRecord.equals("alarm") ?
                    getActivity().getResources().getString(R.string.str_profile_action_alarm) :
                    (mButtonAudioRecord.equals("recording") ? getActivity().getResources().getString(R.string.str_profile_action_record) : getActivity().getResources().getString(R.string.str_profile_action_nothing)));

            aq.id(R.id.btn_button_recording).clicked(this, "onButtonRecordSettingClick");
        }

        if("unknown".equals(mGButtonAudioRecord)){
            pView.findViewById(R.id.layout_g_sensor_button_recording).setVisibility(View.GONE);
        }else{
            pView.findViewById(R.id.layout_g_sensor_button_recording).setVisibility(View.VISIBLE);
            // This option uses different labels: "alarm" is alarm, "silent" is the charger
            // "nothing" label, and any other value is the charger "record" label.
            aq.id(R.id.text_g_sensor_button_select).text(mGButtonAudioRecord.equals("alarm") ?
                    getActivity().getResources().getString(R.string.str_profile_action_alarm) : mGButtonAudioRecord.equals("silent") ?
                    getActivity().getResources().getString(R.string.str_profile_charger_action_nothing) : getActivity().getResources().getString(R.string.str_profile_charger_action_record));

            aq.id(R.id.btn_g_sensor_button_recording).clicked(this, "onGButtonSettingClick");
        }
    }

    /**
     * Hides the row when the stored value is "unknown"; otherwise "low", "mid" and "high" get
     * their own labels, and any other value is shown as off.
     */
    private void setGSensorOptions(View pView){
        if("unknown".equals(mGSensorSetting)){
            pView.findViewById(R.id.layout_g_sensor_setting).setVisibility(View.GONE);
        }else{
            String gSensorLabel = getActivity().getResources().getString(R.string.str_profile_gsensor_off);

            if(mGSensorSetting.equals("low")){
                gSensorLabel = getActivity().getResources().getString(R.string.str_profile_gsensor_low);
            }else if (mGSensorSetting.equals("high")){
                gSensorLabel = getActivity().getResources().getString(R.string.str_profile_gsensor_high);
            }else if (mGSensorSetting.equals("mid")){
                gSensorLabel = getActivity().getResources().getString(R.string.str_profile_gsensor_mid);
            }

            pView.findViewById(R.id.layout_g_sensor_setting).setVisibility(View.VISIBLE);
            aq.id(R.id.text_g_sensor_select).text(gSensorLabel);

            aq.id(R.id.btn_g_sensor).clicked(this, "onGSensorSettingClick");
        }
    }

    /**
     * Saves on every keystroke, so the stored notify email always matches the text box.
     */
    private void setLowBatteryAlarm(){
        EditText editNotifyEmail = aq.id(R.id.edit_notify_email).getEditText();
        editNotifyEmail.setText(mNotifyEmail);

        editNotifyEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                mNotifyEmail = aq.id(R.id.edit_notify_email).getEditText().getText().toString();

                saveData();
            }
        });
    }

    /**
     * Asks for confirmation before logging out. On confirm it shows the loading dialog, logs out,
     * then asks the host to go back to the login screen; Cancel only closes the dialog.
     */
    public void onClickLogout(View pView) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.str_dialog_confirm_logout)
                .setPositiveButton(R.string.str_profile_sign_out, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        LoadingDialog.show(getActivity());
                        AppFramework.getAccountManager().logout();

                        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.POP_BACK_TO_LOGIN));
                    }
                })
                .setNegativeButton(R.string.str_cancel, null);

        builder.create();
        builder.show();
    }

    /**
     * Opens the country list; the pick returns through the fallback branch of
     * onEventMainThread(ListItem).
     */
    public void onCountryClick(){

        WisoListFragment settingSelectionFragment = new WisoListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", "list_type_countries");
        settingSelectionFragment.setArguments(bundle);

        CommandEvent<Fragment> commandEvent = new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT,
                settingSelectionFragment, WisoListFragment.class.getSimpleName());
        EventBus.getDefault().post(commandEvent);
    }

    /**
     * Handles the subscription status reply. Only the free type changes the screen, putting the
     * remaining free count into the subscription text; a null type is ignored.
     */
    public void onEventMainThread(RetrieveIapFromEvent event) {

        if (event.type != null) {
            if (event.type.equals(ACCOUNT_SUBSCRIBE_TYPE_FREE)) {

                String freeCount = String.format(getResources().getString(R.string.str_profile_sms_service_2), String.valueOf(event.free_count));

                aq.id(R.id.text_subscription).text(freeCount);
            } else if (event.type.equals(ACCOUNT_SUBSCRIBE_TYPE_SUBSCRIBED)) {
            }
        }
    }

    /**
     * Builds the promotion code dialog: a single input with side margins inside a layout, and an
     * OK button that checks the network and the code format before sending.
     */
    private void showTextDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.str_profile_promotion_code_input_content));
        final LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        input.setHint("1234-ABCD");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Reshapes the text while typing. Editing the Editable here runs this watcher again,
            // and the checks hold on that pass, so it does not loop.
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() >= 5){

                    // Example: typing "12345" gives '5' at index 4, so a dash is inserted and the
                    // text becomes "1234-5".
                    if(s.charAt(4) != '-'){
                        //Add '-'
                        s.insert(4, "-");
                    }

                    // Keeps at most nine characters, the length of a full code such as
                    // "1234-ABCD".
                    if(s.length() >= 10){
                        //Reached 8 + 1 character limit
                        s.delete(9, s.length());
                    }
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(dpToPx(30), dpToPx(0), dpToPx(30), dpToPx(0));
        input.setLayoutParams(params);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(input);
        builder.setView(layout);

        // With no network the no-connection dialog is shown and nothing is sent.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if(AppFramework.getNetworkManager().isConnected()) {
                    String code = input.getText().toString();

                    if (isFormatMatch(code)) {
                        // The code is uppercased only after the format check, so "1234-abcd" is
                        // sent as "1234-ABCD".
                        code = code.toUpperCase();
                        mPromotionalCode = code;

                        AppFramework.getExchangeEngine().sendPromotionCode(new PromoteToEvent(code));
                        // The loading dialog stays up until onEventMainThread(PromoteFromEvent)
                        // dismisses it.
                        LoadingDialog.show(getActivity());
                    } else {
                        popErrorDialog(WISO_ErrorCodePromotionCodeInvalid);
                    }
                }else{
                    EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onClickPromote(View pView) {
        showTextDialog();
    }

    /**
     * Handles the server reply to a sent promotion code. Both outcomes show a message through
     * popErrorDialog; a failure clears the pending code, and a success stores it and asks for a
     * fresh subscription status.
     */
    public void onEventMainThread(PromoteFromEvent pEvent){

        LoadingDialog.dismiss();

        if ("fail".equals(pEvent.result)) {
            popErrorDialog(pEvent.error_code);
            mPromotionalCode = "";
        }
        else if ("success".equals(pEvent.result)) {
            popErrorDialog(pEvent.error_code);
            AppFramework.getExchangeEngine().sendRetrieveSmsSubscribe();
            // The code is stored only here, after success, so a rejected code is never saved.
            sp.edit().putString("promotional_code", mPromotionalCode).apply();
        }
    }

    /**
     * Turns a promotion result code into a message and asks the host to show it; 0 gives the
     * success message. An unknown code shows the generic text with the number, for example
     * "<unknown>, code=5".
     */
    private void popErrorDialog(int errorCode){
        CommandEvent<?> commandEvent = new CommandEvent<>(CommandEvent.EventType.DIALOG_PROMOTION_CODE_ERROR);
        String message;

        switch (errorCode){
            case WISO_ErrorCodePromotionCodeInvalid:
            case WISO_ErrorCodePromotionCodeNotFound:
                message = getActivity().getResources().getString(R.string.str_err_promotion_code_invalid);
                break;
            case WISO_ErrorCodePromotionCodeRegistered:
                //Registered
                message = getActivity().getResources().getString(R.string.str_err_promotion_code_is_register);
                break;
            case WISO_ErrorCodePromotionCodeUserHasCode:
                //Account has registered
                message = getActivity().getResources().getString(R.string.str_err_promotion_code_user_has_code);
                break;
            case 0:
                //Success to register
                message = getActivity().getResources().getString(R.string.str_profile_promotion_code_register_success);
                break;

            default:
                message = String.format("%1$s, code=%2$s", getActivity().getResources().getString(R.string.str_unknown), errorCode);
                break;

        }

        commandEvent.description = message;
        commandEvent.buttonText = getActivity().getResources().getString(R.string.str_ok);
        EventBus.getDefault().post(commandEvent);
    }

    /**
     * Sets up the title bar and info button, fills each section from the loaded fields, then shows
     * or hides rows by the paired device types.
     */
    private void showUserSetting(View pView) {
        aq.id(R.id.txt_title_bat_title).text(R.string.str_profile);

        aq.id(R.id.btn_done).image(R.drawable.selector_info_btn)
                .visibility(View.VISIBLE)
                .clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //App info
                        CommandEvent<Fragment> commandEvent = new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT,
                                new AboutFragment(), AboutFragment.class.getSimpleName());
                        EventBus.getDefault().post(commandEvent);
                    }
                });

        setNameText();
        showLoginType();
        setCountry();
        setLineEnableSwitch(pView);
        setSubscribeOption();
        setEndReportOption(pView);
        setLowBatteryAlarm();
        setRecordingOptions(pView);
        setGSensorOptions(pView);

        // Device-type checks run after setRecordingOptions and setGSensorOptions, so they decide
        // the final visibility of those rows. The click handlers are still bound only by the
        // earlier calls, when the stored value is not "unknown".
        boolean wisoDeviceExist     = false;
        boolean panicSafExist       = false;
        boolean safetyCompanionExist= false;
        boolean trendSafExist       = false;

        for(Device currentDevice : AppFramework.getBleDeviceManager().getDevices()){
            if("WISO".equals(currentDevice.deviceType) || "SafSmart Whistle".equals(currentDevice.deviceType) ||
                    "WHSTLR".equals(currentDevice.deviceType)){
                wisoDeviceExist = true;
            }else if("Safety Companion".equals(currentDevice.deviceType)){
                safetyCompanionExist = true;
            }else if("PanicSaf".equals(currentDevice.deviceType)){
                panicSafExist = true;
            }else if("TrendSaf".equals(currentDevice.deviceType)){
                trendSafExist = true;
            }
        }

        // The notify email and button recording rows show if any device of the first three groups
        // is paired.
        if(!wisoDeviceExist && !safetyCompanionExist && !trendSafExist){
            aq.id(R.id.layout_notify_email).visibility(View.GONE);
            aq.id(R.id.layout_button_recording).visibility(View.GONE);
        }else{
            aq.id(R.id.layout_notify_email).visibility(View.VISIBLE);
            aq.id(R.id.layout_button_recording).visibility(View.VISIBLE);
        }

        if(wisoDeviceExist){
            aq.id(R.id.layout_whistle_recording).visibility(View.VISIBLE);
        }else{
            aq.id(R.id.layout_whistle_recording).visibility(View.GONE);
        }

        if(panicSafExist){
            aq.id(R.id.layout_g_sensor_button_recording).visibility(View.VISIBLE);
            aq.id(R.id.layout_g_sensor_setting).visibility(View.VISIBLE);
        }else{
            aq.id(R.id.layout_g_sensor_button_recording).visibility(View.GONE);
            aq.id(R.id.layout_g_sensor_setting).visibility(View.GONE);
        }

        // Both handlers are found by method name through AQuery, so onClickLogout and
        // onClickPromote must keep their names and stay public.
        aq.id(R.id.btn_log_out).clicked(this, "onClickLogout");
        aq.id(R.id.btn_promotion_code).clicked(this, "onClickPromote");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // aq must exist before showUserSetting, since every section fills its views through it.
        aq = new AQuery(getActivity(), view);

        showUserSetting(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering in onCreate, not onResume, keeps list picks and server replies arriving
        // while this fragment is behind an added list screen.
        EventBus.getDefault().register(this);
        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);

        // Settings are read here, before onCreateView, so the fields are filled when the view is
        // built.
        readUserSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!"australia".equals("china")) {
            // Each time the screen resumes it reports device information and asks again for the
            // subscription status, which updates the free count text.
            AppFramework.getExchangeEngine().sendReportDeviceInformation(AppFramework.getBleDeviceManager().getReportServerToEvent());
            AppFramework.getExchangeEngine().sendRetrieveSmsSubscribe();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters first, so this fragment gets no events after it is destroyed.
        EventBus.getDefault().unregister(this);

        // Tells the rest of the app that settings may have changed, and reloads device info so
        // edits made here take effect.
        EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DEVICE_DATA_CHANGE));

        AppFramework.getStateManager().reloadDeviceInfo();
    }
}
