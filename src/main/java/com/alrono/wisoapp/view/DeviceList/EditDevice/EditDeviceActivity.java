/*
 * Hosts the device-editing screens as a tab pager of four pages (device, SMS, email and call), all
 * built from one argument bundle copied from the launching intent's extras. The edit_type extra
 * drives the done button: with 1 (adding a device) it shows and blinks only on page 3, where it
 * posts CLICK_DONE_SETUP_FINISH for the call page to act on; with 2 it finishes the screen. Pages
 * talk back through EventBus commands, which this activity receives only between onResume and
 * onPause, while it is registered. Back and home keys are handled in onKeyDown, which discards the
 * unfinished device's receivers or temporary record before leaving.
 */
package com.alrono.wisoapp.view.DeviceList.EditDevice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.androidquery.AQuery;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.CirclePageIndicator;
import com.alrono.wisoapp.Util.PreferenceCrypto;
import com.alrono.wisoapp.Util.TabPageIndicator;
import com.alrono.wisoapp.Util.event.ActivityEvent;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.event.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.viewpagerindicator.IconPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.List;

public class EditDeviceActivity extends FragmentActivity {
    /**
     * AQuery bound to this activity; used to find and change shared views such as the done button
     * and the loading mask, including from the pager adapter.
     */
    private AQuery query;
    private int accountPermissionCount;
    /**
     * Read from "need_wizard" with default true; passed to every page as is_wizard and selects
     * indicator type 1 for the wizard, 0 otherwise.
     */
    private boolean needWizard;
    private boolean wizardUnfinish;
    private String lineSetting;
    private SharedPreferences prefs;
    private CirclePageIndicator circleIndicator;

    /**
     * Indexed by page position in getIconResId, in the order profile, SMS, email, call, line.
     */
    private static final int[] tabIcons = new int[]{
            R.drawable.img_edit_tabbar_profile_icon,
            R.drawable.img_edit_tabbar_sms_icon,
            R.drawable.img_edit_tabbar_email_icon,
            R.drawable.img_edit_tabbar_call_icon,
            R.drawable.img_edit_tabbar_line_icon_white
    };
    /**
     * Attached only on page 3 in add mode; the activity itself does nothing more, since
     * SetCallFragment reacts to the posted command by starting pairing.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new CommandEvent<Object>(CommandEvent.EventType.CLICK_DONE_SETUP_FINISH));
        }
    };
    /**
     * Filled in onCreate before the adapter exists, because getItem hands it to each page's
     * newInstance when the pager asks for that page.
     */
    private Bundle fragmentArgs;

    /**
     * Builds a one-button dialog; with a null listener the neutral button simply closes it.
     */
    private void showNeutralDialog(DialogInterface.OnClickListener listener, String message,
                                   String neutralButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditDeviceActivity.this);
        builder.setMessage(message);
        builder.setNeutralButton(neutralButton, listener);
        builder.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false;
     * any installed package gives true.
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only acts in add mode (edit_type 1): it deletes each receiver already stored for the
     * temporary new device. With no intent, another edit type or no temporary device it returns
     * without changes.
     */
    private void clearReceivers() {
        if (getIntent() == null || getIntent().getExtras().getInt("edit_type") != 1)
            return;

        Device device = AppFramework.getBleDeviceManager().getNewTmpDevice();
        if (device == null)
            return;
        List<Receiver> receivers = device.getReceivers();
        if (receivers != null) {
            for (Receiver receiver : receivers) {
                receiver.delete();
            }
        }
    }

    /**
     * Because this does nothing, back navigation happens only through onKeyDown, which calls
     * super.onBackPressed directly.
     */
    @Override
    public void onBackPressed() {
        //don't allow user go back.
        // nop
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        // The "wiso" preferences file is the same one SetCallFragment writes the audio settings
        // to.
        prefs = getApplicationContext().getSharedPreferences("wiso", MODE_PRIVATE);
        accountPermissionCount = prefs.getInt("account_permission_count", 0);
        needWizard = prefs.getBoolean("need_wizard", true);
        // wizard_unfinish is read with default true and immediately written false, so only the
        // first creation after the flag is reset sees true.
        wizardUnfinish = prefs.getBoolean("wizard_unfinish", true);
        prefs.edit().putBoolean("wizard_unfinish", false).apply();
        lineSetting = PreferenceCrypto.getEncryptedString(prefs,
                "activate_line_setting",
                "encryption_activate_line_setting",
                "unknown");
        query = new AQuery(this);
        query.id(R.id.txt_title_bat_title).text(getResources().getString(R.string.str_setting));

        // The launching intent must carry extras, or these reads throw. Each key is copied one by
        // one so pages read edit_type, device name and MAC, and the audio and g-sensor settings
        // from their arguments.
        fragmentArgs = new Bundle();
        fragmentArgs.putString("device_name", getIntent().getExtras().getString("device_name"));
        fragmentArgs.putString("device_mac_address",
                getIntent().getExtras().getString("device_mac_address"));
        fragmentArgs.putInt("edit_type", getIntent().getExtras().getInt("edit_type"));
        fragmentArgs.putString("audio_setting_button",
                getIntent().getExtras().getString("audio_setting_button"));
        fragmentArgs.putString("audio_setting_whistle",
                getIntent().getExtras().getString("audio_setting_whistle"));
        fragmentArgs.putString("audio_setting_g_sensor_button",
                getIntent().getExtras().getString("audio_setting_g_sensor_button"));
        fragmentArgs.putString("g_sensor_setting",
                getIntent().getExtras().getString("g_sensor_setting"));
        fragmentArgs.putBoolean("is_wizard", needWizard);

        // In edit mode 2 the done button blinks from the start: alpha rises from 0.1 to 1.0 over
        // 1000 ms and repeats without end.
        if (getIntent().getExtras().getInt("edit_type") == 2) {
            View animView = query.id(R.id.btn_done).getView();
            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(1000); //You can manage the time of the blink with this parameter
            anim.setStartOffset(0);
            anim.setRepeatCount(Animation.INFINITE);
            animView.startAnimation(anim);
        }

        // The adapter gets edit_type so that creating page 0 can show or hide the done button.
        TabPagerAdapter adapter =
                new TabPagerAdapter(getSupportFragmentManager(),
                        getIntent().getExtras().getInt("edit_type"));

        ViewPager pager =
                (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabPageIndicator indicator =
                (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setIndicatorType(needWizard ? 1 : 0);
        // Page rules, e.g. edit_type 1: selecting page 3 shows a blinking done button posting the
        // finish command, and pages 0 to 2 hide it; edit_type 2: every page shows a done button
        // that finishes. Other types leave the button unchanged.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                if (i == 3
                        && getIntent().getExtras().getInt("edit_type") == 1) {
                    View animView = query.id(R.id.btn_done).getView();
                    AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
                    anim.setDuration(1000); //You can manage the time of the blink with this parameter
                    anim.setStartOffset(0);
                    anim.setRepeatCount(Animation.INFINITE);
                    animView.startAnimation(anim);
                    query.id(R.id.btn_done).visibility(View.VISIBLE)
                            .clicked(doneClickListener);
                } else if (getIntent().getExtras().getInt("edit_type") == 2) {
                    query.id(R.id.btn_done).visibility(View.VISIBLE)
                            .clicked(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                } else if (getIntent().getExtras().getInt("edit_type") == 1) {
                    query.id(R.id.btn_done).visibility(View.GONE);
                }
                // Keeps the dot indicator in step with the tab selection.
                circleIndicator.setCurrent(i);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        indicator.setViewPager(pager);

        circleIndicator = (CirclePageIndicator) findViewById(R.id.circleIndicator);
        // The dot count comes from the adapter, so it always matches the number of pages.
        circleIndicator.setCount(pager.getAdapter().getCount());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The state manager reloads its device info once this screen is gone, after pages may have
        // inserted or changed devices.
        AppFramework.getStateManager().reloadDeviceInfo();
    }

    /**
     * EventBus calls this on the main thread, and only while registered, between onResume and
     * onPause.
     */
    public void onEventMainThread(CommandEvent event) {
        switch (event.command) {
            case ADD_LINE_CONTACT_FRAGMENT:
                // The line-contact page replaces the main layout under its class simple name as
                // tag, the same tag onKeyDown looks up. commitAllowingStateLoss lets the commit go
                // through even after state was saved.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.layout_edit_main,
                                SetLineContactFragment.newInstance(event.bunlde),
                                SetLineContactFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
                break;
            case DIALOG_SERVER_DISCONNECTED:
                showNeutralDialog(null, getResources().getString(R.string.str_err_network_connect_to_server), getResources().getString(R.string.str_ok));
                break;
            case DIALOG_LINE_APP_NOT_INSTALLED:
                showNeutralDialog(null, "Must need to install line app first.", getResources().getString(R.string.str_ok));
                break;
            case ADD_LINE_RECEIVER_NOTICE:
                // The caller's listener, carried in the event, handles the OK button.
                showNeutralDialog(event.listener, getResources().getString(R.string.str_dialog_share_add_contact_link), getResources().getString(R.string.str_ok));
                break;
            case SHOW_ALERT_MASK:
                // The mask is hidden 5000 ms later by a main-thread Handler; each event schedules
                // its own hide, so the earliest pending timer is the one that hides it.
                query.id(R.id.layout_loading_mask).visibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        query.id(R.id.layout_loading_mask).visibility(View.GONE);
                    }
                }, 5000);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home only clears receivers. Back with the line page shown drops the temporary device and
        // returns RESULT_OK to the caller. Plain back clears both and runs default back handling.
        // Handled keys return false; any other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            clearReceivers();
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager()
                .findFragmentByTag(SetLineContactFragment.class.getSimpleName()) != null) {
            AppFramework.getBleDeviceManager().clearTmpNewTmpDevice();
            setResult(RESULT_OK, new Intent(this, MainActivity.class));
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearReceivers();
            AppFramework.getBleDeviceManager().clearTmpNewTmpDevice();
            super.onBackPressed();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume; the loading dialog is closed so
        // it does not outlast the visible screen.
        EventBus.getDefault().unregister(this);
        LoadingDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are reposted on EventBus so subscribed pages can react to the requestCode and
        // grant arrays.
        EventBus.getDefault().post(new PermissionResultEvent(requestCode, permissions, grantResults));
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Posted sticky, so a subscriber that registers later still receives this last
        // ActivityEvent.
        EventBus.getDefault().postSticky(new ActivityEvent(ActivityEvent.Source.EDIT_ACTIVITY));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The two literals differ, so the condition is always true and the start is always
        // reported, matching the report in onStop.
        if (!"australia".equals("china")) {
            GoogleAnalytics.getInstance(EditDeviceActivity.this).reportActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(EditDeviceActivity.this).reportActivityStop(this);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so the
     * done-button setup in case 0 runs when page 0 is first created.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter
            implements IconPagerAdapter {
        private int editType;

        public TabPagerAdapter(FragmentManager fm, int editType) {
            super(fm);
            this.editType = editType;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (editType == 1) {
                        // In add mode the done button stays hidden until page 3; otherwise it
                        // finishes the activity.
                        query.id(R.id.btn_done).visibility(View.GONE);
                    } else {
                        query.id(R.id.btn_done).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    }
                    fragment = SetDeviceFragment.newInstance(fragmentArgs);
                    break;
                case 1:
                    fragment = SetSmsFragment.newInstance(fragmentArgs);
                    break;
                case 2:
                    fragment = SetEmailFragment.newInstance(fragmentArgs);
                    break;
                case 3:
                    fragment = SetCallFragment.newInstance(fragmentArgs);
                    break;
                case 4:
                    fragment = SetLineContactFragment.newInstance(fragmentArgs);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages for every edit type, which also sets the dot indicator's count.
            return editType == 1 ? 4 : 4;
        }

        @Override
        public int getIconResId(int index) {
            return tabIcons[index];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty; tabs are told apart by the icons from getIconResId.
            return "";
        }
    }
}
