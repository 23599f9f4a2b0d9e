package com.alrono.wisoapp.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.view.Login.LoginFragment;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.alrono.wisoapp.view.Other.WisoMainFragment;
import com.directau.fyndralert.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * MainActivity's screen navigator and common-dialog presenter. Every screen is a fragment in
 * R.id.layout_main_container, tagged with its simple class name (the back stack entries carry the
 * same name). It takes commands from the bus itself while the activity is resumed; MainActivity
 * hands it the commands that arrive while it is not, and these are kept and carried out on resume,
 * when fragment transactions and dialogs are safe again.
 */
public class MainScreenController {

    private static final EnumSet<CommandEvent.EventType> COMMANDS = EnumSet.of(
            CommandEvent.EventType.FRAMEWORK_INIT_FINNISH,
            CommandEvent.EventType.ADD_FRAGMENT,
            CommandEvent.EventType.REPLACE_FRAGMENT,
            CommandEvent.EventType.POP_TO_MAIN,
            CommandEvent.EventType.ENTER_MAIN_FRAGMENT,
            CommandEvent.EventType.POP_BACK_TO_LOGIN,
            CommandEvent.EventType.SHOW_WAIT_VIEW,
            CommandEvent.EventType.DIALOG_NO_CONNECTION,
            CommandEvent.EventType.DIALOG_LOGIN_NO_CONNECTION,
            CommandEvent.EventType.DIALOG_LOGIN_FAIL,
            CommandEvent.EventType.DIALOG_COMMON_ERROR,
            CommandEvent.EventType.DIALOG_PROMOTION_CODE_ERROR,
            CommandEvent.EventType.DIALOG_NO_BLUETOOTH_FEATURE_ERROR,
            CommandEvent.EventType.POP_LOW_BATTERY_DIALOG);

    /**
     * True once the first screen (Login or main) has been shown for this activity.
     */
    public boolean initialized;

    private final FragmentActivity activity;
    private final List<CommandEvent> pending = new ArrayList<CommandEvent>();
    private boolean resumed;
    private Dialog dialog;

    public MainScreenController(FragmentActivity activity) {
        this.activity = activity;
    }

    public void onResume() {
        resumed = true;
        EventBus.getDefault().register(this);
        List<CommandEvent> events = new ArrayList<CommandEvent>(pending);
        pending.clear();
        for (CommandEvent event : events) {
            handle(event);
        }
    }

    public void onPause() {
        resumed = false;
        EventBus.getDefault().unregister(this);
    }

    public void onDestroy() {
        pending.clear();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void onEventMainThread(CommandEvent event) {
        if (!COMMANDS.contains(event.command)) {
            return;
        }
        if (resumed) {
            handle(event);
        } else {
            pending.add(event);
        }
    }

    private void handle(final CommandEvent event) {
        FragmentManager fm = activity.getSupportFragmentManager();
        switch (event.command) {
            case FRAMEWORK_INIT_FINNISH:
                if (!initialized) {
                    initialized = true;
                    String userId = PreferenceCrypto.getEncryptedString(
                            activity.getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE),
                            "user_id", "encryption_user_id");
                    showRoot(userId.length() > 0 ? new WisoMainFragment() : new LoginFragment());
                }
                break;
            case ADD_FRAGMENT:
                addScreen((Fragment) event.nextFragment, event.className);
                break;
            case REPLACE_FRAGMENT:
                // The screen the command came from is taken off and the new one takes its place,
                // once the code that sent it has returned: a pop that a leaving screen queues after
                // the command (CopyWisoListFragment) then takes off that screen, not the new one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (event.originalClassName != null) {
                            fm.popBackStack(event.originalClassName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        addScreen((Fragment) event.nextFragment, event.className);
                    }
                });
                break;
            case POP_TO_MAIN:
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case ENTER_MAIN_FRAGMENT:
                WisoMainFragment mainFragment = new WisoMainFragment();
                mainFragment.setArguments(event.bunlde);
                showRoot(mainFragment);
                break;
            case POP_BACK_TO_LOGIN:
                showRoot(new LoginFragment());
                break;
            case SHOW_WAIT_VIEW:
                LoadingDialog.show(activity);
                break;
            case DIALOG_NO_CONNECTION:
            case DIALOG_LOGIN_NO_CONNECTION:
                showDialog(event, R.string.str_err_no_connection);
                break;
            case DIALOG_NO_BLUETOOTH_FEATURE_ERROR:
                showDialog(event, R.string.str_err_no_bluetooth_feature);
                break;
            default:
                // DIALOG_LOGIN_FAIL, DIALOG_COMMON_ERROR, DIALOG_PROMOTION_CODE_ERROR and
                // POP_LOW_BATTERY_DIALOG carry their own text.
                showDialog(event, 0);
                break;
        }
    }

    private void addScreen(Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_main_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Clears the back stack and makes the fragment the only screen.
     */
    private void showRoot(Fragment fragment) {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.layout_main_container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * One dialog at a time: the event's description (else the default text) with one button, the
     * event's buttonText (else OK), which calls the event's listener.
     */
    private void showDialog(CommandEvent event, int defaultTextId) {
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        String message = event.description != null ? event.description
                : (defaultTextId != 0 ? activity.getString(defaultTextId) : "");
        String button = event.buttonText != null ? event.buttonText : activity.getString(R.string.str_ok);
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(button, event.listener)
                .create();
        dialog.show();
    }
}
