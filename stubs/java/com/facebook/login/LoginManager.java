// Stand-in for the Facebook SDK's LoginManager (sign-in service, not served): a login signs in the account set in standin.SignInAccounts.facebook and tells the registered callback on the main Looper; with none set it reports a cancel.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

import standin.SignInAccounts;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SignInAccounts.Account account = SignInAccounts.facebook;
                FacebookCallback<LoginResult> cb = callback;
                if (account == null) {
                    if (cb != null) {
                        cb.onCancel();
                    }
                    return;
                }
                AccessToken token = new AccessToken("fb-token-" + account.id, account.id, permissions);
                AccessToken.setCurrentAccessToken(token);
                if (cb != null) {
                    cb.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
