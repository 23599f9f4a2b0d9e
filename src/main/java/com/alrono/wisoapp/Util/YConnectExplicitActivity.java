/*
 * Drives a sign-in in two launches of the same activity. A launch without ACTION_VIEW creates
 * state and nonce values, saves them in the private "yconnect" preferences and asks the manager
 * object to start the authorization request. A later ACTION_VIEW launch carrying the callback URI
 * is parsed with the saved state, and the code it yields is handed to YahooTokenTask. A failure
 * calls onTaskCompleted with null, which forwards the response string to MainActivity.
 */
package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alrono.wisoapp.MainActivity;
import com.directau.fyndralert.R;

import java.util.UUID;

public class YConnectExplicitActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yexplicit);
        final SharedPreferences prefs = this.getSharedPreferences("yconnect", MODE_PRIVATE);
        a.a.a.a.a_2 manager = a.a.a.a.a_2.getInstance();
        // 自アプリのスキーマに引き渡されたインテントを処理
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // ACTION_VIEW marks the return to this app's callback URI; any other action, including a
        // plain launch, starts a new request instead.
        if (Intent.ACTION_VIEW.equals(action)) {
            try {
                // Reads the saved state and passes it to the parse step as the expected value for
                // the state in the callback data, as OpenID Connect uses state to tie a response
                // to its request.
                String state = PreferenceCrypto.getEncryptedString(prefs, "state", "encryption_yahoo_state");
                // ************************************************************
                // パラメータ解析およびバリデーションチェック
                // ************************************************************
                manager.parseAuthorizationResponse(intent.getData(), "yj-5v7du://cb", state);
                String code = manager.getAuthorizationCode();

                // ************************************************************
                // アクセストークン取得タスクを作成し、実行
                // ************************************************************
                YahooTokenTask task = new YahooTokenTask(this, code, "yj-5v7du://cb");
                // Registers the activity as the task's listener before execute starts the token
                // request.
                task.setListener(this);
                task.execute("Request Access Token.");

            } catch (a.a.a.a.a.c.c oauthException) {
                oauthException.printStackTrace();
                // Any failure while parsing or starting the token task still sends MainActivity
                // the login intent, with null as user_info.
                onTaskCompleted(null);
            } catch (Exception e) {
                e.printStackTrace();
                onTaskCompleted(null);
            }
        } else {
            String[] auth = new String[]{""};
            String[] scopes = new String[]{"openid", "profile", "email", "address"};
            // A new random state and nonce for each request; the callback checks the stored state.
            final String state = UUID.randomUUID().toString();
            final String nonce = UUID.randomUUID().toString();
            try {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the values are readable by the later callback launch.
                prefs
                        .edit()
                        .putString("de_encryption_yahoo_state", state)
                        .putString("de_encryption_yahoo_nonce", nonce)
                        .apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // ************************************************************
            // 認可リクエストを行うためにパラメータを初期化
            // ************************************************************
            manager.init("YOUR_YAHOO_CLIENT_ID",
                    "yj-5v7du://cb",
                    state,
                    "touch",
                    auth,
                    scopes,
                    nonce);
            // ************************************************************
            // 認可リクエストを実行
            // ************************************************************
            manager.requestAuthorization(YConnectExplicitActivity.this);
        }

    }

    /**
     * Hands the result to MainActivity under a fixed action with type "login_yahoo_jp"; response
     * is stored unchanged as user_info and may be null.
     */
    public void onTaskCompleted(String response) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setAction("com.alrono.wiso.login.intent_get_yahoo_japan_user_info");
        Bundle mBundle = new Bundle();
        mBundle.putString("type", "login_yahoo_jp");
        mBundle.putString("user_info", response);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

}
