// Stand-in for a BLE alarm button (a device, not rebuilt): advertises, serves the button's GATT table, answers and notifies through Robolectric's Bluetooth shadows.
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One button with its own MAC. Create it inside the test (Robolectric resets the Bluetooth shadows
 * between tests). The app's connectGatt is answered by the button; calls it makes are answered
 * the way a button would, and the tester makes the button notify.
 */
public class FakeButton {
    public static final String PUSH_KEY = "00000fe1-0000-1000-8000-00805f9b34fb";
    public static final String WISO_KEY = "0000aa41-0000-1000-8000-00805f9b34fb";
    public static final String PRESSURE_HISTORY = "0000aa42-0000-1000-8000-00805f9b34fb";
    public static final String G_SENSOR = "00000fe3-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY = "00000fe2-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String OAD_CONTROL = "f000ffc1-0451-4000-b000-000000000000";
    public static final String OAD_DATA = "f000ffc2-0451-4000-b000-000000000000";
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Not older than any threshold the app checks, so no update is offered. */
    public static final String CURRENT_FIRMWARE = "1.1.62";
    /** Older than every threshold, so the app offers or forces an update. */
    public static final String OLD_FIRMWARE = "1.0.50";

    /** One characteristic write the button received. */
    public static class Write {
        public final String uuid;
        public final byte[] value;

        Write(String uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return uuid.substring(4, 8) + "=" + Arrays.toString(value);
        }
    }

    private static final int RW = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int KEY = READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int OAD = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    private final String mac;
    private final String name;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<String, byte[]> values = new ConcurrentHashMap<>();
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final List<Write> writes = Collections.synchronizedList(new ArrayList<Write>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean connected, off, pendingConnect, imageB, lateWriteReplies;
    private volatile int rssi = -60;
    private volatile int gSensorLevel = -1;
    private byte[] oadHeader, oadImage;
    private boolean[] oadBlocks;

    /** mac: "AA:BB:CC:DD:EE:01" (upper-cased); name: the advertised name, also the model string (0x2A00). */
    public FakeButton(String mac, String name) {
        this.mac = mac.toUpperCase(Locale.US);
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);

        add(service("00001800-0000-1000-8000-00805f9b34fb"), DEVICE_NAME, READ);
        service("00001801-0000-1000-8000-00805f9b34fb");
        BluetoothGattService dis = service("0000180a-0000-1000-8000-00805f9b34fb");
        add(dis, SERIAL, READ);
        add(dis, FIRMWARE, READ);
        add(service("00002fe0-0000-1000-8000-00805f9b34fb"), PUSH_KEY, KEY);
        BluetoothGattService wiso = service("00002fe1-0000-1000-8000-00805f9b34fb");
        add(wiso, WISO_KEY, KEY);
        add(wiso, PRESSURE_HISTORY, READ);
        add(service("00002fe2-0000-1000-8000-00805f9b34fb"), BATTERY, KEY);
        add(service("00002fe3-0000-1000-8000-00805f9b34fb"), G_SENSOR, KEY);
        BluetoothGattService oad = service("f000ffc0-0451-4000-b000-000000000000");
        add(oad, OAD_CONTROL, OAD);
        add(oad, OAD_DATA, OAD);

        setModel(name);
        setValue(SERIAL, ("SN" + this.mac.replace(":", "")).getBytes(StandardCharsets.US_ASCII));
        setFirmwareRevision(CURRENT_FIRMWARE);
        setValue(PUSH_KEY, new byte[]{0, 0, 0});
        setValue(WISO_KEY, new byte[]{0, 0, 0});
        setValue(G_SENSOR, new byte[]{0, 0});
        setBattery(200);
        byte[] history = new byte[14];
        history[11] = 1;
        setValue(PRESSURE_HISTORY, history);
    }

    // Robolectric keeps discoverable services in a HashSet; a fixed small hash keeps them in table order.
    private BluetoothGattService service(String uuid) {
        final int order = services.size();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public int hashCode() {
                return order;
            }
        };
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, RW);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, RW));
        }
        service.addCharacteristic(c);
        characteristics.put(uuid, c);
    }

    // Called by ShadowBluetoothDevice inside the app's connectGatt: serve the table, then come up.
    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
        }
        for (BluetoothGattCharacteristic c : characteristics.values()) {
            shadow.allowCharacteristicNotification(c);
        }
        shadow.setRssi(rssi);
        gatt = newGatt;
        connected = false;
        main.post(this::linkUp);
    }

    private void linkUp() {
        BluetoothGatt g = gatt;
        if (g != null && !shadowOf(g).isClosed() && !connected) {
            if (off) {
                pendingConnect = true;
            } else {
                shadowOf(g).notifyConnection(mac);
            }
        }
    }

    /** Sits between the shadow and the app's callback: keeps the button's state, records writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (off) {
                    pendingConnect = true;
                    return;
                }
                connected = true;
                enabled.clear();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                pendingConnect = false;
                if (!connected) {
                    return;
                }
                connected = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        // The shadow reads the characteristic's own value (maybe the app's last write): answer the button's.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            byte[] value = values.get(c.getUuid().toString());
            c.setValue(value);
            app.onCharacteristicRead(g, c, value.clone(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, null, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received(c.getUuid().toString(), c.getValue() == null ? new byte[0] : c.getValue().clone());
            if (lateWriteReplies) {
                main.post(() -> app.onCharacteristicWrite(g, c, status));
            } else {
                app.onCharacteristicWrite(g, c, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            String uuid = d.getCharacteristic().getUuid().toString();
            if (v != null && v.length > 0 && (v[0] & 3) != 0) {
                enabled.add(uuid);
            } else {
                enabled.remove(uuid);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssiValue, int status) {
            app.onReadRemoteRssi(g, rssiValue, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    // What the button does with a write: G-sensor level, OAD identify reply, OAD header and blocks.
    private void received(String uuid, byte[] v) {
        writes.add(new Write(uuid, v));
        if (uuid.equals(G_SENSOR) && v.length >= 2 && v[0] == (byte) 0xE0) {
            gSensorLevel = v[1];
        } else if (uuid.equals(OAD_CONTROL) && v.length == 1 && (v[0] & 1) == (imageB ? 1 : 0)) {
            // A TI OAD target refuses the image type it runs and answers with its own identity.
            main.post(this::notifyFirmwareIdentity);
        } else if (uuid.equals(OAD_CONTROL) && v.length >= 4) {
            synchronized (this) {
                oadHeader = v;
                int words = (v[2] & 0xff) | (v[3] & 0xff) << 8;
                oadImage = new byte[words * 4];
                oadBlocks = new boolean[words / 4];
            }
        } else if (uuid.equals(OAD_DATA) && v.length == 18) {
            synchronized (this) {
                int index = (v[0] & 0xff) | (v[1] & 0xff) << 8;
                if (oadBlocks != null && index < oadBlocks.length) {
                    System.arraycopy(v, 2, oadImage, index * 16, 16);
                    oadBlocks[index] = true;
                    if (oadComplete()) {
                        // The button now runs the new image.
                        imageB = (oadHeader[0] & 1) == 1;
                        setFirmwareRevision(CURRENT_FIRMWARE);
                    }
                }
            }
        }
    }

    // ---- set-up ----

    public String mac() {
        return mac;
    }

    public String name() {
        return name;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The app's current handle to this button, or null before connectGatt. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The model string read from 0x2A00 (default: the advertised name). */
    public FakeButton setModel(String model) {
        return setValue(DEVICE_NAME, model.getBytes(StandardCharsets.UTF_8));
    }

    /** The ASCII revision read from 0x2A26, e.g. CURRENT_FIRMWARE (default) or OLD_FIRMWARE. */
    public FakeButton setFirmwareRevision(String revision) {
        return setValue(FIRMWARE, revision.getBytes(StandardCharsets.US_ASCII));
    }

    /** Which OAD image (A or B) the button runs; reported in the ffc1 identity notification. Default A. */
    public FakeButton setImageB(boolean b) {
        imageB = b;
        return this;
    }

    public boolean isImageB() {
        return imageB;
    }

    /** A model without the OAD service (ffc0). Call before the app connects. */
    public FakeButton withoutOad() {
        services.remove(services.size() - 1);
        return this;
    }

    /** Write replies come on the main looper, later, as on a phone, instead of inside the write. */
    public FakeButton setLateWriteReplies(boolean late) {
        lateWriteReplies = late;
        return this;
    }

    /** Battery level as read from 0fe2 ([0x00, level]); <= 110 is low, >= 155 normal. Default 200. */
    public FakeButton setBattery(int level) {
        return setValue(BATTERY, new byte[]{0, (byte) level});
    }

    /** The RSSI answered to readRemoteRssi. Default -60. */
    public FakeButton setRssi(int value) {
        rssi = value;
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).setRssi(value);
        }
        return this;
    }

    /** The value a read of this characteristic returns (e.g. a key status of 3 or 12 bytes). */
    public FakeButton setValue(String uuid, byte[] value) {
        values.put(uuid, value.clone());
        characteristics.get(uuid).setValue(value.clone()); // the shadow answers no read of a null value
        return this;
    }

    public byte[] value(String uuid) {
        byte[] v = values.get(uuid);
        return v == null ? null : v.clone();
    }

    // ---- radio ----

    /** Delivers this button to every running LE scan (BluetoothAdapter.startLeScan); returns how many scans saw it. */
    public int advertise() {
        if (off) {
            return 0;
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        List<BluetoothAdapter.LeScanCallback> scans =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, rssi, record);
        }
        return scans.size();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Out of range / switched off: the link drops (onConnectionStateChange DISCONNECTED) and connects wait. */
    public void powerOff() {
        off = true;
        BluetoothGatt g = gatt;
        if (connected && g != null) {
            shadowOf(g).notifyDisconnection(mac);
        }
    }

    /** Back in range: a connect the app asked for meanwhile completes (posted to the main looper). */
    public void powerOn() {
        off = false;
        if (pendingConnect) {
            pendingConnect = false;
            main.post(this::linkUp);
        }
    }

    // ---- notifications (need the link up and the app's 0x2902 write; false when not delivered) ----

    public boolean notify(String uuid, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        if (!connected || g == null || c == null || !enabled.contains(uuid)) {
            return false;
        }
        c.setValue(value);
        app.onCharacteristicChanged(g, c, value.clone());
        return true;
    }

    /** The alarm key (0fe1, trigger "button"). */
    public boolean pressButton() {
        return notify(PUSH_KEY, new byte[]{1});
    }

    /** The whistle key (aa41, trigger "whistle"). */
    public boolean whistle() {
        return notify(WISO_KEY, new byte[]{1});
    }

    /** A fall / shake (0fe3, trigger "gsensor"). */
    public boolean fall() {
        return notify(G_SENSOR, new byte[]{1});
    }

    /** A battery change: the new level is set, then 0fe2 notifies (the app acks and re-reads). */
    public boolean notifyBattery(int level) {
        setBattery(level);
        return notify(BATTERY, value(BATTERY));
    }

    /** The ffc1 identity, LE uint16 (build << 1 | image B); sent by itself after the app's 0x00/0x01 ffc1 writes. */
    public boolean notifyFirmwareIdentity() {
        String revision = new String(values.get(FIRMWARE), StandardCharsets.US_ASCII);
        int build = Integer.parseInt("0" + revision.substring(revision.lastIndexOf('.') + 1).replaceAll("[^0-9]", ""));
        int ver = build << 1 | (imageB ? 1 : 0);
        return notify(OAD_CONTROL, new byte[]{(byte) ver, (byte) (ver >> 8)});
    }

    /** Sets the RSSI and answers a signal reading at once (onReadRemoteRssi). */
    public boolean reportRssi(int value) {
        setRssi(value);
        BluetoothGatt g = gatt;
        if (!connected || g == null) {
            return false;
        }
        app.onReadRemoteRssi(g, value, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    // ---- what the button received ----

    public List<Write> writes() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /** Every value written to this characteristic, in order. */
    public List<byte[]> writes(String uuid) {
        List<byte[]> result = new ArrayList<>();
        for (Write w : writes()) {
            if (w.uuid.equals(uuid)) {
                result.add(w.value);
            }
        }
        return result;
    }

    public byte[] lastWrite(String uuid) {
        List<byte[]> all = writes(uuid);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public void clearWrites() {
        writes.clear();
    }

    /** True once the app wrote ENABLE_NOTIFICATION to this characteristic's 0x2902 on the current link. */
    public boolean notificationsEnabled(String uuid) {
        return enabled.contains(uuid);
    }

    /** The last G-sensor sensitivity written ({0xE0, level}), or -1. */
    public int gSensorLevel() {
        return gSensorLevel;
    }

    /** The 12-byte OAD header written to ffc1, or null. */
    public synchronized byte[] oadHeader() {
        return oadHeader == null ? null : oadHeader.clone();
    }

    /** True when the announced OAD image is a B image (bit 0 of its type). */
    public synchronized boolean oadImageIsB() {
        return oadHeader != null && (oadHeader[0] & 1) == 1;
    }

    /** The image bytes received so far (length = announced words * 4), or null. */
    public synchronized byte[] oadImage() {
        return oadImage == null ? null : oadImage.clone();
    }

    public synchronized int oadBlocksReceived() {
        int n = 0;
        for (int i = 0; oadBlocks != null && i < oadBlocks.length; i++) {
            n += oadBlocks[i] ? 1 : 0;
        }
        return n;
    }

    /** Every block of the announced image arrived, and the image's own header (bytes 4..7) matches the announced type and length. */
    public synchronized boolean oadComplete() {
        if (oadBlocks == null || oadBlocks.length == 0 || oadBlocksReceived() != oadBlocks.length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (oadImage[4 + i] != oadHeader[i]) {
                return false;
            }
        }
        return true;
    }
}
