// Stand-in for the Twitter Kit's TwitterLoginButton (sign-in service, not served): a click signs in the account set in standin.SignInAccounts.twitter and tells the callback on the main Looper; with none set it reports a failure (cancel).
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import standin.SignInAccounts;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void logIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Callback<TwitterSession> cb = callback;
                if (cb == null) {
                    return;
                }
                SignInAccounts.Account account = SignInAccounts.twitter;
                if (account == null) {
                    cb.failure(new TwitterException("Authorization failed, request was canceled."));
                    return;
                }
                TwitterSession session = new TwitterSession(new TwitterAuthToken("tw-token-" + account.id, "tw-secret-" + account.id), account.id, account.name);
                Twitter.getSessionManager().setActiveSession(session);
                cb.success(new Result<>(session));
            }
        });
    }

    /** The stand-in login starts no activity, so there is no result to take here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
