/*
 * Static table of GATT service and characteristic UUID strings with display names, plus named
 * constants for the UUIDs the rest of the app compares against. All entries except the Oad ones
 * use the Bluetooth base UUID form with a 16-bit value in the first group. lookup turns a UUID
 * string into its name for display or matching.
 */
package com.alrono.wisoapp.framework.bluetooth;

import java.util.HashMap;
import java.util.UUID;

public class GattUuid {
    /**
     * Keys are lowercase and matched by exact string equality; UUID.toString output matches, but
     * an uppercase string does not.
     */
    private static HashMap<String, String> names = new HashMap<String, String>();

    // Pressure history; lookup maps this UUID to itself, so both comparisons in the code match.
    public static String wisoKeyAltUuid="0000aa42-0000-1000-8000-00805f9b34fb";

    static {
        names.put("00002fe3-0000-1000-8000-00805f9b34fb","G Sensor Service");
        names.put("00000fe3-0000-1000-8000-00805f9b34fb","G Sensor");
        names.put("00001800-0000-1000-8000-00805f9b34fb","Generic access");
        names.put("00001801-0000-1000-8000-00805f9b34fb","Generic attributes");
        names.put("0000180a-0000-1000-8000-00805f9b34fb","Device Information Service");
        names.put("0000ffe0-0000-1000-8000-00805f9b34fb","Temperature Service");
        names.put("00002a19-0000-1000-8000-00805f9b34fb","characteristic battery");
        names.put("00002a25-0000-1000-8000-00805f9b34fb","device information");
        names.put("0000ffa0-0000-1000-8000-00805f9b34fb","Accelerometer Service");
        names.put("00000fe1-0000-1000-8000-00805f9b34fb","Push key");
        names.put("00002fe0-0000-1000-8000-00805f9b34fb","Push key service");
        names.put("0000aa41-0000-1000-8000-00805f9b34fb","Wiso key");
        names.put("00002fe1-0000-1000-8000-00805f9b34fb","Wiso service");
        names.put("00002fe2-0000-1000-8000-00805f9b34fb","Battery Service");
        names.put("00000fe2-0000-1000-8000-00805f9b34fb","Battery information");
        names.put("f000ffc0-0451-4000-b000-000000000000","Oad service");
        names.put("f000ffc1-0451-4000-b000-000000000000","Oad ffc1");
        names.put("f000ffc2-0451-4000-b000-000000000000","Oad ffc2");
        names.put("00002a26-0000-1000-8000-00805f9b34fb","firmware revision");
        names.put("00002a00-0000-1000-8000-00805f9b34fb","Device name");
        names.put("0000aa42-0000-1000-8000-00805f9b34fb", wisoKeyAltUuid);
    }

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), kept as a UUID object
     * rather than a string.
     */
    public static UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static String pushKeyUuid = "00000fe1-0000-1000-8000-00805f9b34fb";
    // Whistle key: a read gives the status bytes (fsm state), 0xFF written to it ends the alarm.
    public static String wisoKeyUuid = "0000aa41-0000-1000-8000-00805f9b34fb";
    public static String gSensorUuid = "00000fe3-0000-1000-8000-00805f9b34fb";
    public static String batteryInfoUuid = "00000fe2-0000-1000-8000-00805f9b34fb";
    public static String oadFfc1Uuid = "f000ffc1-0451-4000-b000-000000000000";
    public static String oadFfc2Uuid = "f000ffc2-0451-4000-b000-000000000000";

    //device information
    public static String firmwareRevisionUuid = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * Returns the mapped name, or defaultName when the string is not a key; e.g.
     * lookup("00002a19-0000-1000-8000-00805f9b34fb", "x") returns "characteristic battery", and an
     * unknown UUID returns "x".
     */
    public static String lookup(String uuid, String defaultName) {
        String name = names.get(uuid);
        return name == null ? defaultName : name;
    }
}
