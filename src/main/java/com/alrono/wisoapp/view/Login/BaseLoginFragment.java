/*
 * Shared base for the login screens. A sign-in helper reports back through success or failure.
 * success moves to the main thread, saves the id and name as temporary prefs and asks the account
 * manager to log in. The server's answer arrives as a RegisterFromEvent, and each subclass decides
 * whether to pass it to onLogin, which saves the credentials and posts the events that open the
 * main screen. The static fields are shared by every instance and subclass. prepareDialogString
 * must run before showLoginFailDialog, or the dialog is posted with null text.
 */
package com.alrono.wisoapp.view.Login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.social.LoginCallbacks;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;

public abstract class BaseLoginFragment extends Fragment implements LoginCallbacks.LoginCallback {
    /**
     * Temporary keys written by loginAccount before the server answers; onLogin reads them back
     * when mId or mName is null.
     */
    static final String TMP_ID = "tmp_id";
    static final String TMP_NAME = "tmp_name";
    public static final int REQUEST_CODE_SIGN_IN = 2001;
    public static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2002;
    public static final int REQUEST_CODE_MIXI_LOGIN = 3941;
    public static final int REQUEST_CODE_WEIBO_LOGIN = 32973;
    public static final int REQUEST_CODE_QQ_LOGIN = 11101;
    public static final int REQUEST_RESOLVE_ERROR = 111;
    public static final String INTENT_GET_YAHOO_JAPAN_USER_INFO = "com.alrono.wiso.login.intent_get_yahoo_japan_user_info";
    /**
     * Static and null until prepareDialogString runs; it is shared by every login fragment.
     */
    static String _LoginFail;
    static String _Ok;
    /**
     * Subclasses set this before starting a sign-in. onLogin stores its ordinal, so the value in
     * prefs depends on the enum's order.
     */
    static LoginType _LoginType;
    static boolean _isProcessing;
    AQuery aq;
    String mLanguage;
    String mName;
    SharedPreferences.Editor editor;
    SharedPreferences sp;
    String mId;

    /**
     * Records a "no support" SNS event, then pushes the email login screen.
     */
    void cannotProvider() {
        de.greenrobot.event.EventBus.getDefault().post(new AppEvent(AppEvent.EventType.LOGIN_SNS, "no support"));
        de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.ADD_FRAGMENT, new LoginOtherFragment(), LoginOtherFragment.class.getSimpleName()));
    }

    /**
     * Brings the app to the foreground, pops back to main, then enters the main fragment with
     * is_wizard set to true in its bundle.
     */
    void enterMainFragment() {
        de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.PUT_WISO_TO_FOREGROUND));
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_wizard", true);
        de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.POP_TO_MAIN));
        CommandEvent event = new CommandEvent<>(CommandEvent.EventType.ENTER_MAIN_FRAGMENT);
        event.bunlde = bundle;
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    @Override
    public void failure() {
        // Clears the processing flag and drops every sticky event on the default bus before
        // showing the failure dialog.
        _isProcessing = false;
        de.greenrobot.event.EventBus.getDefault().removeAllStickyEvents();
        showLoginFailDialog();
    }

    /**
     * An empty id stops here: the loading dialog is closed, the failure dialog is shown and no
     * login request is sent. An exception while saving is only printed, and the login request is
     * still made.
     */
    void loginAccount(String id, String name) {
        try {
            if (id.length() == 0) {
                LoadingDialog.dismiss();
                showLoginFailDialog();
                return;
            }
            editor.putString(TMP_ID, id).putString(TMP_NAME, name).apply();
        } catch (Exception e) {
            e.printStackTrace();

        }
        AppFramework.getAccountManager().login(id, name);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The private prefs file "wiso" is opened once. The single editor is reused for every
        // write, and apply() commits asynchronously.
        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        editor = sp.edit();
        mLanguage = AppUtils.getLanguage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each subclass filters which server register replies it handles.
     */
    public abstract void onEvent(RegisterFromEvent event);

    /**
     * Only a "success" result acts; any other result is ignored here. When the fields are lost,
     * the temporary prefs fill them, with "" if absent.
     */
    void onLogin(RegisterFromEvent event) {
        if (event.result.equals("success")) {
            if (mId == null || mName == null) {
                mId = sp.getString(TMP_ID, "");
                mName = sp.getString(TMP_NAME, "");
            }
            try {
                editor.putString("promotional_code", event.promotion_code).
                        putString("de_encryption_user_id", mId).
                        putString("de_encryption_user_name", mName).
                        putString("de_encryption_security_token", event.security_token).
                        putString("de_encryption_login_type", String.valueOf(_LoginType.ordinal())).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LoadingDialog.dismiss();
            enterMainFragment();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any loading dialog so it is not left showing over another screen.
        LoadingDialog.dismiss();
    }

    @Override
    public void onResume() {
        // After the base resume, a missing or disconnected network manager posts the no-connection
        // dialog.
        super.onResume();
        //noinspection ConstantConditions
        if (AppFramework.getNetworkManager() == null || !AppFramework.getNetworkManager().isConnected())
            de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));
    }

    /**
     * Needs an attached activity because it reads resources through getActivity().
     */
    void prepareDialogString() {
        _LoginFail = getActivity().getApplicationContext().getResources().getString(R.string.str_err_login_title);
        _Ok = getActivity().getApplicationContext().getResources().getString(R.string.str_ok);
    }

    void showLoginFailDialog() {
        CommandEvent event = new CommandEvent<>(CommandEvent.EventType.DIALOG_LOGIN_FAIL);
        event.description = _LoginFail;
        event.buttonText = _Ok;
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    @Override
    public void success(final String id, final String name) {
        // Helpers may call back off the main thread, so the work is posted to the main looper
        // before the loading dialog is touched. _isProcessing is cleared once the request is sent,
        // not when the server replies.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mId = id;
                mName = name;
                LoadingDialog.show(getActivity());
                loginAccount(mId, mName);
                _isProcessing = false;
            }
        });
    }

    /**
     * The ordinal is persisted by onLogin, so inserting or reordering constants changes the stored
     * meaning of existing values.
     */
    public enum LoginType {
        LOGIN_TYPE_TWITTER
        , LOGIN_TYPE_GOOGLE
        , LOGIN_TYPE_FACEBOOK
        , LOGIN_TYPE_YAHOO_JAPAN
        , LOGIN_TYPE_MIXI
        , LOGIN_TYPE_YAHOO
        , LOGIN_TYPE_WEIBO
        , LOGIN_TYPE_QQ
        , LOGIN_TYPE_QUICK
        , LOGIN_TYPE_QUICK_PASS
        , LOGIN_TYPE_WEIXIN
    }
}
