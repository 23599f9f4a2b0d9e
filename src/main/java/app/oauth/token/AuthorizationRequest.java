package app.oauth.token;

import android.net.Uri;
import app.oauth.log.AppLogger;

public class AuthorizationRequest {
    private static final String TAG = AuthorizationRequest.class.getSimpleName();

    private String baseUri;
    private Uri.Builder uriBuilder;

    private String clientId;
    private String responseType;
    private String state;
    private String redirectUri;


    public AuthorizationRequest(final String baseUri, final String clientId) {
        this.baseUri = baseUri;
        this.clientId = clientId;
        this.uriBuilder = new Uri.Builder();
    }

    /**
     * Only scheme, authority and path are taken from baseUri, so any query it carries is dropped;
     * extras from setParameter come before client_id. Each call builds on a copy, so a second call
     * gives the same URI.
     */
    public Uri generateAuthorizationUri() {
        Uri.Builder uriBuilder = this.uriBuilder.build().buildUpon();
        Uri u = Uri.parse(baseUri);
        uriBuilder.scheme(u.getScheme());
        uriBuilder.authority(u.getAuthority());
        uriBuilder.path(u.getPath());
        uriBuilder.appendQueryParameter("client_id", clientId);
        uriBuilder.appendQueryParameter("response_type", responseType);
        uriBuilder.appendQueryParameter("state", state);
        uriBuilder.appendQueryParameter("redirect_uri", redirectUri);
        AppLogger.info(TAG, uriBuilder.build().toString());

        return uriBuilder.build();
    }

    public void setParameter(final String name, final String value) {
        // The first value set for a name wins; later calls with the same name are ignored.
        if (null == uriBuilder.build().getQueryParameter(name)) {
            uriBuilder.appendQueryParameter(name, value);
        }
    }

    public void setRedirectUri(final String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setResponseType(final String responseType) {
        this.responseType = responseType;
    }

    public void setState(final String state) {
        this.state = state;
    }
}
