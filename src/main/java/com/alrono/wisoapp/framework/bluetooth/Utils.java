package com.alrono.wisoapp.framework.bluetooth;

/**
 * 16-bit helpers for the OAD byte layouts, which are little-endian.
 */
public class Utils {

    /**
     * For example buildUint16((byte) 0x01, (byte) 0x02) gives 0x0102.
     */
    public static short buildUint16(byte hi, byte lo) {
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    public static byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(short v) {
        return (byte) ((v >> 8) & 0xFF);
    }
}
