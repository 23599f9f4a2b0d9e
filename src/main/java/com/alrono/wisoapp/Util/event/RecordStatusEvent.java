/*
 * Pairs a status code with a duration and a message, all set by the constructor.
 */
package com.alrono.wisoapp.Util.event;

public class RecordStatusEvent {

    public long duration;
    public int status;
    public String message;
    public RecordStatusEvent(int status, long duration, String message){
        this.duration = duration;
        this.status = status;
        this.message = message;
    }
}
