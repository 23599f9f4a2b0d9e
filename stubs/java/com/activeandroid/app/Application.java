// Stand-in for ActiveAndroid's Application (ORM, not served): initialises ActiveAndroid from the manifest meta-data.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
