/*
 * Forwards tagged messages to Android's Log at info or debug level; HttpConnection logs its failed
 * requests here.
 */
package app.oauth.log;

import android.util.Log;

/**
 * Logging for the OAuth classes.
 */
public class AppLogger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
