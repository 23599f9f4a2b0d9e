/*
 * Holds the callback interface through which each sign-in class here reports its result.
 */
package com.alrono.wisoapp.Util.social;

abstract public class LoginCallbacks {

    public interface LoginCallback {
        void success(String uuid, String name);
        void failure();
    }
}
