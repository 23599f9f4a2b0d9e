/*
 * Signs a user in with Google Plus through a GoogleApiClient and reports the account name and
 * display name to a LoginCallback. signIn sets signInRequested and connects. onConnected then logs
 * in only if that flag is set; on API 23 and up it first asks for GET_ACCOUNTS by posting a
 * CommandEvent whose callback resumes login once the permission is granted. A connection failure
 * that has a resolution launches it under REQUEST_RESOLVE_ERROR, and resolving blocks repeat
 * launches until handleActivityResult reports back and reconnects. The owner must pass activity
 * results into handleActivityResult.
 */
package com.alrono.wisoapp.Util.social;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.PermissionCallback;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.view.Login.BaseLoginFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import de.greenrobot.event.EventBus;

public class GoogleSignIn extends LoginCallbacks implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private LoginCallback callback;
    private GoogleApiClient client;
    /**
     * True while a resolution activity is open; it stops onConnectionFailed from starting another
     * one.
     */
    private boolean resolving;
    /**
     * Set by signIn and cleared after login or a cancelled result, so a connection made for other
     * reasons does not log in.
     */
    private boolean signInRequested;
    private Activity activity;

    public GoogleSignIn(Activity activity, LoginCallback callback) {
        this.callback = callback;
        this.activity = activity;
        client = new GoogleApiClient
                .Builder(activity)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    private void requestAccountPermission() {
        // Login continues only through permissionListener, so the handler of this event on the bus
        // must report the permission result back to it.
        CommandEvent event = new CommandEvent(CommandEvent.EventType.REQUEST_GET_ACCOUNT_PERMISSION);
        event.permissionListener = new PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, String[] permission, int[] grantResults) {
                switch (requestCode) {
                    // Only request code 103 is acted on, and only a grant of the first permission
                    // resumes login; a denial just returns.
                    case 103: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            loginWithGoogle();
                        }
                        return;
                    }
                }
            }
        };
        EventBus.getDefault().post(event);
    }

    private boolean hasPermission(String permission) {
        // Below API 23 this returns false without checking, so callers test the version first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void handleActivityResult(CommandEvent event) {
        // Both codes come from extras of event.intent, not from the event's own requestCode and
        // resultCode fields; -1 marks a missing extra.
        if (event.intent.getIntExtra("requestCode", -1) == BaseLoginFragment.REQUEST_RESOLVE_ERROR) {
            resolving = false;
            // Reconnects only after a successful resolution, and only when no connection is
            // already under way.
            if (event.intent.getIntExtra("resultCode", -1) == Activity.RESULT_OK && (!client.isConnecting() && !client.isConnected())) {
                client.connect();
            }
        } else {
            // Any other request counts as the sign-in result. RESULT_OK connects if needed and
            // posts a LOGIN_SNS event, while anything else, including a missing extra, cancels the
            // pending sign-in.
            if (event.intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) == Activity.RESULT_OK) {
                if (!client.isConnected() && !client.isConnecting())
                    client.connect();
                EventBus.getDefault().post(new AppEvent(AppEvent.EventType.LOGIN_SNS, "google plus"));
            } else {
                signInRequested = false;
            }
        }
    }

    /**
     * Once login successfully, we get google account name
     * this can also auto launch in onConnected() function
     */
    public void loginWithGoogle() {
        // getCurrentPerson may return null, in which case the name falls back to "unknown person";
        // the account name comes from the client either way.
        Person p = Plus.PeopleApi.getCurrentPerson(client);
        String name = "unknown person";
        if (p != null) {
            name = p.getDisplayName();
        }
        callback.success(Plus.AccountApi.getAccountName(client), name);
        // Cleared only after reporting, so later reconnects do not log in again.
        signInRequested = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connections made by reconnects or resolutions log in only while a sign-in is pending.
        if (signInRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                    loginWithGoogle();
                } else {
                    requestAccountPermission();
                }
            } else {
                loginWithGoogle();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While a resolution is open, further failures are ignored; handleActivityResult clears
        // the flag.
        if (!resolving) {
            if (result.hasResolution()) {
                try {
                    resolving = true;
                    result.startResolutionForResult(activity, BaseLoginFragment.REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be started, this just reconnects; resolving
                    // is cleared so a new failure is handled again.
                    resolving = false;
                    client.connect();
                }
            } else {
                // Without a resolution no result will come back, so each failure is reported.
                callback.failure();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away after any suspension; signInRequested is kept, so onConnected can
        // still finish a pending sign-in.
        client.connect();
    }

    public void signIn() {
        signInRequested = true;
        // When the client is not yet connected, login finishes later in onConnected.
        if (!client.isConnected()) {
            client.connect();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                loginWithGoogle();
            } else {
                requestAccountPermission();
            }
        }
    }

    public void signOut() {
        if (client.isConnected()) {
            // Clears the default account before disconnecting, so the next sign-in picks an
            // account again; nothing happens when the client is not connected.
            Plus.AccountApi.clearDefaultAccount(client);
            client.disconnect();
        }
    }
}
