package com.alrono.wisoapp.Util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers shared by the screens and the framework.
 */
public class AppUtils {

    /**
     * The phone's language code (e.g. "en", "ja", "fa"), as sent to the server.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The name cut to at most maxLength characters ("" when there is no room or no name).
     */
    public static String formatUserName(String name, int maxLength) {
        if (name == null || maxLength <= 0) {
            return "";
        }
        return name.length() > maxLength ? name.substring(0, maxLength) : name;
    }

    /**
     * Where the recording of an emergency group is kept: <filesDir>/recording/<groupId>.mp4 (the
     * upload check lists that folder and strips ".mp4" to get the group id back).
     */
    public static String getAudioFilePath(Context context, String groupId) {
        File folder = new File(context.getFilesDir(), "recording");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, groupId + ".mp4").getAbsolutePath();
    }
}
