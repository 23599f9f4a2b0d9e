/*
 * Scans for nearby Bluetooth LE devices whose advertised name is in a fixed set, lists them, and
 * leads the user from a picked device into setup. Scanning starts from onResume once location
 * permission (Android M and later) and location services allow it. It runs for 5 seconds and turns
 * the adapter on first if needed. Picking an unsaved device builds a pending Device, may copy
 * defaults and receivers from a saved device, then goes to profile setup or, after account
 * permission, to EditDeviceActivity. Dialogs, navigation, permission results and the chosen copy
 * source all pass through EventBus; permission asks are counted in the "wiso" preferences, so
 * after two the user is sent to app settings.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.LocationUtil;
import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.view.DeviceList.EditDevice.EditDeviceActivity;
import com.alrono.wisoapp.view.DeviceList.EditDevice.SetProfileFragment;
import com.alrono.wisoapp.view.Other.ListItem;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.alrono.wisoapp.view.Other.WisoListFragment;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceFragment extends ListFragment {
    /**
     * Static, so the flag is shared by every instance of this fragment and outlives any one of
     * them. It is set by setScanning and cleared by the stop timer, the discovery-finished
     * broadcast, a list click and onPause.
     */
    private static boolean isScanning = false;
    /**
     * Number of times the location permission has been requested. It is loaded from and written
     * back to the "wiso" preferences so the count survives restarts; at 2 or more the settings
     * dialog replaces a new request.
     */
    private int locationPermissionCount;
    /**
     * Same as the location count but for GET_ACCOUNTS; it decides between the retry and the
     * settings variants of the permission dialog.
     */
    private int accountPermissionCount;

    private AQuery aq;
    private Handler handler;
    /**
     * Cleared in onPause and set in onResume; the delayed scan start and the stop-scan timer check
     * it so they do not start a scan or show a dialog on a paused screen.
     */
    private boolean isResumed = true;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter deviceAdapter;
    private AlertDialog bluetoothOffDialog;
    private ProgressDialog progressDialog;
    private AlertDialog permissionDialog;
    //copy WISO profile
    private AlertDialog copyProfileDialog;
    private SharedPreferences preferences;
    /**
     * Device under setup, built only when the user confirms a list item; copyDeviceSettings and
     * proceedToSetup read it and would fail if it were still null.
     */
    private Device pendingDevice;

    private OnClickListener retryScanListener;
    private OnClickListener cancelListener;
    private OnClickListener profileCancelListener;
    private OnClickListener profileOkListener;

    /**
     * Only ACTION_DISCOVERY_FINISHED is acted on, although startDiscovery also subscribes to found
     * and started; it just clears the shared scanning flag.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                isScanning = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and reused by setScanning and onListItemClick, so the stop-scan callback
        // can be removed from the same queue it was posted to.
        handler = new Handler();
        //Hardware feature check
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The check does not return; setup goes on, and a null adapter is guarded later by the
            // null checks in setScanning and enableBluetoothAndScan.
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.DIALOG_NO_BLUETOOTH_FEATURE_ERROR));
        }
        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.DIALOG_NO_BLUETOOTH_FEATURE_ERROR));
        }
        preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // Missing keys default to 0, so a fresh install always gets the system permission prompt
        // first.
        locationPermissionCount = preferences.getInt("location_permission_count", 0);
        accountPermissionCount = preferences.getInt("account_permission_count", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_device_list, container, false);
        // This registration is undone in onDestroyView, so a view made again registers again.
        EventBus.getDefault().register(this);
        aq = new AQuery(getActivity(), view);
        deviceAdapter = new DeviceListAdapter(getActivity());
        aq.id(R.id.text_title).text(R.string.str_setup_wizard_device_pairing);
        setListAdapter(deviceAdapter);
        // Runtime permissions exist only from Android M; below that the location check is skipped
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // First two attempts use the system prompt; from the third on, the dialog with the
                // settings button (showRetry false) is shown, since the prompt may no longer
                // appear.
                if (locationPermissionCount < 2) {
                    requestLocationPermission();
                } else {
                    showPermissionDialog(false, getActivity().getResources().getString(R.string.str_permission_location), 102);
                }
            }
        }
        //start request Location Updates
        EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.CREATE_LOCATION_REQUEST));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1008 is the request code launchEditDevice uses for EditDeviceActivity; whatever result
        // comes back, the app returns to the main screen.
        if (requestCode == 1008) {
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.POP_TO_MAIN));
        } else if (requestCode == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    enableBluetoothAndScan();
                }
            } else {
                enableBluetoothAndScan();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Scanning needs both the permission and location services on; with the permission but
        // services off, nothing happens here and the service prompt is handled by the
        // REQUEST_LOCATION_SERVICE_ENABLE event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (LocationUtil.isLocationEnabled(getActivity())) {
                    enableBluetoothAndScan();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The hint text stays visible until enableBluetoothAndScan hides it.
                aq.id(R.id.permission_request_text).visibility(View.VISIBLE);
            }
        } else {
            enableBluetoothAndScan();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        isResumed = false;
        try {
            // The receiver is registered only in startDiscovery, so if no scan ran during this
            // resume the call throws IllegalArgumentException, which is caught and logged.
            getActivity().unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Stops the LE scan and dismisses the progress dialog; the list is then emptied so a
        // resumed screen starts from a fresh scan.
        setScanning(false);
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        if (bluetoothOffDialog != null) {
            // Clearing the retry listener makes showBluetoothOffDialog create a new one next time;
            // the dialog itself is kept and reused.
            retryScanListener = null;
            bluetoothOffDialog.dismiss();
        }
        if (copyProfileDialog != null) {
            // Both copy-profile listeners are recreated on the next showCopyProfileDialog, which
            // always builds a new dialog with them.
            profileOkListener = null;
            profileCancelListener = null;
            copyProfileDialog.dismiss();
        }
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView, so events stop reaching a fragment that has no
        // view.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(PermissionResultEvent event) {
        // Only code 103 (GET_ACCOUNTS) is handled; location results under 102 fall to default, and
        // the checks in onResume are what start scanning once it is granted.
        switch (event.requestCode) {
            case 103:
                // An empty grantResults array, which a cancelled request can return, is treated as
                // a denial.
                if (event.grantResults.length > 0 && event.grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-checks rather than launching directly, so launchEditDevice runs only when
                    // the permission is actually held.
                    checkAccountPermission();
                } else {
                    // The count was already incremented by requestAccountPermission, so a first
                    // denial sees 1 and gets the retry button, a second sees 2 and gets the
                    // settings button.
                    if (accountPermissionCount < 2) {
                        showPermissionDialog(true, getActivity().getResources().getString(R.string.str_permission_account), 103);
                    } else {
                        showPermissionDialog(false, getActivity().getResources().getString(R.string.str_permission_account), 103);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(CommandEvent event) {
        if (event.command.equals(CommandEvent.EventType.REQUEST_LOCATION_SERVICE_ENABLE)) {
            // A missing extra also reads as 0, so an intent without resultCode shows the prompt to
            // open location settings.
            int resultCode = event.intent.getIntExtra("resultCode", 0);
            switch (resultCode) {
                case 0:
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.str_check_location_service_enabled)
                            .setPositiveButton(R.string.str_ok, new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Guards the case where the fragment was detached while the
                                    // dialog was open.
                                    if (getActivity() != null)
                                        getActivity().startActivity(intent);
                                }
                            })
                            .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null).create();
                    dialog.show();
                    break;
            }
        }
    }

    /**
     * A ListItem arrives when a source device is picked in the copy list, and item.type is the
     * lookup key passed to getDevice. copyDeviceSettings continues the setup; the loading dialog
     * shows for 500 ms.
     */
    public void onEventMainThread(ListItem item) {
        // Copies from the chosen saved device into pendingDevice and continues with
        // proceedToSetup.
        copyDeviceSettings(AppFramework.getBleDeviceManager().getDevice(item.type));
        LoadingDialog.show(getActivity());
        // A new main-thread Handler is used here rather than the field, so onPause does not cancel
        // this dismissal.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                LoadingDialog.dismiss();
            }
        }, 500);


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position maps straight into the adapter list, which holds only devices that passed the
        // name filter and are not saved yet.
        final BluetoothDevice device = deviceAdapter.getDevices().get(position);
        // The adapter already skips saved devices, but one saved after it was listed is caught
        // here and reported instead of set up twice.
        if (isDeviceAdded(device.getAddress())) {
            CommandEvent event = new CommandEvent(CommandEvent.EventType.DIALOG_COMMON_ERROR);
            event.description = getActivity().getResources().getString(R.string.str_the_device_is_already_added);
            event.buttonText = getActivity().getResources().getString(R.string.str_ok);
            EventBus.getDefault().post(event);
        } else {
            if (device != null) {
                CommandEvent event = new CommandEvent(CommandEvent.EventType.DIALOG_COMMON_ERROR);
                event.description = getActivity().getResources().getString(R.string.str_sz_almost_done_description);
                event.buttonText = getActivity().getResources().getString(R.string.str_next);
                // The pending device is built only when the user confirms. deviceType comes from
                // the advertised name, which proceedToSetup matches against model strings.
                event.listener = new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deviceAdapter.clear();
                        deviceAdapter.notifyDataSetChanged();
                        pendingDevice = new Device();
                        // Both type and name take the advertised name, e.g. "PanicSaf";
                        // proceedToSetup and the model checks depend on that exact string.
                        pendingDevice.deviceType = device.getName();
                        pendingDevice.macAddress = device.getAddress();
                        pendingDevice.deviceName = device.getName();
                        // Registration time comes from AppFramework.getISOtime.
                        pendingDevice.registerDate = AppFramework.getISOtime();

                        // The pending device is handed to the BLE device manager as its temporary
                        // new device before any copy or setup step runs.
                        AppFramework.getBleDeviceManager().setTmpNewDevice(pendingDevice);
                        checkExistingDevices();


                    }
                };
                EventBus.getDefault().post(event);

                // Cancels the 5-second stop timer so it cannot later show the no-device dialog
                // while the user is on the confirmation dialog.
                if (handler != null && stopScanRunnable != null) {
                    handler.removeCallbacks(stopScanRunnable);
                }

                // The scan is stopped directly rather than through setScanning, so the progress
                // dialog is left to its own 5-second thread.
                if (isScanning) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    isScanning = false;
                }
            }
        }
    }

    /**
     * Linear search of saved devices by MAC address using exact string match; a null saved list
     * counts as not added. Also used by the adapter to hide saved devices.
     */
    private boolean isDeviceAdded(String address) {
        if (AppFramework.getBleDeviceManager().getDevices() != null) {
            for (Device d : AppFramework.getBleDeviceManager().getDevices()) {
                if (address.equals(d.macAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkExistingDevices() {
        // Any saved device at all offers the copy dialog; with none, setup goes on without
        // copying.
        if (AppFramework.getBleDeviceManager().getDevices() != null && AppFramework.getBleDeviceManager().getDevices().size() > 0) {
            showCopyProfileDialog();
        } else {
            proceedToSetup();
        }

    }

    /**
     * Precondition: pendingDevice is set. The send and trigger modes are only set on the object
     * here; the copied receivers point to it through receiver.device.
     */
    private void copyDeviceSettings(Device d) {
        pendingDevice.defaultSendMode = d.defaultSendMode;
        pendingDevice.defaultTriggerMode = d.defaultTriggerMode;
        // All receiver saves run in one ActiveAndroid transaction; if a save throws,
        // endTransaction in finally runs without setTransactionSuccessful, so none of the copies
        // are kept.
        ActiveAndroid.beginTransaction();
        try {
            if (d.getReceivers() != null) {
                for (Receiver r : d.getReceivers()) {
                    // Receivers of type 3 or 4 are left out; every other receiver becomes a new
                    // row, e.g. a device with receivers of types 1, 3 and 5 yields two copies,
                    // types 1 and 5.
                    if (3 == r.type || 4 == r.type) {
                        continue;
                    }
                    Receiver receiver = new Receiver();
                    receiver.receiverName = r.receiverName;
                    receiver.photoPath = r.photoPath;
                    receiver.detail = r.detail;
                    receiver.information = r.information;
                    receiver.device = pendingDevice;
                    receiver.type = r.type;
                    receiver.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // Runs after the transaction ends, whichever copy path led here.
        proceedToSetup();
    }

    /**
     * Routes the pending device. If the audio-record setting for its model family was never stored
     * (still the "unknown" default), profile setup comes first, and PanicSaf must get audio
     * permission before that. Otherwise the flow goes to the account permission and then
     * EditDeviceActivity. For example, deviceType "TrendSaf" with activate_button_audio_record
     * unset opens SetProfileFragment.
     */
    private void proceedToSetup() {
        // Whistle models and button models read encrypted preferences through PreferenceCrypto,
        // while PanicSaf reads plain keys; for PanicSaf an unset g_sensor_button_audio_record
        // alone is enough to send it to profile setup.
        if ((("WISO".equals(pendingDevice.deviceType) || "SafSmart Whistle".equals(pendingDevice.deviceType) || "WHSTLR".equals(pendingDevice.deviceType))
                && PreferenceCrypto.getEncryptedString(
                preferences,
                "activate_whistle_audio_record",
                "encryption_activate_whistle_audio_record", "unknown").equals("unknown"))
                || (("Safety Companion".equals(pendingDevice.deviceType) || "TrendSaf".equals(pendingDevice.deviceType))
                && PreferenceCrypto.getEncryptedString(
                preferences,
                "activate_button_audio_record",
                "encryption_activate_button_audio_record", "unknown").equals("unknown"))
                || ("PanicSaf".equals(pendingDevice.deviceType) && preferences.getString("g_sensor_setting", "unknown").equals("unknown") && preferences.getString("g_sensor_button_audio_record", "unknown").equals("unknown"))
                || ("PanicSaf".equals(pendingDevice.deviceType) && preferences.getString("g_sensor_button_audio_record", "unknown").equals("unknown"))) {
            if ("PanicSaf".equals(pendingDevice.deviceType)) {
                requestAudioPermission();
            } else {
                openSetProfile();
            }
        } else {
            // Once the model's setting exists, the profile step is skipped.
            checkAccountPermission();
        }
    }

    private void openSetProfile() {
        // Both values come back decrypted through PreferenceCrypto.
        String name = PreferenceCrypto.getEncryptedString(preferences, "user_name", "encryption_user_name");
        String countryCode = PreferenceCrypto.getEncryptedString(preferences, "country", "encryption_country");
        Bundle b = new Bundle();
        // edit_type 1 is used when either the name or the country is empty, e.g. a name with an
        // empty country still gives 1; only when both are filled is it 2.
        if (countryCode.length() == 0 || name.length() == 0) {
            b.putInt("edit_type", 1);

        } else {
            b.putInt("edit_type", 2);
        }
        b.putString("device_name", "");
        SetProfileFragment f = new SetProfileFragment();
        f.setArguments(b);
        // The profile screen replaces this one, and originalClassName tells the receiver of the
        // event which screen it came from.
        CommandEvent event = new CommandEvent(CommandEvent.EventType.REPLACE_FRAGMENT, f, SetProfileFragment.class.getSimpleName());
        event.originalClassName = AddDeviceFragment.class.getSimpleName();
        EventBus.getDefault().post(event);
    }

    /**
     * Requests audio permission before opening the profile setup.
     */
    private void requestAudioPermission() {
        // Below Android M, or when audio is already granted, the request is skipped and the
        // profile opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            CommandEvent event = new CommandEvent(CommandEvent.EventType.REQUEST_AUDIO_PERMISSION);
            event.permissionListener = new PermissionCallback() {

                @Override
                public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    // An empty result array counts as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openSetProfile();
                    } else if (requestCode == 106) {
                        preferences.edit()
                                .putString("g_sensor_button_audio_record", "silent").apply();
                        openSetProfile();
                    }
                }

            };
            EventBus.getDefault().post(event);
        } else {
            openSetProfile();
        }
    }

    private void showCopyProfileDialog() {
        // Listeners are created lazily and kept; onPause nulls them, so the next call builds fresh
        // ones.
        if (profileCancelListener == null) {
            profileCancelListener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel means no copy: setup continues with the pending device's own values.
                    proceedToSetup();
                }
            };
        }
        if (profileOkListener == null) {
            profileOkListener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showCopyWisoList();
                }
            };
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.str_sz_copy_profile_description)
                .setNegativeButton(R.string.str_cancel, profileCancelListener)
                .setPositiveButton(R.string.str_ok, profileOkListener);
        copyProfileDialog = builder.create();
        copyProfileDialog.show();
    }

    private void showCopyWisoList() {
        // With two or more saved devices the user picks the source in CopyWisoListFragment, and
        // the pick comes back as the ListItem event handled above.
        if (AppFramework.getBleDeviceManager().getDevices() != null && AppFramework.getBleDeviceManager().getDevices().size() > 1) {
            CopyWisoListFragment f = new CopyWisoListFragment();
            CommandEvent event = new CommandEvent(CommandEvent.EventType.ADD_FRAGMENT, f, WisoListFragment.class.getSimpleName());
            EventBus.getDefault().post(event);
        } else {
            // With exactly one saved device it is used as the source without asking; this path is
            // reached only after checkExistingDevices found at least one.
            copyDeviceSettings(AppFramework.getBleDeviceManager().getDevices().get(0));
        }
    }

    private void checkAccountPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                // With the permission held, EditDeviceActivity opens at once; otherwise the
                // request result arrives later as PermissionResultEvent 103.
                launchEditDevice();
            } else {
                requestAccountPermission();
            }
        } else {
            launchEditDevice();
        }
    }

    private void launchEditDevice() {
        Bundle b = new Bundle();
        // edit_type 1 is always sent here, whatever the profile state.
        b.putInt("edit_type", 1);
        Intent intent = new Intent();
        intent.putExtras(b);
        intent.setClass(getActivity(), EditDeviceActivity.class);
        // Started from the fragment, not the activity, so the result comes back to this
        // onActivityResult under 1008.
        this.startActivityForResult(intent, 1008);
        // Zero animation resources turn off the transition for this switch.
        getActivity().overridePendingTransition(0, 0);
    }

    private void enableBluetoothAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The hint is only ever shown on Android M and later, so it is hidden only there.
            aq.id(R.id.permission_request_text).visibility(View.INVISIBLE);
        }
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // The adapter is turned on without asking the user, and the 1500 ms delay gives it
                // time to come up before scanning.
                bluetoothAdapter.enable();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // A pause within the delay skips it; onResume starts the scan again.
                        if (isResumed) {
                            startDiscovery();
                        }
                    }
                }, 1500);
            } else {
                // With the adapter already on, scanning starts at once.
                startDiscovery();
            }
        }
    }


    /**
     * Posted by setScanning 5000 ms after a scan starts; if nothing was found it shows the dialog
     * asking the user to check that the device is on, but only while the screen is resumed.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(leScanCallback);
            if (deviceAdapter.getDevices() != null && deviceAdapter.getDevices().size() == 0) {
                if (isResumed) {
                    showBluetoothOffDialog();
                }
            }
            isScanning = false;
        }
    };

    /**
     * Filters LE scan results by advertised name; devices with no name are ignored, and each
     * accepted one goes through addDevice, which moves work to the main thread.
     */
    private LeScanCallback leScanCallback =
            new LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    try {
                        String deviceName = device.getName();
                        //only supported devices are shown
                        if (deviceName != null
                                && ("WISO".equals(deviceName)
                                || "SafSmart Whistle".equals(deviceName)
                                || "Safety Companion".equals(deviceName)
                                || "TrendSaf".equals(deviceName)
                                || "PanicSaf".equals(deviceName)
                        )
                                ) {
                            deviceAdapter.addDevice(device);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }


            };

    /**
     * Enabling clears the list, shows progress, schedules the 5-second stop and starts the LE
     * scan; disabling dismisses progress and stops it. A null adapter makes both a no-op.
     */
    private void setScanning(boolean enable) {
        if (bluetoothAdapter != null) {
            if (enable) {
                showScanProgress();
                deviceAdapter.clear();
                deviceAdapter.notifyDataSetChanged();
                if (handler == null) {
                    handler = new Handler();
                }
                // Removed again in onListItemClick; the delay must match the progress dialog's
                // 5-second sleep so both end together.
                handler.postDelayed(stopScanRunnable, 5000);
                isScanning = true;
                // The flag is set before startLeScan, so results arriving right away already see a
                // scan in progress.
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isScanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    private void startDiscovery() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on every scan start; onPause unregisters it once.
        this.getActivity().registerReceiver(discoveryReceiver, filter);
        setScanning(true);
    }

    private void showScanProgress() {
        // The dialog is created once and reused until setScanning(false) nulls it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.str_setup_wizard_find_devices), true);
        } else {
            progressDialog.show();
        }
        // A background thread only waits out the 5 seconds the scan runs for; the dismissal itself
        // happens after the sleep.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Read once: the main thread may null the field meanwhile.
                    ProgressDialog dialog = progressDialog;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }).start();
    }

    /**
     * The dialog is built once and reused; later calls only show it again. OK retries the scan,
     * Cancel posts POP_TO_MAIN.
     */
    private synchronized void showBluetoothOffDialog() {

        if (retryScanListener == null) {
            retryScanListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setScanning(true);
                }
            };
        }

        if (cancelListener == null) {
            cancelListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.POP_TO_MAIN));
                }
            };
        }
        if (getActivity() != null) {
            if (bluetoothOffDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.str_setup_wizard_check_wiso_is_on)
                        .setPositiveButton(R.string.str_ok, retryScanListener)
                        .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), cancelListener);
                bluetoothOffDialog = builder.create();
            }
            bluetoothOffDialog.show();
        }
    }

    private void requestAccountPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requested through the activity, so the result comes back as a
                // PermissionResultEvent with code 103 rather than to this fragment directly.
                this.getActivity().requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 103);
                // Counted and stored right after the request, so the denial handler sees the
                // updated count.
                accountPermissionCount++;
                preferences.edit().putInt("account_permission_count", accountPermissionCount).apply();
            }
        } catch (SecurityException sce) {
            sce.printStackTrace();
        }
    }

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Fine and coarse are requested together under code 102; only fine location is
                // checked elsewhere.
                this.getActivity()
                        .requestPermissions(
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, 102);
                locationPermissionCount++;
                preferences.edit().putInt("location_permission_count", locationPermissionCount).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * showRetry true gives a button that asks again with the same code; false opens this app's
     * system settings page and comes back under requestCode. Any previous permission dialog is
     * dismissed first so only one is open.
     */
    private void showPermissionDialog(final boolean showRetry, String description, final int requestCode) {
        if (getActivity() != null) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(description)
                    .setPositiveButton(showRetry ? getActivity().getResources().getString(R.string.str_permission_retry) : getActivity().getResources().getString(R.string.str_permission_setting), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null) {
                                if (showRetry) {
                                    switch (requestCode) {
                                        case 102:
                                            requestLocationPermission();
                                            break;
                                        case 103:
                                            requestAccountPermission();
                                            break;
                                    }

                                } else {
                                    Intent intent = new Intent();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // The settings page is opened from the activity with the same
                                    // request code, 102 or 103.
                                    getActivity().startActivityForResult(intent, requestCode);
                                }
                            }
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), cancelListener);
            permissionDialog = builder.create();
            permissionDialog.show();
        }
    }

    /**
     * Holds the two row views so getView does not look them up again when a row is reused.
     */
    private class DeviceViewHolder {
        TextView nameView;
        TextView addressView;

        public DeviceViewHolder(TextView nameTextView, TextView addressTextView) {
            nameView = nameTextView;
            addressView = addressTextView;
        }
    }


    /**
     * create base Adapter for add item devices
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Touched only on the main thread: addDevice posts there, and the other callers run there.
         */
        private List<BluetoothDevice> devices;
        private Activity activity;

        private DeviceListAdapter(Activity activity) {
            super();
            devices = new ArrayList<BluetoothDevice>();
            this.activity = activity;
        }

        public void addDevice(final BluetoothDevice device) {
            // Scan callbacks arrive on a non-main thread, so the add and the list refresh are
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // BluetoothDevice equality compares addresses, so repeated advertisements of
                    // the same device do not add rows; saved devices are skipped as well.
                    if (!devices.contains(device) && !isDeviceAdded(device.getAddress())) {
                        devices.add(device);
                        notifyDataSetChanged();
                    }
                }
            });

        }

        /**
         * Does not refresh the list itself; callers call notifyDataSetChanged after it.
         */
        public void clear() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        public List<BluetoothDevice> getDevices() {
            return devices;
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id; rows have no other stable key.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View vg;

            DeviceViewHolder holder;
            // A null view means a new row: inflate it and keep its holder in the tag; a recycled
            // row reuses its holder.
            if (view == null) {
                vg = activity.getLayoutInflater().inflate(R.layout.item_add_device, viewGroup, false);
                holder = new DeviceViewHolder(
                        (TextView) vg.findViewById(R.id.text_device_name),
                        (TextView) vg.findViewById(R.id.text_device_address)
                );
                vg.setTag(holder);
            } else {
                vg = view;
                holder = (DeviceViewHolder) vg.getTag();
            }

            final BluetoothDevice device = devices.get(i);
            holder.addressView.setText(device.getAddress());
            // Every row shows the same generic name string, not the advertised name; rows differ
            // only by MAC address.
            holder.nameView.setText(getResources().getString(R.string.str_generic_device_name));
            return vg;
        }


    }
}
