package app.oauth.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to a token endpoint for one client.
 */
public abstract class TokenRequest {

    protected String endpoint;
    protected String clientId;

    public TokenRequest(final String endpoint, final String clientId) {
        this.endpoint = endpoint;
        this.clientId = clientId;
    }

    public abstract void fetch() throws TokenException, JSONException;

    public abstract AccessToken getAccessToken();

    /**
     * Throws when the reply is not a 200 or carries an "error" field, with the reply's error and
     * error_description.
     */
    protected void checkErrorResponse(int statusCode, JSONObject json) throws TokenException {
        if (statusCode != 200 || json.has("error")) {
            throw new TokenException(json.optString("error"), json.optString("error_description"));
        }
    }
}
