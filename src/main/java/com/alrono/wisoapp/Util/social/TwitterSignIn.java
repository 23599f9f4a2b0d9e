/*
 * Signs a user in with Twitter through a TwitterLoginButton. signIn clicks the button, and the
 * activity result must be passed to handleActivityResult. The button's callback, installed in the
 * constructor, then reports an id and a user name to the LoginCallback.
 */
package com.alrono.wisoapp.Util.social;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterSignIn extends LoginCallbacks {
    private Activity activity;
    private LoginCallback callback;
    private TwitterLoginButton button;

    public TwitterSignIn(Activity activity, LoginCallback callback, TwitterLoginButton button) {
        this.activity = activity;
        this.button = button;
        this.callback = callback;
        // The callback is installed here so the button reports to this object's LoginCallback from
        // the start.
        button.setCallback(getTwitterCallback());
    }

    public Callback<TwitterSession> getTwitterCallback() {
        return new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The id comes from the active session, while the name comes from the result; for
                // example, user id 42 becomes 42@twitter.
                TwitterSession session = Twitter.getSessionManager().getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                String userId = session.getUserId() + "@twitter";
                String userName = result.data.getUserName();
                callback.success(userId, userName);
            }

            @Override
            public void failure(TwitterException exception) {
                callback.failure();
            }
        };
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The button needs the activity result to complete login and run its callback.
        button.onActivityResult(requestCode, resultCode, data);
    }

    public void signIn() {
        button.performClick();
    }
}
