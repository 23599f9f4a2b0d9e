/*
 * Carries one event: an EventType tag plus public string slots that callers set directly. Each
 * constructor fills only the type and the slots it takes, and leaves the rest null.
 */
package com.alrono.wisoapp.Util;

public class AppEvent {

    public String value;
    public String extra;
    public String param;
    public EventType type;
    public String message;
    public String label;
    public String source;
    public String target;
    public String tag;
    public String detail;

    public AppEvent(EventType type) {
        this.type = type;
    }

    public AppEvent(EventType type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Arguments come in the order param, value, extra, which is not the field order, so positional
     * calls must follow this signature.
     */
    public AppEvent(EventType type, String param, String value, String extra) {
        this.type = type;
        this.value = value;
        this.extra = extra;
        this.param = param;
    }

    public enum EventType {
        RETRIEVE_PRESSURE,
        LOGIN_SNS,
        DELAY_EVENT,
        GA_EMERGENCY_EVENT,
        EMERGENCY_EVENT,
        SUBSCRIPTION,
        SUBSCRIBE_SUCCESSFUL,
        DEVICE_CONNECTION,
        LOCATION_EVENT,
        BATTERY_LOG,
        ACTIVITY_RECOGNITION,
        CLOUD_MESSAGING;
    }
}
