/*
 * Exchanges a refresh token for a new access token by POSTing a form-encoded refresh_token grant
 * to the token endpoint. The JSON reply goes to checkErrorResponse, and its fields are then packed
 * into an AccessToken. fetch must run first: getAccessToken returns null until a fetch completes.
 */
package app.oauth.token;

import org.json.JSONException;
import org.json.JSONObject;
import app.oauth.http.HttpConnection;
import app.oauth.http.RequestParams;
import app.oauth.http.RequestHeaders;
import app.oauth.log.AppLogger;

public class RefreshTokenRequest extends TokenRequest {
    private static final String TAG = RefreshTokenRequest.class.getSimpleName();


    private String refreshToken;
    private AccessToken accessToken;
    private HttpConnection connection;


    public RefreshTokenRequest(final String tokenEndpoint, final String refreshToken, final String clientId) {
        super(tokenEndpoint, clientId);
        this.refreshToken = refreshToken;
    }

    public void fetch() throws TokenException, JSONException {
        RequestParams params = new RequestParams();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        params.put("client_id", clientId);

        RequestHeaders headers = new RequestHeaders();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Headers, body and status below are all read from this connection after requestPost, so
        // they must follow it.
        connection = HttpConnection.getInstance();
        connection.requestPost(endpoint, params, headers);

        AppLogger.debug(TAG, connection.getResponseHeaders().toString());

        // parse JSON data
        String responseStr = connection.getResponseBody();
        // A body that is not valid JSON throws JSONException here, before any status check.
        JSONObject jsonObject = new JSONObject(responseStr);

        // Runs before any field is read, so an error reply never becomes an AccessToken.
        checkErrorResponse(connection.getStatusCode(), jsonObject);

        // If access_token is absent, optString yields an empty string rather than null.
        String accessToken = jsonObject.optString("access_token");
        // "3600" becomes 3600; a missing expires_in (it is optional) gives 0.
        long expiresIn = jsonObject.optLong("expires_in");
        // If the response omits refresh_token the old one stays valid and is carried over.
        String refreshToken = jsonObject.optString("refresh_token", this.refreshToken);

        this.accessToken = new AccessToken(accessToken, expiresIn, refreshToken);
    }

    @Override
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
