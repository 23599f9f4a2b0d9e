package com.alrono.wisoapp.Util.event;

/**
 * An activity's onRequestPermissionsResult, passed on to the bus as it came.
 */
public class PermissionResultEvent {

    public int requestCode;
    public String[] permissions;
    public int[] grantResults;

    public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults){
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
