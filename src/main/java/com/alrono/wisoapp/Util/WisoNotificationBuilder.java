/*
 * Builds the app's status-bar notifications, each opening MainActivity when tapped, and posts all
 * but one of them. The one exception is built and returned to the caller. Every posting method
 * fills a NotificationCompat builder, wraps an intent for MainActivity in a PendingIntent and
 * posts it through the shared NotificationManager under a fixed id. A later call with the same id
 * replaces the earlier notification, and cancelNotification(id) removes it. MainActivity can tell
 * the taps apart by the intent action.
 */
package com.alrono.wisoapp.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.background.WisoService;
import com.directau.fyndralert.R;

public class WisoNotificationBuilder {

    /**
     * Both fields are set once in the constructor; the context must stay usable while this builder
     * is in use, since every method reads resources and builds intents from it.
     */
    private Context context;
    private NotificationManager notificationManager;

    public WisoNotificationBuilder(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shared path for the SMS notifications: the title is the app name from resources, DEFAULT_ALL
     * turns on sound, vibration and lights, and action lets MainActivity tell the tap apart.
     */
    private void showNotification(String title, String message, int notifyId, String action) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(action);
        // REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that match on action and component
        // share one PendingIntent, and the newest call overwrites its extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationManager.notify(notifyId, builder.build());
    }

    public void cancelNotification(int notifyId) {
        notificationManager.cancel(notifyId);
    }

    /**
     * Builds the low-priority Wiso notification whose content intent opens MainActivity.
     *
     * @return notification info.
     */
    public Notification getWisoNotification() {

        // This notification is only built and returned, not posted; PRIORITY_MIN keeps it low in
        // the shade, and it has no content text.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(context.getString(R.string.str_notification_title));

        Intent resultIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // Request code 2002 keeps this PendingIntent apart from the request-code-0 ones in this
        // class, which would otherwise match the same MainActivity intent. Flags 0 reuse an
        // existing match unchanged.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 2002, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();

    }

    /**
     * Issue out persistent notification with custom title and message.
     *
     * @param message : notification message
     * @param ongoing : whether the notification is ongoing
     */
    public void issuePersistentNotification(String title, String message, boolean ongoing) {
        // Posted under id 1001, so repeated calls update one notification in place; with ongoing
        // true the user cannot swipe it away, and it stays until cancelNotification(1001).
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(ongoing)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationManager.notify(1001, builder.build());
    }

    /**
     * Sets both auto-cancel and ongoing: the user cannot swipe it away, but tapping it removes it,
     * as does cancelNotification(1006).
     */
    public void issueNoBluetoothNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_app_name))
                .setContentText(context.getResources().getString(R.string.str_notification_no_bluetooth_des))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setOngoing(true);
        builder.setContentIntent(pending);
        notificationManager.notify(1006, builder.build());
    }

    /**
     * All three firmware methods post under id 1007, so the need-update, updating and ended
     * notifications replace one another in a single slot; the bundle rides on the intent to
     * MainActivity.
     */
    public void issueNeedUpdateFirmware(String deviceName, String deviceMac, String deviceType, boolean isForceUpdate) {
        Bundle mData = new Bundle();
        mData.putBoolean("force_update", isForceUpdate);
        mData.putString("device_mac", deviceMac);
        mData.putString("device_type", deviceType);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_oad_title))
                .setAutoCancel(true)
                .setContentText(String.format(context.getResources().getString(R.string.str_oad_dialog_msg_has_new_fw), deviceName))
                .setDefaults(Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtras(mData);
        intent.setAction("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_NEED_UPDATE_FIRMWARE");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT makes this call's
        // force_update, device_mac and device_type replace those of an earlier pending intent with
        // the same action.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setOngoing(true);
        builder.setContentIntent(pending);
        notificationManager.notify(1007, builder.build());
    }

    /**
     * Ongoing without auto-cancel, so this stays until a later 1007 notification replaces it or
     * cancelNotification(1007) runs.
     */
    public void issueUpdatingFirmware(String deviceName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_oad_title))
                .setContentText(String.format(context.getResources().getString(R.string.str_oad_message), deviceName))
                .setDefaults(Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setOngoing(true);
        builder.setContentIntent(pending);
        notificationManager.notify(1007, builder.build());
    }

    public void issueEndUpdateFirmware(String summary) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_oad_title))
                .setAutoCancel(true)
                .setContentText(summary)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_ENDED_UPDATE_FIRMWARE");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Not ongoing and set to auto-cancel, so this final stage can be swiped away or clears on
        // tap.
        builder.setOngoing(false);
        builder.setContentIntent(pending);
        notificationManager.notify(1007, builder.build());
    }

    /**
     * The title is the app name followed by the emergency label in parentheses, and the message
     * template gets the text from DateUtils.getDateShortDay(). Being ongoing under id 1005, it
     * needs cancelNotification(1005) to go away.
     */
    public void issueEmergencyNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_app_name) +
                        "(" + context.getResources().getString(R.string.str_notification_title_emergency) + ")")
                .setContentText(String.format(context.getResources().getString(R.string.str_notification_title_emergency_smg), DateUtils.getDateShortDay()))
                .setDefaults(Notification.DEFAULT_ALL);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setOngoing(true);
        builder.setContentIntent(pending);
        notificationManager.notify(1005, builder.build());
    }

    /**
     * Uses slot 1004, separate from the 1003 slot of issueSmsLeftNotification, so both can show at
     * once.
     */
    public void issueSmsServiceExpiredNotification() {
        showNotification("", "", 1004, "com.alrono.wiso.background.notification.POPUP_USER_PROFILE");
    }

    public void issueSmsLeftNotification(int smsLeft) {
        // Zero picks a fixed no-SMS text; any other count, negative included, goes through the
        // template, e.g. 5 is put into the format as the string "5".
        if (smsLeft == 0) {
            showNotification("", context.getResources().getString(R.string.str_profile_sms_service_zero),
                    1003, "com.alrono.wiso.background.notification.POPUP_USER_PROFILE");
        } else
            showNotification("", String.format(context.getResources().getString(R.string.str_notify_sms_service_2), String.valueOf(smsLeft)),
                    1003, "com.alrono.wiso.background.notification.POPUP_USER_PROFILE");
    }

    /**
     * Issue out Low Battery notification
     *
     * @param deviceName : name of the device shown in the message.
     */
    public void issueBatteryNotification(String deviceName) {
        // Uses a low-battery icon unlike the other methods; with id 1002, a second device's
        // warning replaces the first one's.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_battery_low_icon)
                .setContentTitle(context.getString(R.string.str_app_name) + "(" + context.getResources().getString(R.string.str_notification_content_text_low_battery) + ")")
                .setContentText(String.format(context.getResources().getString(R.string.str_low_battery), deviceName))
                .setDefaults(Notification.DEFAULT_ALL);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pending);

        notificationManager.notify(1002, builder.build());
    }

    public void issueConnectionTime(String connectTime, String discoverTime) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Shows the connect and discover times as expanded text under id 1008; setWhen(0) sets the
        // timestamp to the epoch.
        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon).setTicker("Wiso").setWhen(0)
                .setAutoCancel(true)
                .setContentTitle("WisoQC").setStyle(new NotificationCompat.BigTextStyle().bigText("Connect  : " + connectTime + "\nDiscover : " + discoverTime))
                .build();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setOngoing(false);
        mBuilder.setContentIntent(pending);
        notificationManager.notify(1008, mBuilder.build());
    }
}
