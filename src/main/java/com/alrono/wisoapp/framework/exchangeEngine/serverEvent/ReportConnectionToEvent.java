/*
 * Connection report whose platform, os_version and device are filled in by field initializers when
 * the object is created.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.alrono.wisoapp.Util.DeviceInfo;
import com.alrono.wisoapp.framework.AppFramework;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportConnectionToEvent extends ToServerEvent {
    public String client_time;
    public String type;
    public String mac;
    public int duration;
    public String platform = "android";
    public String os_version =  String.valueOf(android.os.Build.VERSION.SDK_INT);
    public String device = DeviceInfo.getDeviceName();

    /**
     * Field initializers run before this body; type and mac stay null and duration stays 0 until
     * set.
     */
    public ReportConnectionToEvent() {
        client_time = AppFramework.getISOtime();
    }
    @Override
    public Class getFromClass() {
        return ReportConnectionFromEvent.class;
    }
}
