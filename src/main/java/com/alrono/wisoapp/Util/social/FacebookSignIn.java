/*
 * Signs a user in with Facebook and hands an id and a display name to a LoginCallback. If a
 * current token already holds public_profile, signIn fetches the profile directly; otherwise it
 * starts a login asking for public_profile and email. After that login, onSessionStateChange must
 * be called to trigger the fetch. The fetch runs a Graph "me" request asynchronously, reports
 * success or failure, and then logs out of Facebook in either case.
 */
package com.alrono.wisoapp.Util.social;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignIn extends LoginCallbacks {
    private Activity activity;
    private LoginCallback callback;

    public FacebookSignIn(Activity activity, LoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private void fetchUserInfo() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // The id gets a provider suffix so ids from different sign-in classes do not
                    // collide; for example, 12345 becomes 12345@facebook.
                    String userId = object.getString("id") + "@facebook";
                    String userName = object.getString("name");
                    callback.success(userId, userName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.failure();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    callback.failure();
                }
                // This runs after both success and failure, so each fetch ends the Facebook
                // session.
                LoginManager.getInstance().logOut();
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns false when there is no token, and true only if the token grants public_profile.
     */
    private boolean hasProfilePermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("public_profile");
    }

    public void onSessionStateChange(AccessToken state, Exception exception) {
        fetchUserInfo();
    }

    public void signIn() {
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        } else {
            if (hasProfilePermission()) {
                fetchUserInfo();
            } else {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
            }
        }
    }
}
