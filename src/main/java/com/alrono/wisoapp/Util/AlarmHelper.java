package com.alrono.wisoapp.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppFramework;

/**
 * One-shot alarms that start WisoService with an action (handled in WisoService.onStartCommand).
 * The action and request code identify an alarm: setting it again replaces it, cancelAlarm with
 * the same pair removes it. Callers re-arm for repeats.
 */
public class AlarmHelper {

    private static PendingIntent getServiceIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, WisoService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts WisoService with the action once, delayMs milliseconds from now.
     */
    public static void setAlarm(String action, int requestCode, long delayMs) {
        Context context = AppFramework.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
                getServiceIntent(context, action, requestCode));
    }

    /**
     * The BLE reconnect timer: like setAlarm, with the interval in milliseconds.
     */
    public static void setReconnectAlarm(String action, int requestCode, int interval) {
        setAlarm(action, requestCode, interval);
    }

    public static void cancelAlarm(String action, int requestCode) {
        Context context = AppFramework.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getServiceIntent(context, action, requestCode));
    }
}
