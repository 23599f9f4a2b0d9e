package com.alrono.wisoapp.Util;

/**
 * Firmware image header: type (version word, low bit = image slot), length in 4-byte words,
 * the image slot 'A' or 'B', and the 4 reserved bytes.
 */
public class DataRecord {

    public short type;
    public short length;
    public char flag;
    public byte[] reserved = new byte[4];
}
