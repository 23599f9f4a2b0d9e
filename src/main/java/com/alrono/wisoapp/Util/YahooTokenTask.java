package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Finishes the Yahoo! JAPAN sign-in off the main thread: exchanges the authorization code for an
 * access token, fetches the user info with it, and hands the user-info JSON to the listener
 * (null when either step fails).
 */
public class YahooTokenTask extends AsyncTask<String, Void, String> {

    private static final String CLIENT_ID = "YOUR_YAHOO_CLIENT_ID";

    private final Activity activity;
    private final String code;
    private final String redirectUri;
    private YConnectExplicitActivity listener;

    public YahooTokenTask(Activity activity, String code, String redirectUri) {
        this.activity = activity;
        this.code = code;
        this.redirectUri = redirectUri;
    }

    public void setListener(YConnectExplicitActivity listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        a.a.a.a.a_2 manager = a.a.a.a.a_2.getInstance();
        try {
            manager.requestToken(code, redirectUri, CLIENT_ID);
            return manager.requestUserInfo(manager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String userInfo) {
        if (listener != null && !activity.isFinishing()) {
            listener.onTaskCompleted(userInfo);
        }
    }
}
