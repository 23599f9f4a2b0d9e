// Stand-in for the Twitter Kit's SessionManager (sign-in service, not served): the active session of the stand-in login.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
