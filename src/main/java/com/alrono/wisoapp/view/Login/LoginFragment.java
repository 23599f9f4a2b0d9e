/*
 * Social login screen with Google, Facebook and Twitter buttons, plus a "no provider" button that
 * opens the email screen. A click records the provider in _LoginType and starts that helper's
 * sign-in. Results return through onActivityResult (Twitter) or CommandEvents on the bus, and are
 * handed back to the helpers, which call success or failure in the base class. On a
 * RegisterFromEvent, Google is signed out after a success, and onLogin runs unless the login type
 * is one of the quick types. The fragment stays registered on the bus from onCreate until
 * onDestroy.
 */
package com.alrono.wisoapp.view.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.AppEvent;
import com.alrono.wisoapp.Util.event.CommandEvent;
import com.alrono.wisoapp.Util.social.FacebookSignIn;
import com.alrono.wisoapp.Util.social.GoogleSignIn;
import com.alrono.wisoapp.Util.social.TwitterSignIn;
import com.alrono.wisoapp.framework.AppFramework;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.directau.fyndralert.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONObject;

public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {
    private GoogleSignIn mGoogleSignIn;
    private FacebookSignIn mFacebookSignIn;
    private TwitterSignIn mTwitterSignIn;
    /**
     * Only request code 140 is routed to the Twitter helper; other codes are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 140) {
            mTwitterSignIn.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // The offline check comes before _isProcessing is set, so no flag is left raised when
        // nothing starts.
        if (!AppFramework.getNetworkManager().isConnected()) {
            de.greenrobot.event.EventBus.getDefault().post(new CommandEvent<>(CommandEvent.EventType.DIALOG_NO_CONNECTION));
            return;
        }
        // Set for every button. The no-provider branch resets it because no SDK flow starts.
        _isProcessing = true;
        switch (v.getId()) {
            case R.id.btn_login_twitter:
                de.greenrobot.event.EventBus.getDefault().post(new AppEvent(AppEvent.EventType.LOGIN_SNS, "twitter"));
                _LoginType = LoginType.LOGIN_TYPE_TWITTER;
                mTwitterSignIn.signIn();
                break;
            case R.id.login_btn_facebook:
                de.greenrobot.event.EventBus.getDefault().post(new AppEvent(AppEvent.EventType.LOGIN_SNS, "facebook"));
                _LoginType = LoginType.LOGIN_TYPE_FACEBOOK;
                mFacebookSignIn.signIn();
                break;
            case R.id.login_btn_google:
                de.greenrobot.event.EventBus.getDefault().post(new AppEvent(AppEvent.EventType.LOGIN_SNS, "google plus"));
                _LoginType = LoginType.LOGIN_TYPE_GOOGLE;
                mGoogleSignIn.signIn();
                break;
            case R.id.login_btn_no_provide:
                _isProcessing = false;
                cannotProvider();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate means events are still delivered while the fragment is paused,
        // until onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login,
                container, false);
        view.findViewById(R.id.login_btn_google).setOnClickListener(this);
        view.findViewById(R.id.login_btn_facebook).setOnClickListener(this);
        view.findViewById(R.id.btn_login_twitter).setOnClickListener(this);
        view.findViewById(R.id.login_btn_no_provide).setOnClickListener(this);

        // The helpers take this fragment as their LoginCallback and are rebuilt each time the view
        // is created.
        mGoogleSignIn = new GoogleSignIn(getActivity(), this);
        mFacebookSignIn = new FacebookSignIn(getActivity(), this);
        mTwitterSignIn = new TwitterSignIn(getActivity(), this, (TwitterLoginButton) view.findViewById(R.id.login_btn_twitter));
        aq = new AQuery(getActivity(), view);
        // Loads the failure dialog's text now, so later failures have strings to show.
        prepareDialogString();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers onEvent on the posting thread. Each branch shows the loading dialog before
     * handing the result to a helper.
     */
    public void onEvent(CommandEvent event) {
        switch (event.command) {
            case TWITTER_LOGIN:
                LoadingDialog.show(getActivity());

                // The request and result codes travel as intent extras and default to 0 when
                // absent. A null intent fails at once.
                if (event.intent != null)
                    mTwitterSignIn.handleActivityResult(event.intent.getIntExtra("requestCode", 0)
                            , event.intent.getIntExtra("resultCode", 0), event.intent);
                else {
                    showLoginFailDialog();
                }
                break;
            case FACEBOOK_SESSION_CALL:
                LoadingDialog.show(getActivity());
                mFacebookSignIn.onSessionStateChange(event.fbAccessToken, event.exception);
                break;
            case GOOGLE_LOGIN:
                LoadingDialog.show(getActivity());
                mGoogleSignIn.handleActivityResult(event);
                break;
            case YAHOO_JAPAN_USER_INFO:
                // The user info JSON from YConnectExplicitActivity (null when its token task failed).
                LoadingDialog.show(getActivity());
                // A null string or a missing "sub" or "name" key throws and falls into failure().
                // For example, sub "abc" becomes the id "abc@yahoo_jp".
                _LoginType = LoginType.LOGIN_TYPE_YAHOO_JAPAN;
                try {
                    JSONObject user = new JSONObject(event.userInfo);
                    success(user.getString("sub") + "@yahoo_jp", user.getString("name"));
                } catch (Exception e) {
                    failure();
                }
                break;
        }
    }

    @Override
    public void onEvent(RegisterFromEvent event) {
        // After the server accepts a Google login, the Google client is signed out.
        if (event.result.equals("success")) {
            if (_LoginType == LoginType.LOGIN_TYPE_GOOGLE)
                mGoogleSignIn.signOut();
        }
        // Both quick types are skipped here; the email screen's handler deals with QUICK.
        if (_LoginType != LoginType.LOGIN_TYPE_QUICK && _LoginType != LoginType.LOGIN_TYPE_QUICK_PASS)
            onLogin(event);
    }

    /**
     * Main-thread delivery. YAHOO_LOGIN clears every sticky event and hides the login web view.
     */
    public void onEventMainThread(final CommandEvent event) {

        switch (event.command) {
            case YAHOO_LOGIN:
                de.greenrobot.event.EventBus.getDefault().removeAllStickyEvents();
                aq.id(R.id.webview_login_web).visibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result is ignored; the call matters only for the dialog it may show.
        checkPlayServices();
    }

    /**
     * Returns false whenever Play services are unavailable, but shows the resolution dialog
     * (request 9000) only for user-resolvable errors.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result,
                        9000).show();
            }
            return false;
        }
        return true;
    }

    public class EmptyMarker {
    }
}
