// Stand-in for Google Play services' PendingResult (Play services is another app, not here): hands its ready result to the callback on the main Looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** A result for a call that simply succeeded. */
    public static PendingResult<Status> success() {
        return new PendingResult<>(Status.SUCCESS);
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
