// Stand-in for Crittercism (crash reporting, not served): initialising does nothing.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {
    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
    }
}
