// Stand-in for the audio-recorder library's builder (the code names it com.c.a.a.b_2; not served): builds an a_2 recorder for a file name and a config.
package com.c.a.a;

import android.content.Context;

public final class b_2 {
    private final Context context;
    private String fileName;
    private a_2.a_3 config = a_2.a_3.a;
    private boolean loggable;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 with(Context context) {
        return new b_2(context);
    }

    public b_2 fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public b_2 config(a_2.a_3 config) {
        this.config = config;
        return this;
    }

    /** Lets the recorder log what it does. */
    public b_2 loggable() {
        loggable = true;
        return this;
    }

    public a_2 build() {
        return new a_2(fileName, config, loggable);
    }
}
