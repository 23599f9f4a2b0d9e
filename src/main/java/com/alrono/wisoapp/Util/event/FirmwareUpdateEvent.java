package com.alrono.wisoapp.Util.event;

/**
 * Sticky firmware-update request for MainActivity. detectRevision false shows the need-update
 * dialog; true re-detects the firmware revision, which starts the forced update.
 */
public class FirmwareUpdateEvent {

    public String deviceMac;
    public String deviceType;
    public boolean detectRevision;

    public FirmwareUpdateEvent(String deviceMac, String deviceType, boolean detectRevision){
        this.deviceMac = deviceMac;
        this.deviceType = deviceType;
        this.detectRevision = detectRevision;
    }
}
