// Stand-in for the Twitter Kit's Result (sign-in service, not served): the data a successful call gives.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
