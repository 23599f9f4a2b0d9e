package com.alrono.wisoapp.framework;

import android.content.Context;

/**
 * Base for all frameworks. It keeps the Context that FrameworkManager passes in when it loads them
 * by reflection.
 */
public abstract class AbstractFramework implements Framework {

    private Context context;

    /***
     * Frameworks are created by FrameworkManager; get them from there instead of instantiating them directly.
     */
    public AbstractFramework(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

}
