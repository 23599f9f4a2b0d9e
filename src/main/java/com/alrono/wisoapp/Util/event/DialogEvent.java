/*
 * Describes an update dialog. The type selects asking to start, progress or end, and the fields
 * carry progress, a name, the remaining time, and button texts with a click listener.
 */
package com.alrono.wisoapp.Util.event;

import android.content.DialogInterface;

public class DialogEvent {

    public static final int TYPE_UPDATE_ASK_START = 0;
    public static final int TYPE_UPDATING_PROGRESS = 1;
    public static final int TYPE_UPDATE_END = 2;
    public int progress;
    public int type;
    public String name;
    public String leftTime;

    public String description;
    public DialogInterface.OnClickListener listener;
    public String negativeButton;
    public String positiveButton;

    public DialogEvent(int type){
        this.type = type;
    }

    public DialogEvent(String name, int progress, String time, int type){
        this.progress = progress;
        this.leftTime = time;
        this.type = type;
        this.name = name;
    }
}
