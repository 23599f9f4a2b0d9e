// Stand-in for the Twitter Kit's TwitterSession (sign-in service, not served): the signed-in user and the token.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final String userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, String userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
