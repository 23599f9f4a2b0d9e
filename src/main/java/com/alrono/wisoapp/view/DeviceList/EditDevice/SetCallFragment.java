/*
 * Call-contact page of device editing, and the step that completes adding a new device. The user
 * keeps one call receiver under key 1 of the inherited receivers: picking replaces and saves it,
 * removing deletes it after confirmation, and an empty slot shows a blinking pick placeholder.
 * When the activity's done button posts CLICK_DONE_SETUP_FINISH, pairing starts behind a 45-second
 * waiting dialog; CONNECT_BLE_DEVICE_SUCCESS then stores audio settings, inserts the device,
 * reports it to the server and finishes the activity with RESULT_OK. It listens on EventBus from
 * onCreate to onDestroy, and onPause disconnects any device not yet marked active.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.androidquery.AQuery;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.Util.DeviceInfo;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusToEvent;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

public class SetCallFragment extends PickContactFragment {

    /**
     * Holds the latest dialog, either the remove confirmation or the pairing failure prompt, so
     * onPause and the failure prompt can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * True between onResume and onPause; it decides whether a pairing failure prompt may be shown.
     */
    private boolean resumed;
    private static int retryCount = 0;

    /**
     * displayType is set before any lifecycle callback, so the inherited code runs in call mode
     * from the start.
     */
    public SetCallFragment() {
        displayType = DisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL;
    }

    /**
     * OK clears the slot's views, deletes the receiver under key 1 from the database and from
     * receivers, then brings back the blinking placeholder; Cancel does nothing.
     */
    private void confirmRemoveReceiver() {
        showAlertDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        aq.id(R.id.layout_profile_01).visibility(View.GONE);
                        aq.id(R.id.text_name_01).text("");
                        aq.id(R.id.text_detail_01).text("");
                        deleteReceiverInDatabase(receivers.get(1));
                        receivers.remove(1);
                        refreshReceiverViews();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        }, getResources().getString(R.string.str_sz_del_contact_description),
                getResources().getString(R.string.str_cancel),
                getResources().getString(R.string.str_ok));
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showAlertDialog(Activity activity,
                                 DialogInterface.OnClickListener listener,
                                 String message,
                                 String negativeButton, String positiveButton) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(message).setPositiveButton(positiveButton, listener)
                .setNegativeButton(negativeButton, listener);
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the slot-0 placeholder blinking from alpha 0.1 to 1.0 every 1000 ms until
     * clearAnimation stops it in onPickResult or onCreateView.
     */
    private void refreshReceiverViews() {
        View animView = aq.id(R.id.layout_photo_00).visibility(View.VISIBLE).getView();
        AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setStartOffset(0);
        anim.setRepeatCount(Animation.INFINITE);
        animView.startAnimation(anim);
    }

    public static SetCallFragment newInstance(Bundle args) {
        SetCallFragment fragment = new SetCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so events still arrive while the page is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_contact, container, false);
        aq = new AQuery(getActivity(), view);
        aq.id(R.id.text_topic).text(R.string.str_call);
        aq.id(R.id.text_description).text(R.string.str_sz_call_description);
        aq.id(R.id.edit_message).visibility(View.GONE);
        aq.id(R.id.text_message_title).visibility(View.GONE);


        aq.id(R.id.layout_line_contact_title_bar).getView().setVisibility(View.GONE);
        // With exactly one receiver the placeholder is hidden and the profile slot filled;
        // otherwise the placeholder blinks.
        if (receivers.size() == 1) {
            View oldView = aq.id(R.id.layout_photo_00).getView();
            oldView.clearAnimation();
            oldView.setVisibility(View.GONE);
        } else {
            refreshReceiverViews();
        }
        // Both pick buttons open call-mode picking, for slot 0 and slot 1 respectively.
        aq.id(R.id.btn_pick_contact_00).clicked(new PickContactListener(DisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL, 0));
        aq.id(R.id.btn_pick_contact_01).clicked(new PickContactListener(DisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL, 1));
        aq.id(R.id.layout_profile_01).visibility((receivers.size() == 1 ? View.VISIBLE : View.GONE));
        aq.id(R.id.btn_remove_01).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveReceiver();
            }
        });


        // Photo
        if (receivers.size() == 1) {
            // Falls back to the default contact image when no photo can be loaded from the stored
            // path.
            Bitmap photo = loadContactPhoto(receivers.get(1).photoPath);
            if (photo == null)
                aq.id(R.id.img_photo_01).image(R.drawable.img_common_contact_photo_default);
            else
                aq.id(R.id.img_photo_01).image(photo);
            aq.id(R.id.text_name_01).text(receivers.get(1).receiverName);
            aq.id(R.id.text_detail_01).text(receivers.get(1).detail);
        }


        if (getArguments().getInt("edit_type") == 1
                && DeviceInfo.getDeviceName().contains("Samsung")) {

        }
        // A blocked device has the whole page drawn in grayscale.
        if (device.blocked) {
            BitmapUtils.grayscale(view, false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(CommandEvent event) {
        if (event.command.equals(CommandEvent.EventType.CLICK_DONE_SETUP_FINISH)) {
            // Bluetooth is enabled and the old GATT for deviceMac is removed before a fresh
            // connect is started.
            AppFramework.getBleDeviceManager().enableSystemBluetooth();
            AppFramework.getBleDeviceManager().deleteBluetoothGatt(deviceMac);
            // Shows the waiting dialog and begins connecting to device.macAddress.
            startPairing();
        } else if (event.command.equals(CommandEvent.EventType.CONNECT_BLE_DEVICE_SUCCESS)) {
            // Settings come from the page arguments; they are written only when both whistle and
            // button values exist, and a null g-sensor value makes the editor remove that key.
            Bundle bundle = getArguments();
            String whistleSetting = bundle.getString("audio_setting_whistle");
            String buttonSetting = bundle.getString("audio_setting_button");
            String g_sensor_button = bundle.getString("audio_setting_g_sensor_button");
            String g_sensor_setting = bundle.getString("g_sensor_setting");
            final SharedPreferences prefs = getActivity().getApplicationContext()
                    .getSharedPreferences("wiso", Context.MODE_PRIVATE);
            if (whistleSetting != null && buttonSetting != null)
                try {
                    prefs.edit()
                            .putString("de_encryption_activate_whistle_audio_record", whistleSetting)
                            .putString("de_encryption_activate_button_audio_record", buttonSetting)
                            .putString("g_sensor_button_audio_record", g_sensor_button)
                            .putString("g_sensor_setting", g_sensor_setting)
                            .apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            LoadingDialog.dismissWaitingText();
            // active must be true before finishing. Otherwise onPause would disconnect the device.
            device.active = true;
            // Status 1 is what startPairing's dismiss listener checks, so once it is set no
            // failure prompt appears.
            device.status = 1;
            AppFramework.getDatabaseHelper();
            DatabaseHelper.insertDevice(device);
            AppFramework.getBleDeviceManager().addTmpDeviceToList();
            AppFramework.getBleDeviceManager().startDiscoverService(device.macAddress);
            String deviceName = "";
            // The device type picks the server type name, e.g. "Safety Companion" gives
            // "wiso-energy-v1"; an unlisted type leaves it empty.
            if ("WISO".equals(device.deviceType) || "SafSmart Whistle".equals(device.deviceType)) {
                deviceName = "wiso-v1";
            } else if ("Safety Companion".equals(device.deviceType)) {
                deviceName = "wiso-energy-v1";
            } else if ("TrendSaf".equals(device.deviceType)) {
                deviceName = "wiso-trendsaf-v1";
            } else if ("PanicSaf".equals(device.deviceType)) {
                deviceName = "wiso-805-v";
            }
            AppFramework.getExchangeEngine()
                    .sendReportDeviceInformation(AppFramework.getBleDeviceManager().getReportServerToEvent());

            // The device information report is always sent, but a status message only for a
            // recognised type.
            if (!deviceName.equals("")) {
                DeviceStatusToEvent deviceStatusToEvent = new DeviceStatusToEvent();
                deviceStatusToEvent.mac_address = device.macAddress;
                deviceStatusToEvent.device_type = deviceName;
                AppFramework.getExchangeEngine().sendDeviceStatus(deviceStatusToEvent);
            }

            PreferenceCrypto.getEncryptedString(prefs, "activate_line_setting", "encryption_activate_line_setting");
            AppFramework.getBleDeviceManager().clearTmpNewTmpDevice();
            finishWithResult();

        }
    }

    @Override
    public void onPause() {
        // The waiting text and any dialog are closed first, and resumed is cleared so a later
        // pairing timeout shows no prompt.
        LoadingDialog.dismissWaitingText();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onPause();
        resumed = false;
        // A device that has not completed pairing is disconnected when the page pauses.
        if (!device.active) {
            AppFramework.getBleDeviceManager().disconnectWithDevice(device.macAddress);
        }
    }

    @Override
    public void onPickResult(Receiver receiver) {
        // A detail containing "@" counts as an email, anything else as a phone number, e.g. a
        // detail with only digits yields "phone_number".
        if (IsDuplicate(receiver)) {
            String type = receiver.detail.contains("@")?"email":"phone_number";
            showProfileDuplicateDialog(type);

        } else {
            // The placeholder's blink is stopped before it is hidden and the picked contact fills
            // slot 1.
            aq.id(R.id.layout_photo_00).getView().clearAnimation();
            aq.id(R.id.layout_photo_00).visibility(View.GONE);
            aq.id(R.id.layout_profile_01).visibility(View.VISIBLE);
            Bitmap photo = loadContactPhoto(receiver.photoPath);
            if (photo == null)
                aq.id(R.id.img_photo_01).image(R.drawable.img_common_contact_photo_default);
            else
                aq.id(R.id.img_photo_01).image(photo);
            aq.id(R.id.text_name_01).text(receiver.receiverName);
            aq.id(R.id.text_detail_01).text(receiver.detail);

            // Any earlier receiver under key 1 is deleted from the database before the new one
            // replaces it and is saved.
            if (receivers.get(1) != null) {
                deleteReceiverInDatabase(receivers.get(1));
            }
            receivers.put(1, receiver);
            saveToDatabase(receiver);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Waits up to 45000 ms. When the wait ends without status 1, the failure prompt follows,
     * and its OK button starts this again.
     */
    private void startPairing() {
        LoadingDialog.showTextView(getActivity(), getActivity().getResources()
                        .getString(R.string.str_sz_msg_pairing),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Status is 1 only after the success handler ran; any other value when the
                        // dialog closes counts as failure.
                        if (device.status != 1) {
                            showPairingFailedDialogIfResumed();
                        }

                    }
                }, 45000);
        retryCount = 0;
        AppFramework.getBleDeviceManager().connectWithDevice(device.macAddress);
    }

    /**
     * Returns RESULT_OK to the activity's caller with an intent naming MainActivity, then finishes
     * the hosting activity.
     */
    private void finishWithResult() {
        Intent mainIntent = new Intent(getActivity(), MainActivity.class);
        getActivity().setResult(Activity.RESULT_OK, mainIntent);
        getActivity().finish();
    }

    /**
     * The previous dialog is dismissed so only one prompt shows; while paused, neither the prompt
     * nor its retry happens.
     */
    private void showPairingFailedDialogIfResumed() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (resumed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.str_setup_wizard_check_wiso_is_on)
                    .setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            retryCount = 0;
                            startPairing();
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }
}
