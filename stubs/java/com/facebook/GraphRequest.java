// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not served): the "me" request answers, on the main Looper, with the fields asked for of the account set in standin.SignInAccounts.facebook, when the token is that account's.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import standin.SignInAccounts;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, which sends the request to the Graph API over the network, this builds the
     * answer locally from SignInAccounts.facebook.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                String error = null;
                SignInAccounts.Account account = SignInAccounts.facebook;
                if (accessToken == null || account == null || !account.id.equals(accessToken.getUserId())) {
                    error = "invalid access token";
                } else {
                    try {
                        me = new JSONObject();
                        String fields = parameters.getString("fields", "id,name");
                        for (String field : fields.split(",")) {
                            String f = field.trim();
                            if (f.equals("id")) {
                                me.put("id", account.id);
                            } else if (f.equals("name")) {
                                me.put("name", account.name);
                            } else if (f.equals("email") && account.email != null) {
                                me.put("email", account.email);
                            }
                        }
                    } catch (JSONException e) {
                        me = null;
                        error = e.toString();
                    }
                }
                callback.onCompleted(me, new GraphResponse(me, error));
            }
        });
    }
}
