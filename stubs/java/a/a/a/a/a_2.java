// Stand-in for the Yahoo! JAPAN YConnect SDK's explicit-flow client (the code names it a.a.a.a.a_2; sign-in service, not served): the authorization request opens the stand-in's loopback authorization endpoint; the token and user-info calls go to its loopback endpoints.
package a.a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import a.a.a.a.a.c.c;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private String clientId;
    private String redirectUri;
    private String state;
    private String display;
    private String[] prompt;
    private String[] scope;
    private String nonce;
    private String authorizationCode;
    private String accessToken;

    public static a_2 getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String clientId, String redirectUri, String state, String display,
                                  String[] prompt, String[] scope, String nonce) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.state = state;
        this.display = display;
        this.prompt = prompt;
        this.scope = scope;
        this.nonce = nonce;
    }

    /** Opens the authorization endpoint with an ACTION_VIEW intent (a browser would show it). */
    public void requestAuthorization(Activity activity) {
        try {
            String url = YConnectLoopbackServer.baseUrl() + "/authorization?response_type=code"
                    + "&client_id=" + YConnectLoopbackServer.enc(clientId)
                    + "&redirect_uri=" + YConnectLoopbackServer.enc(redirectUri)
                    + "&state=" + YConnectLoopbackServer.enc(state)
                    + "&nonce=" + YConnectLoopbackServer.enc(nonce)
                    + "&display=" + YConnectLoopbackServer.enc(display)
                    + "&prompt=" + YConnectLoopbackServer.enc(join(prompt))
                    + "&scope=" + YConnectLoopbackServer.enc(join(scope));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (IOException e) {
            Log.e("YConnect", "authorization endpoint unavailable", e);
        }
    }

    /** Checks the callback URI (redirect URI, state, error) and keeps its code. */
    public synchronized void parseAuthorizationResponse(Uri uri, String redirectUri, String state) throws c {
        if (uri == null || !uri.toString().startsWith(redirectUri)) {
            throw new c("invalid_redirect_uri", "unexpected callback " + uri);
        }
        if (uri.getQueryParameter("error") != null) {
            throw new c(uri.getQueryParameter("error"), uri.getQueryParameter("error_description"));
        }
        if (!state.equals(uri.getQueryParameter("state"))) {
            throw new c("invalid_state", "state does not match");
        }
        String code = uri.getQueryParameter("code");
        if (code == null) {
            throw new c("invalid_response", "no authorization code");
        }
        authorizationCode = code;
    }

    public synchronized String getAuthorizationCode() {
        return authorizationCode;
    }

    /** Exchanges the code for tokens at the token endpoint (blocking; not on the main thread). */
    public void requestToken(String code, String redirectUri, String clientId) throws c {
        String body = "grant_type=authorization_code&code=" + encode(code)
                + "&redirect_uri=" + encode(redirectUri) + "&client_id=" + encode(clientId);
        try {
            JSONObject json = new JSONObject(call("/token", body, null));
            synchronized (this) {
                accessToken = json.getString("access_token");
            }
        } catch (IOException | JSONException e) {
            throw new c("token_error", e.toString());
        }
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /** Fetches the user info JSON (sub, name, email) for the access token (blocking; not on the main thread). */
    public String requestUserInfo(String accessToken) throws c {
        try {
            return call("/userinfo", null, accessToken);
        } catch (IOException e) {
            throw new c("userinfo_error", e.toString());
        }
    }

    /** POSTs body (form) or GETs; answers the body, or throws with the error body's text. */
    private static String call(String path, String form, String bearer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(YConnectLoopbackServer.baseUrl() + path).openConnection();
        try {
            if (bearer != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = new String(YConnectLoopbackServer.readAll(in), "UTF-8");
            in.close();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + text);
            }
            return text;
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            return YConnectLoopbackServer.enc(s == null ? "" : s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(String[] parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String p : parts) {
                if (p != null && !p.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(p);
                }
            }
        }
        return sb.toString();
    }
}
