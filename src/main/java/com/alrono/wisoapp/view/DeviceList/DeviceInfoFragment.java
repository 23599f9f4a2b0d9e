/*
 * Shows one BLE device's details and alert receivers, and lets the user remove it or open its
 * editor. onCreate reads the name, MAC address and battery level from the arguments. Each onResume
 * or DEVICE_DATA_CHANGE event calls getData, which looks the device up by MAC, copies its status
 * into connectionState and buckets its receivers by type into receiversByType. Only when that
 * succeeds does refreshViews bind the header, info, receiver groups and grayscale from this shared
 * state. Battery and signal events update just their icons, and the edit button is gated on
 * GET_ACCOUNTS from API 23 using request code 103.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.Util.DateUtils;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.SnapshotImageListener;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.view.DeviceList.EditDevice.EditDeviceActivity;
import com.alrono.wisoapp.view.DeviceList.EditDevice.PickContactFragment;
import com.directau.fyndralert.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfoFragment extends Fragment {

    /**
     * Bound to the inflated layout in onCreateView, and every view update goes through it, so the
     * bind and update methods need onCreateView to have run first.
     */
    private AQuery query;
    private LinearLayout smsGroup;
    private LinearLayout emailGroup;
    private LinearLayout callGroup;
    private LinearLayout lineGroup;
    private LinearLayout wxGroup;
    private SharedPreferences prefs;
    /**
     * Counts how many times GET_ACCOUNTS has been requested. It is persisted under
     * account_permission_count and read back in onCreateView, and it decides between the retry
     * dialog and the settings dialog.
     */
    private int accountPermissionCount;
    /**
     * The dialog last shown by showPermissionDialog, kept so a new one can dismiss it first.
     */
    private AlertDialog permissionDialog;
    private String activateLineSetting;
    private String deviceName;
    private String deviceMacAddress;
    /**
     * Comes from the device_battery argument; Bundle.getInt gives 0 when it is absent, which shows
     * the low-battery icon while connected.
     */
    private int batteryLevel;
    /**
     * Copied from device.status in getData. A value of 1 lets updateBatteryIcon show a real level,
     * and 2 forces the low-connection signal icon.
     */
    private int connectionState;
    /**
     * Receivers keyed by type. bindActionGroups reads key 0 for sms, 1 for email, 2 for
     * call and 4 for the wx group; key 3 is collected but no group reads it.
     */
    private Map<Integer, List<Receiver>> receiversByType = new HashMap<>();
    /**
     * The manager's current record for deviceMacAddress, replaced by each getData call; it is null
     * until a lookup succeeds.
     */
    private Device device;

    /**
     * Asks the manager for a battery reading 3 seconds after the view is created. The Handler
     * belongs to the thread that creates it, here the main thread. The device is looked up again
     * at run time, so nothing is read if it is gone, is not in status 1, or is of type PanicSaf.
     */
    private void scheduleBatteryRead() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppFramework.getBleDeviceManager().getDevice(deviceMacAddress) !=
                        null && AppFramework.getBleDeviceManager().getDevice(deviceMacAddress).status ==
                        1) {
                    if(!("PanicSaf").equals(AppFramework.getBleDeviceManager().getDevice(deviceMacAddress).deviceType)){
                        AppFramework.getBleDeviceManager().readBattery(deviceMacAddress);
                    }
                }
            }
        }, 3000);
    }

    /**
     * Picks the battery drawable from the level and connectionState, and PanicSaf devices hide the
     * icon with INVISIBLE, keeping its space. Otherwise, in state 1 a value above 110 shows the
     * normal icon and anything else the low one: 120 gives normal and 110 gives low. Any other
     * state shows the unknown icon whatever the value.
     */
    private void updateBatteryIcon(int batteryValue) {
        if(!("PanicSaf").equals(device.deviceType)){
            query.id(R.id.img_battery).visibility(View.VISIBLE);
            if(1 == connectionState) {
                if (batteryValue > 110) {
                    query.id(R.id.img_battery).image(R.drawable.img_list_device_battery_icon);
                } else {
                    query.id(R.id.img_battery).image(R.drawable.img_list_device_low_battery_icon);
                }
            } else {
                query.id(R.id.img_battery).image(R.drawable.img_list_device_battery_unknown_icon);
            }
        }else {
            query.id(R.id.img_battery).visibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the group's three fixed receiver rows in list order and hides the unused ones. Only
     * sizes 1 to 3 are handled, and any other size leaves the rows as they were. The last filled
     * row gets isLastRow, so it alone shows the group divider.
     */
    private void bindReceiverGroup(LinearLayout layout, List<Receiver> receivers) {
        RelativeLayout contactOne = (RelativeLayout) layout.findViewById(R.id.layout_receiver_01);
        RelativeLayout contactTwo = (RelativeLayout) layout.findViewById(R.id.layout_receiver_02);
        RelativeLayout contactThree = (RelativeLayout) layout.findViewById(R.id.layout_receiver_03);

        switch (receivers.size()) {
            case 1:
                contactTwo.setVisibility(View.GONE);
                contactThree.setVisibility(View.GONE);
                // bind receiver one view
                bindReceiverRow(contactOne, receivers.get(0), true);
                contactOne.setVisibility(View.VISIBLE);
                break;
            case 2:
                contactThree.setVisibility(View.GONE);
                // bind receiver one view
                bindReceiverRow(contactOne, receivers.get(0), false);
                contactOne.setVisibility(View.VISIBLE);
                // bind receiver two view
                bindReceiverRow(contactTwo, receivers.get(1), true);
                contactTwo.setVisibility(View.VISIBLE);
                break;
            case 3:
                // bind receiver one view
                bindReceiverRow(contactOne, receivers.get(0), false);
                contactOne.setVisibility(View.VISIBLE);
                // bind receiver two view
                bindReceiverRow(contactTwo, receivers.get(1), false);
                contactTwo.setVisibility(View.VISIBLE);
                // bind receiver three view
                bindReceiverRow(contactThree, receivers.get(2), true);
                contactThree.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds one receiver into a row and switches the row into its device-detail form: the detail
     * text is shown, while the plain info text, light divider and result count are hidden.
     */
    private void bindReceiverRow(RelativeLayout layout, Receiver receiver, boolean isLastRow) {
        TextView actionName = (TextView) layout.findViewById(R.id.text_action_name);
        TextView actionMobileInfo = (TextView) layout.findViewById(R.id.text_device_action_info);
        layout.findViewById(R.id.text_device_action_info).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.text_action_info).setVisibility(View.GONE);
        layout.findViewById(R.id.img_light_divider).setVisibility(View.GONE);
        layout.findViewById(R.id.group_result_count).setVisibility(View.GONE);
        if(isLastRow){
            layout.findViewById(R.id.line_group_divider).setVisibility(View.VISIBLE);
        }else {
            layout.findViewById(R.id.line_group_divider).setVisibility(View.GONE);
        }
        ImageView actionPhotoView = (ImageView) layout.findViewById(R.id.img_action_photo);

        actionName.setText(receiver.receiverName);

        // line and weixin receivers load their photo from a url
        if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE.ordinal()
                || receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_WEIXIN.ordinal()) {
            // not displaying info for line or weixin
            actionMobileInfo.setText("");

            // default
            query.id(actionPhotoView).image(R.drawable.img_common_contact_photo_default);

            // For these types photoPath holds the image URL. The default photo is set first
            // so the row has an image while the load runs.
            ImageLoader.getInstance().loadImage(receiver.photoPath, new SnapshotImageListener(actionPhotoView, 146));
        } else {
            actionMobileInfo.setText(receiver.detail);

            // Here photoPath must be a numeric contact id. loadContactBitmap parses it with
            // Long.valueOf, which throws on anything else.
            loadContactPhoto(receiver.photoPath, actionPhotoView);
        }
    }

    /**
     * Appends r to the list for type, creating and storing the list on first use, so receivers
     * keep the order getReceivers gave them.
     */
    private void addReceiver(Receiver r, int type) {
        List<Receiver> receivers = receiversByType.get(type);

        if (receivers == null) {
            receivers = new ArrayList<>();
            receiversByType.put(type, receivers);
        }

        receivers.add(r);
    }

    /**
     * Draws five signal bars from a numeric string; Integer.valueOf throws NumberFormatException
     * on anything else.
     */
    private void updateSignalIcon(String deviceSignal) {
        int signalValue = Integer.valueOf(deviceSignal);
        // Bars are drawn only when the device is not in state 2 and the value is negative or at
        // least 20. State 2, or a value from 0 to 19, falls to the low-connection icon with every
        // bar empty.
        if (2 != connectionState && (signalValue < 0 || signalValue >= 20)) {
            // Each band of 20 fills one more bar: 45 fills the 20 and 40 bars, and 100 or more, or
            // any negative value, fills all five.
            if ((signalValue >= 20 && signalValue < 40)) {
                query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);
                query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal_bg);
                query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal_bg);
                query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
                query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);
            } else if ((signalValue >= 40 && signalValue < 60)) {
                query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);
                query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal_bg);
                query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
                query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);
            } else if ((signalValue >= 60 && signalValue < 80)) {
                query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);
                query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
                query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);
            } else if ((signalValue >= 80 && signalValue < 100)) {
                query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);
                query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);
            } else {
                query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon);
                query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal);
                query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal);
            }
        } else {
            query.id(R.id.img_signal).image(R.drawable.img_list_device_signal_icon__connection_low);
            query.id(R.id.img_signal_20).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_40).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_60).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_80).image(R.drawable.img_list_device_signal_bg);
            query.id(R.id.img_signal_100).image(R.drawable.img_list_device_signal_bg);
        }
    }

    /**
     * Falls back to the default contact drawable when loadContactBitmap returns null.
     */
    private void loadContactPhoto(String lookUpKey, ImageView iv) {
        Bitmap bitmap = loadContactBitmap(lookUpKey);

        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageResource(R.drawable.img_common_contact_photo_default);
        }
    }

    /**
     * Asks the user about GET_ACCOUNTS after a denial, and any earlier dialog is dismissed first
     * so only one is on screen. With shouldRetry the positive button requests the permission
     * again. Otherwise it opens this app's system details screen, where the permission can be
     * granted by hand, and Cancel just closes the dialog.
     */
    private void showPermissionDialog(final boolean shouldRetry) {
        if (getActivity() != null) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getActivity().getResources().getString(R.string.str_permission_account))
                    .setPositiveButton(shouldRetry ?
                                    getActivity().getResources().getString(R.string.str_permission_retry) :
                                    getActivity().getResources().getString(R.string.str_permission_setting)
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The click comes later than the dialog's creation, so the
                                    // activity is checked again here.
                                    if (getActivity() != null) {
                                        if (shouldRetry) {
                                            requestAccountPermission();
                                        } else {
                                            Intent i = new Intent();
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                            getActivity().startActivityForResult(i, 103);
                                        }
                                    }
                                }
                            }

                    )
                    .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null);
            permissionDialog = builder.create();
            permissionDialog.show();
        }
    }

    /**
     * On API 23 and above, the contacts provider is read only when READ_CONTACTS is granted;
     * otherwise null is returned. lookUpKey is parsed as a numeric contact id, so a non-numeric
     * key throws NumberFormatException.
     */
    private Bitmap loadContactBitmap(String lookUpKey) {
        InputStream is = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(lookUpKey));
                is = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
            }
        } else {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(lookUpKey));
            is = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
        }

        // The bitmap is decoded before the stream is closed. A failure while closing is only
        // logged, and the decoded bitmap is still returned.
        Bitmap bitmap = (is != null) ? BitmapFactory.decodeStream(is) : null;
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Fills the info card from device. The register date goes through DateUtils.parseShort and is
     * written as year/month/day, adding 1 because Calendar months start at 0, so a January date
     * shows month 1.
     */
    private void bindDeviceInfo() {
        Calendar cal = DateUtils.parseShort(this.device.registerDate);
        StringBuilder s = new StringBuilder();
        s.append(getActivity().getResources().getString(R.string.str_register_date)+" - ").append(cal.get(Calendar.YEAR) + "/").append((cal.get(Calendar.MONTH) + 1) + "/").append(cal.get(Calendar.DATE));

        query.id(R.id.text_device_name).text(this.device.deviceName);
        query.id(R.id.text_device_serial_number).text(this.device.serialNumber);
        updateBatteryIcon(batteryLevel);
        // The signal starts at 20, one bar, until an UPDATE_DEVICE_INFO_SIGNAL event replaces it;
        // in state 2 the low-connection icon is shown instead.
        updateSignalIcon("20");
        query.id(R.id.text_device_register_date).text(s.toString());

        // With no photo path the photo view is made INVISIBLE and the default image is shown in
        // its place.
        if (this.device.photoPath == null || this.device.photoPath.length() == 0) {
            query.id(R.id.img_device_photo).visibility(View.INVISIBLE);
            query.id(R.id.img_device_photo_default).visibility(View.VISIBLE);
        } else {
            query.id(R.id.img_device_photo).image(BitmapUtils.loadSnapshot(this.device.photoPath)).visibility(View.VISIBLE);
            query.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
        }
    }

    /**
     * Shows each action group that has receivers and hides the rest, reading the buckets getData
     * built.
     */
    private void bindActionGroups() {
        // bind sms group
        List<Receiver> sms = receiversByType.get(0);

        if (sms == null || sms.size() == 0) {
            smsGroup.setVisibility(View.GONE);
        } else {
            smsGroup.setVisibility(View.VISIBLE);
            bindReceiverGroup(smsGroup, sms);
        }

        // bind email group
        List<Receiver> email = receiversByType.get(1);

        if (email == null || email.size() == 0) {
            emailGroup.setVisibility(View.GONE);
        } else {
            ((TextView) emailGroup.findViewById(R.id.text_action_title)).setText(R.string.str_email);
            emailGroup.setVisibility(View.VISIBLE);
            bindReceiverGroup(emailGroup, email);
        }

        // line group is always hidden
        lineGroup.setVisibility(View.GONE);
        // bind wx group
        List<Receiver> wx = receiversByType.get(4);

        if (wx == null || wx.size() == 0) {
            wxGroup.setVisibility(View.GONE);
        } else {
            // The wx group shares its title area with line, so it shows the wx title image and
            // hides both the line image and the text title.
            wxGroup.findViewById(R.id.img_wx_title).setVisibility(View.VISIBLE);
            wxGroup.findViewById(R.id.img_line_title).setVisibility(View.GONE);
            wxGroup.findViewById(R.id.text_action_title).setVisibility(View.GONE);
            wxGroup.setVisibility(View.VISIBLE);
            bindReceiverGroup(wxGroup, wx);
        }

        // bind call group
        List<Receiver> call = receiversByType.get(2);

        if (call == null || call.size() == 0) {
            callGroup.setVisibility(View.GONE);
        } else {
            ((TextView) callGroup.findViewById(R.id.text_action_title)).setText(R.string.str_call);
            bindReceiverGroup(callGroup, call);
            callGroup.setVisibility(View.VISIBLE);
        }

        // The no-data text appears only when every group is GONE. Since lineGroup is always GONE,
        // that means sms, email, wx and call are all empty.
        if (smsGroup.getVisibility() == View.GONE && emailGroup.getVisibility() == View.GONE &&
                callGroup.getVisibility() == View.GONE && lineGroup.getVisibility() == View.GONE
                && wxGroup.getVisibility() == View.GONE) {
            query.id(R.id.text_no_data).visibility(View.VISIBLE);
        } else {
            query.id(R.id.text_no_data).visibility(View.GONE);
        }
    }

    /**
     * Sets the title to the device name and turns btn_done into the settings button.
     */
    private void bindButtons() {
        query.id(R.id.txt_title_bat_title).text(device.deviceName);
        query.id(R.id.btn_done).visibility(View.VISIBLE).image(R.drawable.selector_device_setting_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 GET_ACCOUNTS is a runtime permission, so the editor opens only once
                // it is granted. Otherwise a request starts and the answer comes back through the
                // PermissionResultEvent handler, while below 23 the editor opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        openEditDevice();
                    } else {
                        requestAccountPermission();
                    }
                } else {
                    openEditDevice();
                }
            }
        });
    }

    /**
     * Requests GET_ACCOUNTS through the activity with code 103, the code the PermissionResultEvent
     * handler matches. Each request raises accountPermissionCount and saves it, so the count
     * survives restarts. The first denial (count 1) offers a retry, and once the count reaches 2 a
     * denial sends the user to settings instead.
     */
    private void requestAccountPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getActivity().requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 103);

                accountPermissionCount++;

                prefs.edit().putInt("account_permission_count", accountPermissionCount).apply();
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts EditDeviceActivity in edit mode 2 with the name and MAC taken from this fragment's
     * arguments, and turns off the transition animation with 0, 0.
     */
    private void openEditDevice() {
        Bundle b = new Bundle();
        // edit device, type 2
        b.putInt("edit_type", 2);
        b.putString("device_name", deviceName);
        b.putString("device_mac_address", deviceMacAddress);

        Intent i = new Intent();
        i.putExtras(b);
        i.setClass(getActivity(), EditDeviceActivity.class);
        startActivity(i);

        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Rebinds every part of the screen from device and receiversByType, so it must follow a
     * successful getData. Grayscale runs last because it works on views the earlier steps have
     * already filled.
     */
    private void refreshViews() {
        bindButtons();
        bindDeviceInfo();
        bindActionGroups();
        applyGrayscale();
    }

    /**
     * Grays the info card and all five groups when the device is blocked; nothing is changed for a
     * device that is not blocked.
     */
    private void applyGrayscale() {
        if (this.device.blocked) {
            BitmapUtils.grayscale((LinearLayout) getView().findViewById(R.id.layout_device_info_group), false);
            BitmapUtils.grayscale(smsGroup, false);
            BitmapUtils.grayscale(emailGroup, false);
            BitmapUtils.grayscale(callGroup, false);
            BitmapUtils.grayscale(lineGroup, false);
            BitmapUtils.grayscale(wxGroup, false);
        }
    }

    /**
     * Looks the device up by the device_mac_address argument and regroups its receivers. Returns
     * false and leaves the views untouched when the manager has no such device, in which case
     * device is null.
     */
    protected boolean getData() {
        this.device = AppFramework.getBleDeviceManager().getDevice(getArguments().getString(("device_mac_address")));

        if (this.device == null) {

        } else {
            this.connectionState = this.device.status;

            // Cleared before regrouping so a repeated DEVICE_DATA_CHANGE does not add each
            // receiver twice.
            receiversByType.clear();

            // bind receivers
            List<Receiver> receivers = device.getReceivers();

            if (receivers != null) {
                for (Receiver r : receivers) {
                    // type values outside 0 to 4 are dropped.
                    switch (r.type){
                        case 0:
                            addReceiver(r, 0);
                            break;
                        case 1:
                            addReceiver(r, 1);
                            break;
                        case 2:
                            addReceiver(r, 2);
                            break;
                        case 3:
                            addReceiver(r, 3);
                            break;
                        case 4:
                            addReceiver(r, 4);
                            break;
                    }

                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        EventBus.getDefault().register(this);

        deviceName = getArguments().getString("device_name");
        deviceMacAddress = getArguments().getString("device_mac_address");
        batteryLevel = getArguments().getInt("device_battery");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_info, container, false);

        // init query
        query = new AQuery(getActivity(), view);

        smsGroup = (LinearLayout) view.findViewById(R.id.layout_action_sms_group);
        emailGroup = (LinearLayout) view.findViewById(R.id.layout_action_email_group);
        lineGroup = (LinearLayout) view.findViewById(R.id.layout_action_line_group);
        callGroup = (LinearLayout) view.findViewById(R.id.layout_action_call_group);
        wxGroup = (LinearLayout) view.findViewById(R.id.layout_action_wx_group);

        query.id(R.id.btn_remove).clicked(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Confirming removes the device from the manager by MAC, then posts POP_TO_MAIN
                // and DEVICE_DATA_CHANGE in that order.
                builder.setMessage(R.string.str_sz_del_device_settings)
                        .setPositiveButton(R.string.str_delete_device, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppFramework.getBleDeviceManager().removeDevice(deviceMacAddress);
                                EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.POP_TO_MAIN));
                                EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DEVICE_DATA_CHANGE));
                            }
                        })
                        .setNegativeButton(R.string.str_cancel, null);
                builder.create().show();
            }
        });
        scheduleBatteryRead();

        // Opens a private preferences file named wiso on the application context; it holds the
        // permission count read below.
        prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // line
        activateLineSetting = PreferenceCrypto.getEncryptedString(prefs ,"activate_line_setting", "encryption_activate_line_setting", "unknown");
        accountPermissionCount = prefs.getInt("account_permission_count", 0);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the answer to the request made with code 103. A grant opens the editor; a denial
     * shows the retry dialog until two requests have been made, and the settings dialog after
     * that.
     */
    public void onEventMainThread(PermissionResultEvent event) {
        if (event.requestCode == 103) {
            if (event.grantResults.length > 0 && event.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openEditDevice();
            } else {
                if (accountPermissionCount < 2) {
                    showPermissionDialog(true);
                } else {
                    showPermissionDialog(false);
                }
            }
        }
    }

    /**
     * EventBus delivers onEventMainThread calls on the main thread, so views can be touched
     * directly.
     */
    public void onEventMainThread(CommandEvent commandEvent) {
        switch (commandEvent.command) {
            // Readings of every device arrive here; only this device's are shown.
            case UPDATE_DEVICE_INFO_BATTERY:
                if (deviceMacAddress.equals(commandEvent.deviceMac))
                    updateBatteryIcon(commandEvent.deviceBattery);
                break;
            case UPDATE_DEVICE_INFO_SIGNAL:
                if (deviceMacAddress.equals(commandEvent.deviceMac))
                    updateSignalIcon(commandEvent.deviceSignal);
                break;
            case DEVICE_DATA_CHANGE:
                // Reloads the device and rebinds only if it is still found.
                if (getData()) {
                    refreshViews();
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again after returning from the edit screen, so the view is rebuilt from the
        // manager's current data.
        receiversByType.clear();

        if (getData()) {
            refreshViews();
        }
    }
}
