// Stand-in for the Twitter Kit's TwitterException (sign-in service, not served).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
