package com.alrono.wisoapp.Util;

/**
 * A key with a value, used on the bus; a null value marks a request, the reply carries the value.
 */
public class KeyValuePair {

    public String key;
    public String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
