/*
 * Tags an event with the screen that raised it, one of two fixed sources.
 */
package com.alrono.wisoapp.Util.event;

public class ActivityEvent {
    public enum Source {
        MAIN_ACTIVITY,
        EDIT_ACTIVITY
    }
    
    public Source source;

    public ActivityEvent(Source source){
        this.source = source;
    }
}
