// Stand-in for the Twitter Kit's Callback (sign-in service, not served): the outcome of a login.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
