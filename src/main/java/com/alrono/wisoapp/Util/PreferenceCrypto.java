package com.alrono.wisoapp.Util;

import android.content.SharedPreferences;

/**
 * Reads a preference that writers keep in plain text under "de_" + its encrypted key (e.g.
 * de_encryption_user_id), falling back to the oldest plain key (e.g. user_id). Values stored in the
 * older encrypted form under the encrypted key itself are not decoded here.
 */
public class PreferenceCrypto {

    /**
     * The value under "de_" + encryptedKey, else under plainKey, else "".
     */
    public static String getEncryptedString(SharedPreferences preferences, String plainKey, String encryptedKey) {
        return getEncryptedString(preferences, plainKey, encryptedKey, "");
    }

    /**
     * The value under "de_" + encryptedKey, else under plainKey, else defaultValue ("" when null).
     */
    public static String getEncryptedString(SharedPreferences preferences, String plainKey, String encryptedKey, String defaultValue) {
        String value = preferences.getString("de_" + encryptedKey, null);
        if (value == null && plainKey != null && plainKey.length() > 0) {
            value = preferences.getString(plainKey, null);
        }
        if (value == null) {
            value = defaultValue == null ? "" : defaultValue;
        }
        return value;
    }

    /**
     * The migration's form (WisoService.migrateEncryptedPreferences). The flag chose whether the
     * encrypted form was decoded; with no decoder here it reads like the 4-argument form, so an
     * entry already moved to "de_" + encryptedKey keeps its value.
     */
    public static String getEncryptedString(SharedPreferences preferences, String plainKey, String encryptedKey, String defaultValue, boolean decrypt) {
        return getEncryptedString(preferences, plainKey, encryptedKey, defaultValue);
    }
}
