/*
 * Hosts the app's screens and connects Android callbacks to the EventBus that the fragments and
 * the controller listen on. On a fresh creation it starts and binds the background service and
 * sets up image loading, social-login SDKs and crash and usage reporting. Runtime permissions
 * follow one loop: a CommandEvent carries a listener, the activity requests the permission,
 * onRequestPermissionsResult reposts the answer as a PermissionResultEvent, and the handler either
 * calls the listener or shows a retry-or-settings dialog chosen by a persisted request count.
 * Sticky events carry work across the lifecycle: firmware and low-battery notices are consumed in
 * onResume, and an ActivityEvent sticky marks the activity as in front between onResume and
 * onPause.
 */
package com.alrono.wisoapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.alrono.wisoapp.Util.MainScreenController;
import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.event.ActivityEvent;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.DeviceNameEvent;
import com.alrono.wisoapp.Util.event.DialogEvent;
import com.alrono.wisoapp.Util.event.FirmwareUpdateEvent;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.MixiUserEvent;
import com.alrono.wisoapp.framework.state.StateManager;
import com.alrono.wisoapp.view.Information.UserProfileFragment;
import com.alrono.wisoapp.view.Login.BaseLoginFragment;
import com.alrono.wisoapp.view.Login.LoginFragment;
import com.alrono.wisoapp.view.Other.EmergencyFragment;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.crittercism.app.Crittercism;
import com.directau.fyndralert.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

/**
 * Permission answers are not handled here directly; onRequestPermissionsResult reposts them on the
 * bus so that one main-thread handler deals with all of them.
 */
public class MainActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Created in onCreate, resumed and paused with the activity, and torn down and set to null in
     * onPause once the activity is finishing; the default CommandEvent branch checks it for null
     * for that reason.
     */
    private MainScreenController sessionHandler;
    /**
     * Non-null only while the firmware-transfer progress dialog exists; the DialogEvent handler
     * uses null to choose between creating and updating it, so every dismissal also resets it to
     * null.
     */
    private ProgressDialog progressDialog;
    /**
     * Last dialog built by showConfirmDialog, kept so that a new request is dropped while this one
     * is still on screen.
     */
    private Dialog dialog;
    /**
     * Each of the four listeners is replaced when the matching request CommandEvent arrives and is
     * called from the permission-result handler, the rationale dialog or onActivityResult, so only
     * the most recent requester of each kind gets the answer.
     */
    private PermissionCallback locationPermissionListener;
    private PermissionCallback callPermissionListener;
    private PermissionCallback accountPermissionListener;
    private PermissionCallback audioPermissionListener;
    private CallbackManager facebookCallbackManager;
    /**
     * Taken from the bindService return value and set again on connect; onDestroy unbinds only
     * when it is true, since unbinding a connection that was never bound throws.
     */
    private boolean serviceBound = false;
    /**
     * The private "wiso" preferences file of the application context, holding the persisted
     * request counts and the audio-record flag.
     */
    private SharedPreferences preferences;

    /**
     * Permission count
     */
    private int locationPermissionCount;
    /**
     * Each count is reloaded from its preference key just before a request and then incremented
     * and written back by the matching request method, so it counts requests across launches;
     * below 2 a denial offers a retry, from 2 on it offers the app settings page.
     */
    private int callPermissionCount;
    private int accountPermissionCount;
    private int audioPermissionCount;
    /**
     * Loaded together with the audio count when an audio request arrives and persisted by
     * requestStoragePermission.
     */
    private int storagePermissionCount;

    /**
     * Device address from a non-forced firmware-update intent; set to an empty string once the
     * need-update dialog has been shown.
     */
    private String firmwareDeviceMac;
    /**
     * Static, so these flags are shared by every instance and readable through the static getters
     * without a reference to the activity; this one starts true and becomes false only in
     * onDestroy.
     */
    private static boolean activityAlive = true;
    /**
     * True from the end of onResume until onPause; while it is false, commands this activity does
     * not handle are passed to sessionHandler.
     */
    private static boolean activityVisible;
    /**
     * Set true only on a creation without saved state and reset in onStart, so it is true only
     * between that onCreate and the next onStart.
     */
    private static boolean freshLaunch;

    /**
     * An emergency carried by the launching intent is processed only once this connection arrives,
     * so the service is bound before the state manager is asked to raise it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            serviceBound = true;
            // Checks only the intent that created the activity; emergencies arriving later through
            // onNewIntent go straight to handleEmergencyIntent.
            handleEmergencyAction();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // The binding stays until unbindService; Android connects it again.
        }
    };

    /**
     * Both buttons share one listener, which tells them apart by its which argument. If a dialog
     * from an earlier call is still showing, the call does nothing, so a second prompt is lost
     * rather than stacked.
     */
    private void showConfirmDialog(DialogInterface.OnClickListener listener, String description, String negativeButton, String positiveButton)
    {
        if (dialog == null || !dialog.isShowing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(description).setPositiveButton(
                    positiveButton,
                    listener).setNegativeButton(negativeButton, listener);

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reads the device address and trigger extras and, one second later, asks the state manager to
     * raise the emergency; an intent without extras does nothing. The Handler uses the calling
     * thread's looper, which is the main thread for both callers.
     */
    private void handleEmergencyIntent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            final String deviceMac = bundle.getString("device_mac_address");
            final String trigger = bundle.getString("trigger");
            // The extras are captured as final locals, so the delayed task uses this intent's
            // values even if another intent arrives during the second.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AppFramework.getStateManager().deviceCallEmergency(deviceMac, trigger);
                }
            }, 1 * 1000);
        }
    }

    /**
     * Builds a non-cancelable horizontal progress dialog for the firmware transfer;
     * updateOadProgress later changes only its message and progress.
     */
    private void showOadProgressDialog(String deviceName, String duration, int progress)
    {
        String lastWordDuration = String.format(getResources().getString(R.string.str_oad_time_remaining), duration);
        // Keeps the formatted remaining-time text only up to the character before the last
        // occurrence of the duration. Example: with formatted text "abc 05:00" and duration
        // "05:00", lastIndexOf gives 4, so substring(0, 3) yields "abc".
        lastWordDuration = lastWordDuration.substring(0, lastWordDuration.lastIndexOf(duration) - 1);

        String title = getResources().getString(R.string.str_oad_title);
        String message = String.format(getResources().getString(R.string.str_oad_message), deviceName) + "\n" + lastWordDuration;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(progress);
        progressDialog.show();
    }

    /**
     * showRetry picks the positive action: retry calls the matching request method again, which
     * also raises its count, while the other choice opens this app's details page in system
     * settings with the permission code as request code, so onActivityResult can recheck the grant
     * when the user comes back.
     */
    private void showPermissionRationale(final boolean showRetry, String message, final int permission)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(showRetry ? getResources().getString(R.string.str_permission_retry) : getResources().getString(R.string.str_permission_setting), new
                DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (showRetry)
                        {
                            // Only codes 102, 103, 105 and 106 have a retry action; for any other
                            // code, such as storage's 107, the retry button only closes the
                            // dialog.
                            switch (permission)
                            {
                                case 102:
                                {
                                    requestLocationPermission();
                                }
                                break;
                                case 103:
                                {
                                    requestAccountPermission();
                                }
                                break;
                                case 105:
                                {
                                    requestCallPermission();
                                }
                                break;
                                case 106:
                                {
                                    requestAudioPermission();
                                }
                                break;
                            }
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, permission);
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel reports a denial only for codes 106 and 107, both to the audio listener
                // and both under code 106; for the other codes cancel only closes the dialog.
                switch (permission)
                {
                    case 106:
                    case 107:
                    {
                        audioPermissionListener.onPermissionResult(106, null, new int[]{PackageManager.PERMISSION_DENIED});
                    }
                    break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the same text as showOadProgressDialog but needs progressDialog to be non-null, which
     * the DialogEvent handler checks before calling.
     */
    private void updateOadProgress(String deviceName, String duration, int progress)
    {
        String lastWordDuration = String.format(getResources().getString(R.string.str_oad_time_remaining), duration);
        lastWordDuration = lastWordDuration.substring(0, lastWordDuration.lastIndexOf(duration) - 1);

        String message = String.format(getResources().getString(R.string.str_oad_message), deviceName) + "\n" + lastWordDuration;

        progressDialog.setMessage(message);
        progressDialog.setProgress(progress);
    }

    /**
     * Makes memory and disk caching the default for every display through the ImageLoader
     * singleton; the singleton must be initialized before it loads anything, which is why onCreate
     * calls this early.
     */
    private void initImageLoader()
    {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Acts only on API 23 and up and only when the "activate_audio_record" preference, read
     * through PreferenceCrypto with a default of "false", equals "true"; if recording is then
     * still denied, the request is sent through the bus.
     */
    private void requestAudioPermissionIfNeeded()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            boolean isAudioRecordActivate = "true".equals(PreferenceCrypto.getEncryptedString(preferences,
                    "activate_audio_record",
                    "encryption_activate_audio_record",
                    Boolean.FALSE.toString()));
            if (isAudioRecordActivate)
            {
                if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED))
                {
                    postAudioPermissionRequest();
                }
            }
        }
    }

    /**
     * The command is handled by this activity's own CommandEvent handler, which stores the
     * listener and calls requestAudioPermission; the listener then writes the outcome to
     * preferences as "true" or "false".
     */
    private void postAudioPermissionRequest()
    {
        CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.REQUEST_AUDIO_PERMISSION);
        commandEvent.permissionListener = new PermissionCallback()
        {
            @Override
            public void onPermissionResult(int permissionCode, String[] permissions, int[] grantResults)
            {
                // An empty grant array writes nothing; any exception is printed and swallowed so
                // the callback does not throw back into the permission handler.
                int length = grantResults.length;
                try
                {
                    if (length > 0)
                    {
                        if (permissionCode == 106)
                        {
                            String isPermitted = String.valueOf(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                            preferences.edit().putString("de_encryption_activate_audio_record", isPermitted).apply();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        EventBus.getDefault().post(commandEvent);
    }

    /**
     * Returns to the main screen and then to the device list, both through bus commands, unless an
     * emergency screen is present, which is left as it is.
     */
    private void popToRootScreens()
    {
        if (getSupportFragmentManager().findFragmentByTag(EmergencyFragment.class.getSimpleName()) == null)
        {
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.POP_TO_MAIN));
            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.POP_TO_DEVICE_LIST));
        }
    }

    /**
     * A null action is checked first, since the activity can be launched without one.
     */
    private void handleEmergencyAction()
    {
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.alrono.wiso.background.call.EMERGENCY"))
        {
            handleEmergencyIntent(getIntent());
        }
    }

    /**
     * Init framework service.
     */
    private void startWisoService()
    {
        // Started before binding, so the service is a started service and keeps running after
        // onDestroy unbinds; the action tells it to initialize the framework.
        Intent initFrameworkServiceIntent = new Intent(this, WisoService.class);
        initFrameworkServiceIntent.setAction("com.alrono.wiso.init_framework");
        startService(initFrameworkServiceIntent);

        //bind service.
        serviceBound = bindService(new Intent(this, WisoService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Checking keyguard locked
     * @return true if activity is overlayed by lock screen
     */
    private boolean isKeyguardLocked()
    {
        // inKeyguardRestrictedInputMode is true while the lock screen is shown or secure input is
        // required.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    public static boolean isActivityAlive()
    {
        return activityAlive;
    }

    public static boolean isActivityVisible()
    {
        return activityVisible;
    }

    /**
     * Lets this window appear above the lock screen and dismisses a non-secure keyguard; onCreate
     * applies it only when the device is locked at that moment.
     */
    private void showOverLockscreen()
    {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Called from onPause when a firmware transfer is still running, carrying the name of the
     * updating device.
     */
    private void postFirmwareUpdatingIssue()
    {
        CommandEvent event = new CommandEvent(CommandEvent.EventType.ISSUE_UPDATING_FIRMWARE);
        event.deviceName = AppFramework.getBleDeviceManager().getUpdatingDeviceName();
        EventBus.getDefault().post(event);
    }

    /**
     * Each request method does nothing below API 23; otherwise it asks for one permission under a
     * fixed code (102 location, 103 accounts, 105 call, 106 audio, 107 storage) and raises and
     * saves its count at once, before the user answers.
     */
    private void requestLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            locationPermissionCount++;
            preferences.edit().putInt("location_permission_count", locationPermissionCount).apply();
        }
    }

    private void requestCallPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 105);
            callPermissionCount++;
            preferences.edit().putInt("call_permission_count", callPermissionCount).apply();
        }
    }

    private void requestAccountPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 103);
            accountPermissionCount++;
            preferences.edit().putInt("get_account_permission_count", accountPermissionCount).apply();
        }
    }

    private void requestAudioPermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 106);
            audioPermissionCount++;
            preferences.edit().putInt("audio_permission_count", audioPermissionCount).apply();
        }
    }

    private void requestStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 107);
            storagePermissionCount++;
            preferences.edit().putInt("storage_permission_count", storagePermissionCount).apply();
        }
    }

    /**
     * Consumes a sticky DeviceNameEvent of type 0 once: it posts a low-battery dialog command
     * naming the device and removes the sticky so a later resume does not show it again; events of
     * other types stay sticky.
     */
    private void showLowBatteryDialogIfNeeded()
    {
        DeviceNameEvent deviceNameEvent = EventBus.getDefault().getStickyEvent(DeviceNameEvent.class);
        if (deviceNameEvent != null)
        {
            if (deviceNameEvent.type == 0)
            {
                CommandEvent event = new CommandEvent(CommandEvent.EventType.POP_LOW_BATTERY_DIALOG);
                event.description = String.format(getResources().getString(R.string.str_low_battery), deviceNameEvent.name);
                event.buttonText = getResources().getString(R.string.str_ok);
                EventBus.getDefault().post(event);
                EventBus.getDefault().removeStickyEvent(deviceNameEvent);
            }
        }
    }

    /**
     * Consumes the sticky firmware event once the BLE manager exists: with detectRevision it asks
     * for the device's firmware revision, otherwise it shows the need-update dialog. While the
     * manager is null the sticky stays for a later resume.
     */
    private void handleFirmwareUpdateSticky()
    {
        FirmwareUpdateEvent firmwareNotificationEvent = EventBus.getDefault().getStickyEvent(FirmwareUpdateEvent.class);
        if (firmwareNotificationEvent != null && AppFramework.getBleDeviceManager() != null)
        {
            if (firmwareNotificationEvent.detectRevision)
            {
                AppFramework.getBleDeviceManager().detectFirmwareRevision(firmwareNotificationEvent.deviceMac);
            }
            else
            {
                AppFramework.getBleDeviceManager().showNeedUpdateDialog(firmwareNotificationEvent.deviceMac);
                firmwareDeviceMac = "";
            }

            EventBus.getDefault().removeStickyEvent(firmwareNotificationEvent);
        }
    }

    /**
     * Turns results into bus events for the fragments, chosen by request code; after the switch
     * every result, whatever its code, is also passed to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Codes 102 and 105 come back here from the settings page opened by the rationale
            // dialog; only a grant is reported, and a permission that is still denied produces no
            // callback.
            case 102:
            {
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        if (locationPermissionListener != null)
                        {
                            locationPermissionListener.onPermissionResult(102, null, new int[]{PackageManager.PERMISSION_GRANTED});
                        }
                    }
                }
            }
            break;
            case 105:
            {
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    {
                        if (callPermissionListener != null)
                        {
                            callPermissionListener.onPermissionResult(105, null, new int[]{PackageManager.PERMISSION_GRANTED});
                        }
                    }
                }
            }
            break;
            // The result is repackaged in a new intent holding only the request and result codes;
            // the original data is not forwarded.
            case BaseLoginFragment.REQUEST_RESOLVE_ERROR:
            {
                CommandEvent event = new CommandEvent(CommandEvent.EventType.GOOGLE_LOGIN);
                Intent newIntent = new Intent();
                newIntent.putExtra("requestCode", requestCode);
                newIntent.putExtra("resultCode", resultCode);
                event.intent = newIntent;
                EventBus.getDefault().post(event);
            }
            break;
            // On success the data is forwarded with both codes added as extras; any other result
            // goes straight to the login fragment if it is present.
            case 140:
            {
                if (resultCode == RESULT_OK)
                {
                    data.putExtra("requestCode", requestCode);
                    data.putExtra("resultCode", resultCode);
                    CommandEvent event = new CommandEvent(CommandEvent.EventType.TWITTER_LOGIN);
                    event.intent = data;
                    EventBus.getDefault().post(event);
                }
                else
                {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
                    if(f!=null)
                    {
                        f.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
            break;
            // Returns the UI to the main screen whatever the result code.
            case 1008:
            {
                EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.POP_TO_MAIN));
            }
            break;
            // Only successful results are forwarded; a cancel reaches only the Facebook manager
            // below.
            case BaseLoginFragment.REQUEST_CODE_MIXI_LOGIN:
            {
                if (resultCode == RESULT_OK)
                {
                    data.putExtra("requestCode", requestCode);
                    data.putExtra("resultCode", resultCode);
                    CommandEvent event = new CommandEvent(CommandEvent.EventType.MIXI_LOGIN);
                    event.intent = data;
                    EventBus.getDefault().post(event);
                }
            }
            break;
            case BaseLoginFragment.REQUEST_CODE_SIGN_IN:
            case BaseLoginFragment.REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
            {
                CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.GOOGLE_LOGIN);
                Intent newIntent = new Intent();
                newIntent.putExtra("resultCode", resultCode);
                commandEvent.intent = newIntent;
                EventBus.getDefault().post(commandEvent);
            }
            break;
            // The purchase connector sees the result first; the superclass is called a second time
            // only when the connector does not claim it.
            case 10001:
                if (!AppFramework.getIapConnector().handleActivityResult(requestCode, resultCode, data))
                {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            // Forwards the outcome of the location-service prompt with only its result code.
            case 4001:
            {
                CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.REQUEST_LOCATION_SERVICE_ENABLE);
                Intent newIntent = new Intent();
                newIntent.putExtra("resultCode", resultCode);
                commandEvent.intent = newIntent;
                EventBus.getDefault().post(commandEvent);
            }
            break;
            // Unlike the other login cases, these two pass the original data and both codes in the
            // event's own fields rather than as extras.
            case BaseLoginFragment.REQUEST_CODE_QQ_LOGIN:
            {
                CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.QQ_LOGIN);
                commandEvent.resultCode = resultCode;
                commandEvent.requestCode = requestCode;
                commandEvent.intent = data;
                EventBus.getDefault().post(commandEvent);
            }
            break;
            case BaseLoginFragment.REQUEST_CODE_WEIBO_LOGIN:
            {
                CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.WEIBO_LOGIN);
                commandEvent.resultCode = resultCode;
                commandEvent.requestCode = requestCode;
                commandEvent.intent = data;
                EventBus.getDefault().post(commandEvent);
            }
            break;
        }

        // Runs after the switch for every result, including those already forwarded above.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With the login screen present, back works normally unless the LoginFragment.EmptyMarker
     * sticky exists, in which case a YAHOO_LOGIN command is posted instead. With an emergency
     * screen present, back does nothing at all; otherwise it pops the fragment back stack before
     * letting the activity close.
     */
    @Override
    public void onBackPressed()
    {
        Fragment loginFrag = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
        if (loginFrag != null)
        {
            Object emptyMarker = EventBus.getDefault().getStickyEvent(LoginFragment.EmptyMarker.class);
            if (emptyMarker != null)
            {
                EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.YAHOO_LOGIN));
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            Fragment emergencyFrag = getSupportFragmentManager().findFragmentByTag(EmergencyFragment.class.getSimpleName());
            if (emergencyFrag == null)
            {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getSupportFragmentManager().popBackStack();
                }
                else
                {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Loaded first because the handlers and lifecycle methods below read and write it; the
        // application context gives the same file to every instance.
        preferences = this.getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);

        activityAlive = true;
        // Registered here and removed in onDestroy, so the handlers keep receiving events while
        // the activity is stopped; that is why the default command branch checks visibility.
        EventBus.getDefault().register(this);
        sessionHandler = new MainScreenController(MainActivity.this);
        initImageLoader();

        /**
         * Facebook login
         */
        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        // Success posts the access token as a FACEBOOK_SESSION_CALL command; cancel and error both
        // post the same login-failure dialog command.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>()
        {
            private void postLoginError()
            {
                CommandEvent event = new CommandEvent(CommandEvent.EventType.DIALOG_LOGIN_FAIL);
                event.description = getResources().getString(R.string.str_err_login_title);
                event.buttonText = getResources().getString(R.string.str_ok);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onSuccess(LoginResult loginResult)
            {
                CommandEvent event = new CommandEvent(CommandEvent.EventType.FACEBOOK_SESSION_CALL);
                event.fbAccessToken = loginResult.getAccessToken();
                EventBus.getDefault().post(event);
            }

            @Override
            public void onCancel()
            {
                postLoginError();
            }

            @Override
            public void onError(FacebookException exception)
            {
                postLoginError();
            }
        });

        /**
         * Twitter login
         */
        TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new Twitter(authConfig));

        /**
         * Crittercism
         */
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        /**
         * Start service when application is fresh launch, not recreated.
         */
        if (savedInstanceState == null)
        {
            // A recreated instance neither starts nor binds the service, so serviceBound stays
            // false there and onDestroy skips unbinding.
            startWisoService();
            freshLaunch = true;
        }

        // Show over the lock screen while the device is locked
        if (isKeyguardLocked())
        {
            showOverLockscreen();
        }

        /**
         * Process firmware
         **/
        if (getIntent() != null && getIntent().getAction() != null &&
                getIntent().getAction().equals("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_NEED_UPDATE_FIRMWARE"))
        {
            // Extras must be present for this action; a forced update posts nothing here.
            boolean isForceUpdate = getIntent().getExtras().getBoolean("force_update");
            if (!isForceUpdate)
            {
                firmwareDeviceMac = getIntent().getExtras().getString("device_mac");
                // Posted sticky so that the onResume of this same launch consumes it through
                // handleFirmwareUpdateSticky; detectRevision false means the need-update dialog is
                // shown directly.
                EventBus.getDefault().postSticky(new FirmwareUpdateEvent(firmwareDeviceMac,
                        getIntent().getExtras().getString("device_type"), false));
            }
        }

        // Set task description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The null label keeps the task's default label, so only the icon and the primary
            // colour change in the recents list.
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_wiso_appicon);
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, icon,
                    getResources().getColor(R.color.primary));
            setTaskDescription(taskDescription);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The bus registration and the alive flag are cleared before unbinding, so no further
        // events reach this instance once it is being torn down.
        EventBus.getDefault().unregister(this);
        activityAlive = false;
        if (serviceBound)
        {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Handle runtime permission results.
     * @param event permission result.
     */
    public void onEventMainThread(PermissionResultEvent event)
    {
        // Results with no listener or an empty grant array are ignored. For call and location, a
        // grant goes to the listener, while a denial only shows the rationale and the listener is
        // not told.
        if (event.requestCode == 105)
        {
            if (callPermissionListener != null && event.grantResults.length > 0)
            {
                if (event.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    callPermissionListener.onPermissionResult(event.requestCode, event.permissions, event.grantResults);
                }
                else
                {
                    // Example: the first request makes the count 1, so a denial offers retry; the
                    // retry request makes it 2, so a second denial offers the settings page
                    // instead.
                    showPermissionRationale(callPermissionCount < 2 ? true : false, getResources().getString(R.string.str_permission_call_phone),
                            105);
                }
            }
        }
        else if (event.requestCode == 102)
        {
            if (locationPermissionListener != null && event.grantResults.length > 0)
            {
                if (event.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    locationPermissionListener.onPermissionResult(event.requestCode, event.permissions, event.grantResults);
                }
                else
                {
                    showPermissionRationale(locationPermissionCount < 2 ? true : false, getResources().getString(R.string.str_permission_location),
                            102);
                }
            }
        }
        else if (event.requestCode == 103)
        {
            if (accountPermissionListener != null && event.grantResults.length > 0)
            {
                if (event.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    accountPermissionListener.onPermissionResult(event.requestCode, event.permissions, event.grantResults);
                }
                else
                {
                    // An account denial is reported to the listener before the rationale appears,
                    // so the caller can go on while the dialog is shown.
                    accountPermissionListener.onPermissionResult(103, null, new int[]{PackageManager.PERMISSION_DENIED});
                    showPermissionRationale(accountPermissionCount < 2 ? true : false, getResources().getString(R.string.str_permission_account),
                            103);
                }
            }
        }
        else if (event.requestCode == 106)
        {
            if (audioPermissionListener != null && event.grantResults.length > 0)
            {
                if (event.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    audioPermissionListener.onPermissionResult(event.requestCode, event.permissions, event.grantResults);
                }
                else
                {
                    // An audio denial is reported without any rationale dialog.
                    audioPermissionListener.onPermissionResult(106, null, new int[]{PackageManager.PERMISSION_DENIED});
                }
            }
        }
    }

    /**
     * The three types follow one firmware update: ask to start, progress updates, and the end with
     * its closing prompt.
     */
    public void onEventMainThread(DialogEvent dialogEvent)
    {
        switch (dialogEvent.type)
        {
            case DialogEvent.TYPE_UPDATE_ASK_START:
            {
                showConfirmDialog(dialogEvent.listener, dialogEvent.description, dialogEvent.negativeButton, dialogEvent.positiveButton);
            }
            break;
            case DialogEvent.TYPE_UPDATING_PROGRESS:
            {
                // The first progress event creates the dialog and later ones only update it;
                // onPause nulls it, so the next progress event creates it again.
                if (progressDialog == null)
                {
                    showOadProgressDialog(dialogEvent.name, dialogEvent.leftTime, dialogEvent.progress);
                }
                else
                {
                    updateOadProgress(dialogEvent.name, dialogEvent.leftTime, dialogEvent.progress);
                }
            }
            break;
            case DialogEvent.TYPE_UPDATE_END:
            {
                // Undoes the keep-screen-on flag set by the TURN_SCREEN_ON command.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if(progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                showConfirmDialog(dialogEvent.listener, dialogEvent.description, dialogEvent.negativeButton, dialogEvent.positiveButton);
            }
            break;
        }
    }

    /**
     * Each permission branch stores the caller's listener before anything else, so a later result,
     * a settings return or the rationale dialog reaches the current caller.
     */
    public void onEventMainThread(CommandEvent event)
    {
        switch (event.command)
        {
            case REQUEST_LOCATION_PERMISSION:
            {
                locationPermissionListener = event.permissionListener;
                // Below API 23 these branches store the listener but never call it.
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        locationPermissionCount = preferences.getInt("location_permission_count", 0);
                        requestLocationPermission();
                    }
                    else
                    {
                        // When the permission is already held the listener is answered at once
                        // with a single grant and null permissions.
                        locationPermissionListener.onPermissionResult(102,
                                null, new int[]{PackageManager.PERMISSION_GRANTED});
                    }
                }
            }
            break;
            case REQUEST_CALL_PERMISSION:
            {
                callPermissionListener = event.permissionListener;
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    {
                        callPermissionCount = preferences.getInt("call_permission_count", 0);
                        requestCallPermission();
                    }
                    else
                    {
                        callPermissionListener.onPermissionResult(105,
                                null, new int[]{PackageManager.PERMISSION_GRANTED});
                    }
                }
            }
            break;
            case REQUEST_GET_ACCOUNT_PERMISSION:
            {
                accountPermissionListener = event.permissionListener;
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                    {
                        accountPermissionCount = preferences.getInt("get_account_permission_count", 0);
                        requestAccountPermission();
                    }
                    else
                    {
                        accountPermissionListener.onPermissionResult(103,
                                null, new int[]{PackageManager.PERMISSION_GRANTED});
                    }
                }
            }
            break;
            case REQUEST_STORAGE_PERMISSION:
            {
                // No listener is stored for storage; the request goes out directly.
                requestStoragePermission();
            }
            break;
            case TURN_SCREEN_ON:
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            break;
            case REQUEST_AUDIO_PERMISSION:
            {
                audioPermissionListener = event.permissionListener;
                // Unlike the other branches, this one does not check the current grant first;
                // requestAudioPermission only checks the API level.
                audioPermissionCount = preferences.getInt("audio_permission_count", 0);
                storagePermissionCount = preferences.getInt("storage_permission_count", 0);
                requestAudioPermission();
            }
            break;
            default:
            {
                // Commands not matched above go to the controller only while the activity is not
                // visible and the controller still exists.
                if (!isActivityVisible() && sessionHandler != null)
                {
                    sessionHandler.onEventMainThread(event);
                }
            }
            break;
        }
    }

    /**
     * Handles notification, emergency and login intents delivered to the existing instance; an
     * intent with a null action is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent.getAction() != null)
        {
            if (intent.getAction().equals("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST"))
            {
                popToRootScreens();
            }
            else if (intent.getAction().equals("com.alrono.wiso.background.notification.POPUP_USER_PROFILE"))
            {
                Fragment emergencyFrag = getSupportFragmentManager().findFragmentByTag(EmergencyFragment.class.getSimpleName());
                // Nothing happens while an emergency screen is present, so it is not replaced by
                // the profile.
                if (emergencyFrag == null)
                {
                    // Pop all and push user profile
                    EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.POP_TO_MAIN));
                    // The profile fragment is added 300 ms after the pop command instead of right
                    // after it.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EventBus.getDefault().post(new CommandEvent(CommandEvent.EventType.ADD_FRAGMENT, new UserProfileFragment(), UserProfileFragment.class.getSimpleName()));
                        }
                    }, 300);
                }
            }
            else if (intent.getAction().equals("com.alrono.wiso.background.call.EMERGENCY"))
            {
                handleEmergencyIntent(intent);
            }
            else if (intent.getAction().equals("com.alrono.wiso.login.intent_get_yahoo_japan_user_info"))
            {
                // The "type" extra must be present; only "login_yahoo_jp" forwards the user info.
                String type = intent.getExtras().getString("type");
                if (type.equals("login_yahoo_jp"))
                {
                    // Receive yahoo japan user info
                    CommandEvent commandEvent = new CommandEvent(CommandEvent.EventType.YAHOO_JAPAN_USER_INFO);
                    commandEvent.userInfo = intent.getExtras().getString("user_info");
                    EventBus.getDefault().post(commandEvent);
                }
            }
            else if(intent.getAction().equals(Intent.ACTION_VIEW))
            {
                if(intent.getData() != null)
                {
                    // Any view URI whose text contains "mixi" is passed on, whole intent included,
                    // as a MixiUserEvent.
                    if(intent.getData().toString().contains("mixi"))
                    {
                        EventBus.getDefault().post(new MixiUserEvent(intent));
                    }
                }
            }
            else if (intent.getAction().equals("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_NEED_UPDATE_FIRMWARE"))
            {
                // Same handling as in onCreate; the sticky is consumed by the onResume that
                // follows this call.
                boolean isForceUpdate = intent.getExtras().getBoolean("force_update");
                if (!isForceUpdate)
                {
                    firmwareDeviceMac = intent.getExtras().getString("device_mac");
                    EventBus.getDefault().postSticky(new FirmwareUpdateEvent(firmwareDeviceMac,
                            intent.getExtras().getString("device_type"), false));
                }
            }
            else if(intent.getAction().equals("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_ENDED_UPDATE_FIRMWARE"))
            {
            }
            else if ("com.alrono.wiso.action.CHECK_SENT_EVENT".equals(intent.getAction()))
            {
                // Re-check the state while standing by
                if (AppFramework.getStateManager().getState() == StateManager.WisoState.STATE_STAND_BY)
                {
                    AppFramework.getStateManager().checkState();
                }
            }
        }
    }

    /**
     * Mirrors onResume: removes the ActivityEvent sticky, clears visibility, drops the progress
     * dialog and, if a transfer is still running, posts the updating issue so the user is told
     * about it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        LoadingDialog.dismiss();
        EventBus.getDefault().removeStickyEvent(ActivityEvent.class);
        activityVisible = false;
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (AppFramework.getBleDeviceManager() != null && AppFramework.getBleDeviceManager().isUpdatingFirmware())
        {
            postFirmwareUpdatingIssue();
        }

        sessionHandler.onPause();
        // Only a finishing activity tears the controller down; the initialized flag is cleared
        // before its onDestroy runs and the field is nulled afterwards.
        if (isFinishing())
        {
            sessionHandler.initialized = false;
            sessionHandler.onDestroy();
            sessionHandler = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reposting sends the result to onEventMainThread(PermissionResultEvent), where the
        // listeners and rationale dialogs are handled.
        EventBus.getDefault().post(new PermissionResultEvent(requestCode, permissions, grantResults));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The visible flag is set before the sticky consumers run, and the ActivityEvent sticky
        // posted here is removed again in onPause.
        sessionHandler.onResume();
        EventBus.getDefault().postSticky(new ActivityEvent(ActivityEvent.Source.MAIN_ACTIVITY));
        activityVisible = true;

        handleFirmwareUpdateSticky();
        // Both sticky checks run on every resume, so notices posted while the activity was in the
        // background appear when it returns.
        showLowBatteryDialogIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Adds nothing to the saved state; onCreate only uses it to tell a fresh launch from a
        // recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so the audio prompt can come back each time the activity returns
        // while recording is enabled and still denied.
        requestAudioPermissionIfNeeded();
        freshLaunch = false;
        // Paired with reportActivityStop in onStop so that analytics records the visible period of
        // this activity.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
