/*
 * Device status reply whose device_type is a nested object holding a mac_address and a type
 * string; unknown JSON properties are skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceStatusFromEvent {
    public String result;
    public String message;
    public int error_code;
    @JsonProperty("device_type")
    public DeviceType device_type;

    /**
     * Replaces any existing device_type with a new object built from the two arguments.
     */
    public void setDeviceType(String type, String mac_address) {
        device_type = new DeviceType();
        device_type.mac_address = mac_address;
        device_type.device_type = type;
    }


    public class DeviceType {
        public String mac_address;
        public String device_type;
    }
}
