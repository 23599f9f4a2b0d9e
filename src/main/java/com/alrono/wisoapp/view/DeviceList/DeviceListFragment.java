/*
 * Shows the user's registered BLE devices as a list, one row per device, with receiver counts per
 * channel, battery, signal, photo, connection and block state. Rows are plain string maps in a
 * static list that getAllDevices builds from the device manager, and the adapter renders each map
 * into a newly inflated row. EventBus events on the main thread either rebuild the whole list or
 * patch single fields through updateDeviceInfo. onResume starts battery reads, a handler loop of
 * signal reads and a server sync of LINE contacts, and onPause stops the loop. Replies with LINE
 * or WeiXin contacts replace the device's stored receivers of that type and update the row's
 * count.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.BitmapUtils;
import com.alrono.wisoapp.Util.AlarmHelper;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineContactFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineContactToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent.LineReceiver;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxContactFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxContactToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent.WxReceiver;
import com.alrono.wisoapp.view.DeviceList.EditDevice.PickContactFragment;
import com.alrono.wisoapp.view.Login.BaseLoginFragment;
import com.directau.fyndralert.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered with EventBus from onCreate to onDestroy, so the onEventMainThread overloads below
 * receive events for the whole fragment lifetime, not only while it is visible. isTopView is what
 * limits signal updates to the time the fragment is on top.
 */
public class DeviceListFragment extends Fragment {

    /**
     * Public key with two uses. In each row map its value is the device status as a string. In the
     * arguments handed to DeviceInfoFragment the same key carries the status as an int.
     */
    public static final String DEVICE_IS_CONNECTED = "device_is_connected";


    /**
     * Keys of each row map built in getAllDevices. Every value is a String, so counts, battery,
     * status and the block flag are parsed back with Integer.valueOf or compared as text when a
     * row is drawn. DEVICE_NAME and DEVICE_BATTERY are also used as argument keys for
     * DeviceInfoFragment.
     */
    private static final String DEVICE_NAME = "device_name";
    /**
     * getAllDevices fills this key with device.deviceType, and UPDATE_DEVICE_INFO_SERIAL_NUMBER
     * events overwrite it. Rows compare it with "PanicSaf" to hide the battery icon, and
     * getBattery uses it to skip battery reads.
     */
    private static final String DEVICE_SERIAL_NUMBER = "device_serial_number";
    private static final String DEVICE_MAC = "device_mac";
    private static final String DEVICE_SMS_COUNT = "sms_count";
    private static final String DEVICE_EMAIL_COUNT = "email_count";
    private static final String DEVICE_CALL_COUNT = "call_count";
    private static final String DEVICE_LINE_COUNT = "line_count";
    private static final String DEVICE_WEIXIN_COUNT = "weixin_count";
    /**
     * getAllDevices never sets this key. The value appears only after an UPDATE_DEVICE_INFO_SIGNAL
     * event, so getView draws signal bars only once one has arrived.
     */
    private static final String DEVICE_SIGNAL = "device_signal";
    private static final String DEVICE_BATTERY = "device_battery";
    private static final String DEVICE_PHOTO_PATH = "photo_path";
    private static final String DEVICE_REGISTER_DATE = "device_register_date";
    private static final String DEVICE_IS_BLOCK = "is_block";
    /**
     * Delay in milliseconds between ticks of the signal polling loop that onResume starts.
     */
    private static final int GET_DEVICE_INFORMATION_TIME = 5000;
    private static final int SYNC_LINE_CONTACTS_DURATION = 600000;

    /**
     * Static, so every instance of the fragment shares it and it outlives a single view.
     * getAllDevices clears and refills it in place, and the adapter, the click listener and the
     * event handlers all index into it. It is never reassigned in this class, so the null checks
     * on it never skip.
     */
    private static List<Map<String, String>> mDevices = new ArrayList<>();
    /**
     * Also static, and replaced each time onCreateView runs, so event handlers call
     * notifyDataSetChanged on whichever adapter was created last.
     */
    private static DeviceAdapter mDeviceAdapter;
    /**
     * True from onResume until onPause. While it is false, the signal loop stops at its next tick
     * and signal events are dropped, but battery, block and serial events still update the rows.
     */
    private static boolean isTopView = true;

    private ListView mDeviceListView;
    private AQuery aq;
    private boolean mNeedWizardBoolean;
    private SharedPreferences sp;
    private String mUserId;
    private String mLanguage;
    private String mLineAvailable;
    private boolean mWeiXinAvailable;
    /**
     * Created lazily in onResume, which runs on the main thread, so posted ticks run where the
     * list and the views are touched.
     */
    private Handler mRefreshTimer;

    /**
     * method name 			: newInstance
     * method description 	: newInstance
     */
    public static DeviceListFragment newInstance(Bundle args) {
        return new DeviceListFragment();
    }

    /**
     * Target of the add button, bound by name through AQuery in onCreateView, so it must stay
     * public with this exact signature. It posts the same ADD_FRAGMENT command as startWizard.
     */
    public void addDevice(View view) {
        /** push add device fragment */
        EventBus.getDefault().post(new CommandEvent<Fragment>(CommandEvent.EventType.ADD_FRAGMENT, new AddDeviceFragment(), AddDeviceFragment.class.getSimpleName()));
    }

    /**
     * method name 			: getAllDevices
     * method description 	: get all devices
     */
    private void getAllDevices() {
        // Clearing first means that when the device manager is missing, the list stays empty
        // rather than showing stale rows.
        if (mDevices != null) {
            mDevices.clear();
        }
        if (AppFramework.getBleDeviceManager() == null) {
            return;
        }
        final List<Device> devices = AppFramework.getBleDeviceManager().getDevices();
        if (devices != null) {
            // Builds one row per device in the manager's order. The item click handler relies on
            // this order, because it indexes the manager's list with the row position.
            for (Device device : devices) {
                int smsCount = 0;
                int emailCount = 0;
                int callCount = 0;
                int lineCount = 0;
                int weixinCount = 0;
                List<Receiver> receivers = device.getReceivers();
                if (receivers != null) {
                    for (Receiver receiver : receivers) {
                        // Counts receivers by numeric type: 0 into sms, 1 into email, 2 into call,
                        // 3 into line and 4 into weixin. Case 4 falls through to default, which
                        // only breaks, and any other type is ignored. For example, a device with
                        // receivers of types 0, 0 and 3 gets sms_count "2", line_count "1" and "0"
                        // for the rest.
                        switch (receiver.type) {
                            case 0:
                                smsCount++;
                                break;
                            case 1:
                                emailCount++;
                                break;
                            case 2:
                                callCount++;
                                break;
                            case 3:
                                lineCount++;
                                break;
                            case 4:
                                weixinCount++;
                            default:
                                break;
                        }
                    }
                }
                final Map<String, String> item = new HashMap<>();
                item.put(DEVICE_NAME, device.deviceName);
                item.put(DEVICE_SERIAL_NUMBER, device.deviceType);
                item.put(DEVICE_MAC, device.macAddress);
                item.put(DEVICE_SMS_COUNT, String.valueOf(smsCount));
                item.put(DEVICE_CALL_COUNT, String.valueOf(callCount));
                item.put(DEVICE_EMAIL_COUNT, String.valueOf(emailCount));
                item.put(DEVICE_LINE_COUNT, String.valueOf(lineCount));
                item.put(DEVICE_WEIXIN_COUNT, String.valueOf(weixinCount));
                item.put(DEVICE_PHOTO_PATH, device.photoPath);
                // The battery value comes from the stored low-battery flag, not from a live read.
                // A live value later replaces it through UPDATE_DEVICE_INFO_BATTERY events.
                item.put(DEVICE_BATTERY, getBatteryStatus(device.macAddress));
                // The status is stored as text. getView parses it: 2 gives a dimmed row with an
                // unknown battery icon, 0 gives a plain row, and any other value draws battery
                // art.
                item.put(DEVICE_IS_CONNECTED, String.valueOf(device.status));
                item.put(DEVICE_REGISTER_DATE, device.registerDate);
                item.put(DEVICE_IS_BLOCK, String.valueOf(device.blocked));
                mDevices.add(item);
            }
        }
    }

    /**
     * method name 			: getBattery
     * method description 	: get battery
     */
    private void getBattery() {
        /** get connected device batter information */
        if (mDevices == null) {
            return;
        }
        // Requests a battery read only for devices whose status is 1, skipping the "PanicSaf"
        // type, whose row hides the battery icon anyway. Each MAC must resolve to a device in the
        // manager, because getDevice's result is dereferenced directly. Replies arrive later as
        // UPDATE_DEVICE_INFO_BATTERY events.
        for (Map<String, String> map : mDevices) {
            /** get connected device battery */
            if (AppFramework.getBleDeviceManager().getDevice(map.get(DEVICE_MAC)).status == 1 && !"PanicSaf".equals(map.get(DEVICE_SERIAL_NUMBER))) {
                AppFramework.getBleDeviceManager().readBattery(map.get(DEVICE_MAC));
            }
        }
    }


    /**
     * method name 			: getGetDeviceInfo
     * method description 	: get signal
     */
    private void getGetDeviceInfo() {
        // Each tick checks isTopView first. A tick that runs after onPause therefore does nothing
        // and does not reschedule itself.
        if (!isTopView || mDevices == null) {
            return;
        }
        // Requests a signal read for every device with status 1. The value comes back as an
        // UPDATE_DEVICE_INFO_SIGNAL event, which patches the row's signal key.
        for (Map<String, String> map : mDevices) {
            /** get connected device signal */
            if (AppFramework.getBleDeviceManager().getDevice(map.get(DEVICE_MAC)).status == 1) {
                AppFramework.getBleDeviceManager().readSignal(map.get(DEVICE_MAC));
            }
        }
        // Reschedules itself, which forms a polling loop of signal reads every
        // GET_DEVICE_INFORMATION_TIME ms. onPause removes the pending tick, which ends the loop,
        // and it restarts only from onResume.
        startGetDeviceInfo(GET_DEVICE_INFORMATION_TIME);
    }


    private String getLineSettingAvailable() {
        // Reads the encrypted "activate_line_setting" value, defaulting to "unknown". The value is
        // both cached in mLineAvailable and returned.
        mLineAvailable = PreferenceCrypto.getEncryptedString(sp, "activate_line_setting", "encryption_activate_line_setting", "unknown");
        return mLineAvailable;
    }

    private void getWeiXinSettingAvailable() {
        // The stored login type is a string holding an enum ordinal, defaulting to "10".
        // mWeiXinAvailable is true only when it equals the ordinal of LOGIN_TYPE_WEIXIN, and a
        // non-numeric stored value makes Integer.valueOf throw NumberFormatException. This flag
        // picks the row layout and fills the WeiXin slot in getView.
        String loginType = PreferenceCrypto.getEncryptedString(sp, "login_type", "encryption_login_type", "10");
        mWeiXinAvailable = Integer.valueOf(loginType).intValue() == BaseLoginFragment.LoginType.LOGIN_TYPE_WEIXIN.ordinal();
    }


    /**
     * check is expired or not
     */
    private boolean isExpired(long now, long last, long duration) {
        return ((now - last) >= duration);
    }

    /**
     * startGetDeviceInfo
     */
    private void startGetDeviceInfo(int delay) {
        // Schedules a tick only when the list has rows. With no devices the loop ends, and only
        // the next onResume starts it again, not a DEVICE_DATA_CHANGE event. mRefreshTimer must
        // already exist; onResume creates it before the first call.
        if (mDevices.size() > 0) {
            mRefreshTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGetDeviceInfo();
                }
            }, delay);
        }
    }

    private void startUpdateLineContact() {
        syncReceiversWithServer();
    }

    /**
     * method name 			: needWizardDialog
     * method description 	: detect to see if it is need wizard.
     */

    private boolean needWizardDialog() {
        // Reads and clears a one-time flag. The first call while the flag is true or absent
        // returns true and writes false, so later calls return false. In onCreateView this call
        // comes first in the && chain, so the flag is used up even when the arguments do not ask
        // for the wizard.
        mNeedWizardBoolean = sp.getBoolean("need_wizard", true);
        if (mNeedWizardBoolean) {
            sp.edit().putBoolean("need_wizard", false).apply();
        }
        return mNeedWizardBoolean;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration pairs with unregister in onDestroy. EventBus rejects registering the
        // same subscriber twice, so it must not move to a callback that can run more than once per
        // instance.
        EventBus.getDefault().register(this);
        mLanguage = Locale.getDefault().getLanguage();
        // All settings, the encrypted user id and the per-MAC low-battery longs come from the
        // private "wiso" preferences file.
        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // mUserId feeds getDeviceId, which calls hashCode on it. It therefore has to be non-null
        // before onResume triggers a sync.
        mUserId = PreferenceCrypto.getEncryptedString(sp, "user_id", "encryption_user_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        aq = new AQuery(getActivity(), view);
        // clicked(this, "addDevice") finds the handler by reflection, so renaming addDevice breaks
        // the button without a compile error.
        aq.id(R.id.add_button).clicked(this, "addDevice");
        mDeviceListView = aq.id(R.id.list_device).getListView();
        // A new adapter is created each time the view is built. Because the field is static,
        // events delivered later refresh this newest adapter.
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);
        /**
         * set list item click listener
         */
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes both mDevices and the manager's current getDevices list.
                // The two line up because getAllDevices builds rows in the manager's order, as
                // long as that list has not changed since the last rebuild. The battery argument
                // is parsed from the row, so a row holding "155" passes 155.
                Map<String, String> map = mDevices.get(position);
                int deviceBattery = map != null ? Integer.valueOf(map.get(DEVICE_BATTERY)) : 0;
                /** set argument */
                final Bundle args = new Bundle();
                args.putString(DEVICE_NAME, AppFramework.getBleDeviceManager().getDevices().get(position).deviceName);
                args.putString("device_mac_address", AppFramework.getBleDeviceManager().getDevices().get(position).macAddress);
                args.putInt(DEVICE_IS_CONNECTED, AppFramework.getBleDeviceManager().getDevices().get(position).status);
                args.putInt(DEVICE_BATTERY, deviceBattery);
                /** show device info fragment */
                DeviceInfoFragment toFragment = new DeviceInfoFragment();
                toFragment.setArguments(args);
                EventBus.getDefault().post(new CommandEvent<Fragment>(CommandEvent.EventType.ADD_FRAGMENT, toFragment, DeviceInfoFragment.class.getSimpleName()));
            }
        });
        /**
         * check to show add device wizard
         */
        if (needWizardDialog() && getArguments() != null && getArguments().getBoolean("is_wizard")) {
            startWizard();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Main-thread handler for app commands. DEVICE_DATA_CHANGE rebuilds all rows. The device cases
     * patch one field of every row whose MAC equals event.deviceMac through updateDeviceInfo,
     * which also refreshes the list. SYNC_LINE_CONTACT re-sends contact requests.
     */
    public void onEventMainThread(CommandEvent event) {
        switch (event.command) {
            case DEVICE_DATA_CHANGE:
                /**
                 * update the device list
                 */
                getAllDevices();
                // Refreshes the cached LINE setting together with the rows, so the setting is
                // re-read whenever the device data changes.
                getLineSettingAvailable();
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case UPDATE_DEVICE_INFO_SIGNAL:
                /** update device signal */
                if (isTopView) {
                    updateDeviceInfo(event.deviceMac, DEVICE_SIGNAL, event.deviceSignal);
                }
                break;
            case UPDATE_DEVICE_INFO_BATTERY:
                /** update device battery */
                updateDeviceInfo(event.deviceMac, DEVICE_BATTERY, String.valueOf(event.deviceBattery));
                break;
            case UPDATE_BLOCK_DEVICE:
                /** update device block state */
                updateDeviceInfo(event.deviceMac, DEVICE_IS_BLOCK, String.valueOf(true));
                break;
            case UPDATE_DEVICE_INFO_SERIAL_NUMBER:
                updateDeviceInfo(event.deviceMac, DEVICE_SERIAL_NUMBER, event.serialNumber);
                break;
            case CLEAR_USER_DATA:
                // Clears the shared static list, so the rows stay empty until the next
                // getAllDevices call, which happens on DEVICE_DATA_CHANGE or onResume.
                mDevices.clear();
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case SYNC_LINE_CONTACT:
                syncReceiversWithServer();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the server's LINE contact list for one device. On "success" it deletes that device's
     * stored LINE receivers, inserts one Receiver per contact and sets the row's line count to the
     * number inserted. event.result must be non-null. Other results, or a MAC that the manager
     * does not know, change nothing.
     */
    public void onEventMainThread(LineContactFromEvent event) {
        if (event.result.equals("success")) {
            Device device = AppFramework.getBleDeviceManager().getDevice(event.device_mac);
            if (device != null) {
                final List<Receiver> receivers = device.getReceivers();
                /**
                 * clear device saved receiver of line
                 */
                if (receivers != null) {
                    // Deleting first makes the server list replace the stored LINE receivers
                    // rather than add to them. The type matched here is the same ordinal that new
                    // receivers get below.
                    for (Receiver receiver : receivers) {
                        if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE.ordinal()) {
                            receiver.delete();
                        }
                    }
                }
                /**
                 * save received line contacts as receivers of the device
                 */
                int lineCount = 0;
                // A null or empty contact list leaves the device with no LINE receivers and writes
                // "0" as its count. Otherwise the count equals the number of contacts inserted and
                // goes straight into the row, without rebuilding all rows.
                if (event.contacts != null && event.contacts.size() > 0) {
                    for (LineReceiver contact : event.contacts) {
                        // Field mapping: name goes into receiverName, mid_sec into detail and
                        // img_url into photoPath. The receiver is linked to the device before the
                        // insert.
                        Receiver receiver = new Receiver();
                        receiver.receiverName = contact.name;
                        receiver.detail = contact.mid_sec;
                        receiver.photoPath = contact.img_url;
                        receiver.device = device;
                        receiver.type = PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_LINE.ordinal();
                        AppFramework.getDatabaseHelper();
                        DatabaseHelper.insertReceiver(receiver);
                        lineCount++;
                    }
                }
                /** update ui */
                updateDeviceInfo(device.macAddress, DEVICE_LINE_COUNT, String.valueOf(lineCount));
            }
        }
    }

    /**
     * Same replace-then-insert flow as the LINE handler, for WeiXin contacts, with an extra null
     * check on device_mac. The count goes to weixin_count, which getView shows in the WeiXin slot.
     */
    public void onEventMainThread(WxContactFromEvent event) {
        if (event.result.equals("success")) {
            if (event.device_mac != null) {
                Device device = AppFramework.getBleDeviceManager().getDevice(event.device_mac);
                if (device != null) {

                    final List<Receiver> receivers = device.getReceivers();
                    /**
                     * clear device saved receiver of weixin
                     */
                    if (receivers != null) {
                        for (Receiver receiver : receivers) {
                            if (receiver.type == PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_WEIXIN.ordinal()) {
                                receiver.delete();
                            }
                        }
                    }
                    /**
                     * save received weixin contacts as receivers of the device
                     */
                    int weixinCount = 0;
                    if (event.contacts != null && event.contacts.size() > 0) {
                        for (WxReceiver contact : event.contacts) {
                            Receiver receiver = new Receiver();
                            // Field mapping: nickname goes into receiverName, member_id into
                            // detail and head_img_url into photoPath. The type is the WeiXin
                            // display-type ordinal that the deletion loop above matches.
                            receiver.receiverName = contact.nickname;
                            receiver.detail = contact.member_id;
                            receiver.photoPath = contact.head_img_url;
                            receiver.device = device;
                            receiver.type = PickContactFragment.DisplayType.PICK_CONTACT_DISPLAY_TYPE_WEIXIN.ordinal();
                            AppFramework.getDatabaseHelper();
                            DatabaseHelper.insertReceiver(receiver);
                            weixinCount++;
                        }
                    }
                    /** update ui */
                    updateDeviceInfo(device.macAddress, DEVICE_WEIXIN_COUNT, String.valueOf(weixinCount));
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing isTopView makes signal events be ignored until onResume; the pending tick of the
        // polling loop is removed, and onResume starts a new loop.
        isTopView = false;
        if (mRefreshTimer != null) {
            mRefreshTimer.removeCallbacksAndMessages(null);
        }
        // Cancels the alarm identified by this action string and request id whenever the fragment
        // leaves the foreground.
        AlarmHelper.cancelAlarm("com.alrono.wiso.update_line_contact", 1032);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isTopView must be true before the getGetDeviceInfo call below, which otherwise returns
        // without starting the loop.
        isTopView = true;
        // Rows are rebuilt before the sync because syncReceiversWithServer iterates mDevices to
        // send one request per device. Battery and signal reads below also walk the fresh rows.
        getAllDevices();
        syncReceiversWithServer();
        mDeviceAdapter.notifyDataSetChanged();
        /** handler for the periodic device info refresh */
        if (mRefreshTimer == null) {
            // The handler must exist before getGetDeviceInfo, because its rescheduling posts to
            // it.
            mRefreshTimer = new Handler();
        }
        getBattery();
        // Starts the signal loop: it reads now and schedules the next tick
        // GET_DEVICE_INFORMATION_TIME ms later.
        getGetDeviceInfo();
        getLineSettingAvailable();
        getWeiXinSettingAvailable();
    }

    /**
     * Maps the stored "low_battery_" + mac long to the level string that setBatteryIcons expects:
     * zero or a positive value gives "155", and a negative value gives "110". A missing entry
     * reads as 0 and gives "155", which is above 110 and selects the normal art. A stored -1 gives
     * "110", which is not above 110 and selects the low-battery art.
     */
    public String getBatteryStatus(String mac) {
        long battery = sp.getLong("low_battery_" + mac, 0L);
        String powerLevel = "";
        if (battery == 0) {
            powerLevel = String.valueOf(155); /** mean full power*/
        } else if (battery > 0) {
            powerLevel = String.valueOf(155);
        } else {
            powerLevel = String.valueOf(110);/** mean low power */
        }
        return powerLevel;
    }

    /**
     * update device info
     */
    public void updateDeviceInfo(String mac, String key, String value) {
        // Updates every row whose MAC equals mac, then refreshes the list even when no row
        // matched. Each row must hold a non-null MAC, because equals is called on the stored
        // value.
        if (mDevices != null) {
            for (Map<String, String> map : mDevices) {
                if (map.get(DEVICE_MAC).equals(mac)) {
                    map.put(key, value);
                }
            }
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a device id by joining the decimal hash of the user id and the hash of the MAC plus
     * register date. Hashes can be negative, so hashes 12 and -345 give "12-345". The same user,
     * MAC and date always give the same id.
     */
    protected String getDeviceId(String mac, String date) {
        return String.valueOf(mUserId.hashCode()) + String.valueOf((mac + date).hashCode());
    }

    private void syncLineReceivers() {
        LineContactToEvent requestContacts = null;
        // Sends one LINE contact request per row to the exchange engine. Only the last request is
        // then posted as a sticky event, and nothing is posted when there are no rows.
        for (Map<String, String> device : mDevices) {
            String mac = device.get(DEVICE_MAC);
            String date = device.get(DEVICE_REGISTER_DATE);
            String deviceId = getDeviceId(mac, date);
            requestContacts = new LineContactToEvent(deviceId, mac);
            AppFramework.getExchangeEngine().sendLineContactsEvent(requestContacts);
        }
        if (requestContacts != null) {
            EventBus.getDefault().postSticky(requestContacts);
        }
    }

    private void syncReceiversWithServer() {
        // The sync runs only when a network manager exists and reports a connection. Otherwise it
        // is skipped, with no retry from here.
        if (AppFramework.getNetworkManager() != null && AppFramework.getNetworkManager().isConnected()) {
            syncLineReceivers();
            if ("australia".equals("china")) {
                syncWeixinReceivers();
            }
        }

    }

    private void syncWeixinReceivers() {
        for (Map<String, String> device : mDevices) {
            String mac = device.get(DEVICE_MAC);
            final String date = device.get(DEVICE_REGISTER_DATE);
            final String deviceId = getDeviceId(mac, date);
            // Reads the WeiXin member id from preferences under the derived device id plus
            // "_member_id", defaulting to an empty string. One request per row carries the device
            // id, member id and MAC.
            final String memberId = sp.getString(deviceId + "_member_id", "");
            WxContactToEvent requestContacts = new WxContactToEvent();
            requestContacts.device_id = deviceId;
            requestContacts.member_id = memberId;
            requestContacts.device_mac = mac;
            AppFramework.getExchangeEngine().sendWxContactEvent(requestContacts);
        }
    }

    /**
     * Pushes AddDeviceFragment through the same ADD_FRAGMENT command that addDevice posts.
     */
    private void startWizard() {
        EventBus.getDefault().post(new CommandEvent<Fragment>(CommandEvent.EventType.ADD_FRAGMENT, new AddDeviceFragment(), AddDeviceFragment.class.getSimpleName()));
    }

    /**
     * class name 			: DeviceAdapter
     * method description 	: device adapter
     */
    private class DeviceAdapter extends BaseAdapter {
        /**
         * Padding of the SMS background. bindViews reads it from each newly inflated row, and
         * getView applies it back right after, so the values always belong to the row being drawn.
         */
        private int paddingStart;
        private int paddingTop;
        private int paddingBottom;

        /**
         * method name 			: DeviceAdapter
         * method description 	: constructor.
         */
        public DeviceAdapter() {
        }

        @Override
        public int getCount() {
            // Count and items come straight from the static mDevices, and item ids are positions.
            // Any change to that list therefore needs notifyDataSetChanged before the next layout.
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call without using convertView. Alpha, grayscale and
            // color filters set on one row therefore never carry over to another.
            View view;
            // When WeiXin login is active, the item_device_list_line layout is used, and its line
            // slot shows the WeiXin count.
            if (mWeiXinAvailable) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_device_list_line, null);
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_device_list, null);
            }
            /** bind widget */
            final ItemViewHolder holder = new ItemViewHolder();
            bindViews(view, holder);
            /** set view tag for roving */
            view.setTag(holder);
            AQuery aQuery = new AQuery(view);
            // Counts are parsed from their string form each time. A zero SMS or email count
            // selects the disabled icon, and a call count above zero selects the enabled call
            // icon.
            Map<String, String> map = mDevices.get(position);
            holder.deviceNameText.setText(map.get(DEVICE_NAME));
            // The second text shows the MAC address, not the value stored under the serial-number
            // key.
            holder.serialNumberText.setText(map.get(DEVICE_MAC));
            /** set sms */
            if (Integer.valueOf(map.get(DEVICE_SMS_COUNT)) == 0) {
                aQuery.id(R.id.img_icon_sms).image(R.drawable.img_list_device_sms_icon_disable);
            } else {
                aQuery.id(R.id.img_icon_sms).image(R.drawable.img_list_device_sms_icon);
            }
            holder.smsCountText.setText(map.get(DEVICE_SMS_COUNT));
            /** set email */
            if (Integer.valueOf(map.get(DEVICE_EMAIL_COUNT)) == 0) {
                aQuery.id(R.id.img_icon_email).image(R.drawable.img_list_device_email_icon_disable);
            } else {
                aQuery.id(R.id.img_icon_email).image(R.drawable.img_list_device_email_icon);
            }
            holder.emailCountText.setText(map.get(DEVICE_EMAIL_COUNT));
            /** set line */
            if (mWeiXinAvailable) {
                // The WeiXin icon gets a multiply color filter when the count is zero or less and
                // is left unfiltered when the count is positive.
                ImageView imageView = aQuery.id(R.id.img_icon_line).image(R.drawable.img_list_device_wx_icon).getImageView();
                if (Integer.valueOf(map.get(DEVICE_WEIXIN_COUNT)) > 0) {
                    imageView.getDrawable().clearColorFilter();
                } else {
                    imageView.getDrawable().setColorFilter(0xFF6997C0, PorterDuff.Mode.MULTIPLY);
                }
                holder.lineCountText.setText(map.get(DEVICE_WEIXIN_COUNT));
            }
            /** set call */
            if (Integer.valueOf(map.get(DEVICE_CALL_COUNT)) > 0) {
                aQuery.id(R.id.img_icon_call).image(R.drawable.img_list_device_call_icon);
            } else {
                aQuery.id(R.id.img_icon_call).image(R.drawable.img_list_device_call_icon_disable);
            }
            /** set signal */
            if (map.get(DEVICE_SIGNAL) != null) {
                setSignalIcons(holder, map.get(DEVICE_SIGNAL));
            }
            /** set photo */
            String filePath = map.get(DEVICE_PHOTO_PATH);
            // A non-empty photo path shows the loaded snapshot and hides the default image. A null
            // or empty path shows the default image instead.
            if (filePath != null && filePath.length() > 0) {
                /** show device photo */
                aQuery.id(R.id.img_device_photo).image(BitmapUtils.loadSnapshot(filePath)).visibility(View.VISIBLE);
                /** hide device default photo */
                aQuery.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
            } else {
                aQuery.id(R.id.img_device_photo).visibility(View.INVISIBLE);
                aQuery.id(R.id.img_device_photo_default).visibility(View.VISIBLE);
            }
            aQuery.id(R.id.img_battery).visibility(View.VISIBLE);
            // The connection state selects the row style. 2 dims the row to half alpha, shows the
            // unknown battery icon and forces the signal to "0", which overrides any signal drawn
            // above and leaves all bars empty. 0 keeps full alpha without touching battery art.
            // Any other value draws battery art from the row's battery level.
            int connectionState = Integer.valueOf(map.get(DEVICE_IS_CONNECTED));
            if (connectionState == 2) {
                view.setAlpha(0.5f);
                holder.batteryIcon.setImageResource(R.drawable.img_list_device_battery_unknown_icon);
                setSignalIcons(holder, "0");
            } else if (connectionState == 0) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(1f);
                setBatteryIcons(holder, map.get(DEVICE_BATTERY));
            }
            // The battery icon was made visible above and is hidden again for this device type,
            // matching getBattery, which never reads its battery.
            if ("PanicSaf".equals(map.get(DEVICE_SERIAL_NUMBER))) {
                aQuery.id(R.id.img_battery).visibility(View.INVISIBLE);
            }
            // For "fa", the start padding becomes 0 and is applied as relative padding. Other
            // languages keep the inflated start padding and get an end padding of 0.
            if (!mLanguage.equals("fa")) {
                holder.smsBackground.setPadding(paddingStart, paddingTop, 0, paddingBottom);
            } else {
                holder.smsBackground.setPaddingRelative(0, paddingTop, 0, paddingBottom);
            }
            // Blocked rows show "[Block]" before the name and have their backgrounds grayscaled.
            // The flag is always a non-null string because getAllDevices stores it with
            // String.valueOf and events store "true".
            if (map.get(DEVICE_IS_BLOCK).equals("true")) {
                String name = "[Block]" + map.get(DEVICE_NAME);
                holder.deviceNameText.setText(name);
                BitmapUtils.grayscale(view, false);
                BitmapUtils.grayscale(holder.smsBackground, true);
                BitmapUtils.grayscale(holder.emailBackground, true);
                BitmapUtils.grayscale(holder.lineBackground, true);
                BitmapUtils.grayscale(holder.callBackground, true);
                BitmapUtils.grayscale(holder.callBackgroundIcon, true);
            }
            return view;
        }

        /**
         * Fills the holder by view id. It must run before getView touches the holder or uses the
         * padding fields, because it also captures the SMS padding from this row.
         */
        private void bindViews(View mContentView, ItemViewHolder holder) {
            holder.deviceNameText = (TextView) mContentView.findViewById(R.id.text_device_name);
            holder.serialNumberText = (TextView) mContentView.findViewById(R.id.text_device_serial_number);
            holder.smsCountText = (TextView) mContentView.findViewById(R.id.btn_sms);
            holder.emailCountText = (TextView) mContentView.findViewById(R.id.btn_email);
            holder.lineCountText = (TextView) mContentView.findViewById(R.id.btn_line);
            holder.emailIcon = (ImageView) mContentView.findViewById(R.id.img_icon_email);
            holder.smsIcon = (ImageView) mContentView.findViewById(R.id.img_icon_sms);
            holder.callIcon = (ImageView) mContentView.findViewById(R.id.img_icon_call);
            holder.lineIcon = (ImageView) mContentView.findViewById(R.id.img_icon_line);
            holder.devicePhoto = (ImageView) mContentView.findViewById(R.id.img_device_photo);
            holder.batteryIcon = (ImageView) mContentView.findViewById(R.id.img_battery);
            holder.itemBackground = (ImageView) mContentView.findViewById(R.id.image_item_background);
            holder.smsBackground = (LinearLayout) mContentView.findViewById(R.id.layout_sms_background);
            holder.emailBackground = (LinearLayout) mContentView.findViewById(R.id.layout_email_background);
            holder.callBackgroundIcon = (ImageView) mContentView.findViewById(R.id.img_call_background);
            holder.callBackground = (RelativeLayout) mContentView.findViewById(R.id.layout_call_background);
            holder.lineBackground = (LinearLayout) mContentView.findViewById(R.id.layout_line_background);
            /** set sms layout paddingStart */
            if (!mLanguage.equals("fa")) {
                // For "fa" the start padding is recorded as 0, so getView's relative padding has
                // no start inset.
                paddingStart = holder.smsBackground.getPaddingStart();
            } else {
                paddingStart = 0;
            }
            paddingTop = holder.smsBackground.getPaddingTop();
            paddingBottom = holder.smsBackground.getPaddingBottom();

            holder.signalIcon = (ImageView) mContentView.findViewById(R.id.img_signal);
            holder.signalBar20 = (ImageView) mContentView.findViewById(R.id.img_signal_20);
            holder.signalBar40 = (ImageView) mContentView.findViewById(R.id.img_signal_40);
            holder.signalBar60 = (ImageView) mContentView.findViewById(R.id.img_signal_60);
            holder.signalBar80 = (ImageView) mContentView.findViewById(R.id.img_signal_80);
            holder.signalBar100 = (ImageView) mContentView.findViewById(R.id.img_signal_100);
        }

        /**
         * Picks battery and background art from the level. 0 shows only the unknown icon. Above
         * 110 selects the normal set, and anything else, including 110 and negatives, selects the
         * low set, so "155" picks normal and "110" picks low. The WeiXin branch also sets the line
         * background and puts call art on callBackgroundIcon; the other branch puts it on
         * callBackground. For "fa" the SMS and call art are swapped.
         */
        private void setBatteryIcons(ItemViewHolder holder, String batteryStatus) {
            int batStatus = Integer.valueOf(batteryStatus);
            if (batStatus == 0) {
                holder.batteryIcon.setImageResource(R.drawable.img_list_device_battery_unknown_icon);
            } else {
                if (mWeiXinAvailable) {
                    if (batStatus > 110) {
                        holder.batteryIcon.setImageResource(R.drawable.img_list_device_battery_icon);
                        holder.itemBackground.setImageResource(R.drawable.img_list_device_bg);
                        holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email);
                        /** set line background*/
                        holder.lineBackground.setBackgroundResource(R.drawable.img_list_device_email);
                        if (!mLanguage.equals("fa")) {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms);
                            holder.callBackgroundIcon.setBackgroundResource(R.drawable.img_list_device_call);
                        } else {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_call);
                            holder.callBackgroundIcon.setBackgroundResource(R.drawable.img_list_device_sms);
                        }
                    } else {
                        holder.batteryIcon.setImageResource(R.drawable.img_list_device_low_battery_icon);
                        holder.itemBackground.setImageResource(R.drawable.img_list_device_bg_battery_low);
                        holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email_low_battery);
                        /** set line background*/
                        holder.lineBackground.setBackgroundResource(R.drawable.img_list_device_email_low_battery);
                        if (!mLanguage.equals("fa")) {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms_low_battery);
                            holder.callBackgroundIcon.setBackgroundResource(R.drawable.img_list_device_call_low_battery);
                        } else {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_call_low_battery);
                            holder.callBackgroundIcon.setBackgroundResource(R.drawable.img_list_device_sms_low_battery);
                        }
                    }
                } else {
                    if (batStatus > 110) {
                        holder.batteryIcon.setImageResource(R.drawable.img_list_device_battery_icon);
                        holder.itemBackground.setImageResource(R.drawable.img_list_device_bg);
                        holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email);
                        if (!mLanguage.equals("fa")) {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms);
                            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_call);
                        } else {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_call);
                            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_sms);
                        }
                    } else {
                        holder.batteryIcon.setImageResource(R.drawable.img_list_device_low_battery_icon);
                        holder.itemBackground.setImageResource(R.drawable.img_list_device_bg_battery_low);
                        holder.emailBackground.setBackgroundResource(R.drawable.img_list_device_email_low_battery);
                        if (!mLanguage.equals("fa")) {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_sms_low_battery);
                            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_call_low_battery);
                        } else {
                            holder.smsBackground.setBackgroundResource(R.drawable.img_list_device_call_low_battery);
                            holder.callBackground.setBackgroundResource(R.drawable.img_list_device_sms_low_battery);
                        }
                    }
                }
            }
        }


        /**
         * Lights one bar for each full 20 of level, up to five. For example, 65 lights the 20, 40
         * and 60 bars. Below 20, including negative values, all bars show the background and the
         * low-connection icon is used, and 100 or more lights all five. A non-numeric string makes
         * Integer.valueOf throw.
         */
        private void setSignalIcons(ItemViewHolder holder, String signalStatus) {
            int signalLevel = Integer.valueOf(signalStatus);
            if (signalLevel < 20) {
                holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon__connection_low);
                holder.signalBar20.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar40.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar60.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar80.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar100.setImageResource(R.drawable.img_list_device_signal_bg);
            } else if (signalLevel >= 20 && signalLevel < 40) {
                holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
                holder.signalBar20.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar40.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar60.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar80.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar100.setImageResource(R.drawable.img_list_device_signal_bg);
            } else if (signalLevel >= 40 && signalLevel < 60) {
                holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
                holder.signalBar20.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar40.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar60.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar80.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar100.setImageResource(R.drawable.img_list_device_signal_bg);
            } else if (signalLevel >= 60 && signalLevel < 80) {
                holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
                holder.signalBar20.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar40.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar60.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar80.setImageResource(R.drawable.img_list_device_signal_bg);
                holder.signalBar100.setImageResource(R.drawable.img_list_device_signal_bg);
            } else if (signalLevel >= 80 && signalLevel < 100) {
                holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
                holder.signalBar20.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar40.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar60.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar80.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar100.setImageResource(R.drawable.img_list_device_signal_bg);
            } else {
                holder.signalIcon.setImageResource(R.drawable.img_list_device_signal_icon);
                holder.signalBar20.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar40.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar60.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar80.setImageResource(R.drawable.img_list_device_signal);
                holder.signalBar100.setImageResource(R.drawable.img_list_device_signal);
            }
        }

        /**
         * Holds the views of one row. bindViews fills it, and getView stores it as the row's tag.
         */
        private class ItemViewHolder {
            public TextView deviceNameText;
            public TextView serialNumberText;
            public TextView smsCountText;
            public TextView emailCountText;
            public TextView lineCountText;
            public ImageView callIcon;
            public ImageView emailIcon;
            public ImageView smsIcon;
            public ImageView lineIcon;
            public ImageView devicePhoto;
            public ImageView batteryIcon;
            public ImageView itemBackground;
            public LinearLayout smsBackground;
            public LinearLayout emailBackground;
            public ImageView callBackgroundIcon;
            public RelativeLayout callBackground;
            public LinearLayout lineBackground;
            public ImageView signalIcon;
            public ImageView signalBar20;
            public ImageView signalBar40;
            public ImageView signalBar60;
            public ImageView signalBar80;
            public ImageView signalBar100;
        }
    }
}
