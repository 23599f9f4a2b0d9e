/*
 * Carries a name plus an int type; the constructor sets only type.
 */
package com.alrono.wisoapp.Util.event;

public class DeviceNameEvent {

    public String name;
    public int type;

    public DeviceNameEvent(int t){
        type = t;
    }
}
