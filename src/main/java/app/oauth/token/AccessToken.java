package app.oauth.token;

/**
 * An access token with its lifetime in seconds and the refresh token that came with it.
 */
public class AccessToken {

    private String accessToken;
    private long expiresIn;
    private String refreshToken;

    public AccessToken(String accessToken, long expiresIn, String refreshToken) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
