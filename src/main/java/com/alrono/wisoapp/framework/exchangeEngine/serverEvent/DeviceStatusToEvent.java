/*
 * Request sending a mac_address and a device_type along with the inherited ServerEvent fields;
 * linked to DeviceStatusFromEvent through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceStatusToEvent extends ToServerEvent {


    public String mac_address;
    public String device_type;

    @Override
    public Class getFromClass() {
        return DeviceStatusFromEvent.class;
    }
}
