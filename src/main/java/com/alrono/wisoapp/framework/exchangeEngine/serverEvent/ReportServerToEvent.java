/*
 * Report listing the phone's platform, OS API level and device name, together with a list of
 * devices, each with mac_address, name, status and device_type.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.alrono.wisoapp.Util.DeviceInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportServerToEvent extends ToServerEvent {
    public Phone phone = new Phone();
    @JsonProperty("devices")
    public List<ReportDevice> devices = new ArrayList<ReportDevice>();


    /**
     * A non-static inner class, so each Phone needs an enclosing ReportServerToEvent; the phone
     * field creates one per event.
     */
    public class Phone {
        public String platform = "android";
        public String os_version = String.valueOf(android.os.Build.VERSION.SDK_INT);
        public String device = DeviceInfo.getDeviceName();
    }
    @Override
    public Class getFromClass() {
        return ReportServerFromEvent.class;
    }

    /**
     * Static, so callers can create entries with new ReportServerToEvent.ReportDevice() and add
     * them to devices, which starts empty.
     */
    public static class ReportDevice {
        public String mac_address;
        public String name;
        public String status;
        public String device_type;

    }
}
