/*
 * Builds a request that serializes only a device id, since the MAC and creation time are kept out
 * of JSON. getFromClass pairs it with LineContactFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineContactToEvent extends ToServerEvent
{
  public String device_id;

  @JsonIgnore
  public String device_mac;

  @JsonIgnore
  public long timeStamp;

  public LineContactToEvent(String deviceId, String deviceMac)
  {
    this.device_id = deviceId;
    this.device_mac = deviceMac;
    // Milliseconds since the epoch at the moment of construction, kept on the object but never
    // written to JSON.
    this.timeStamp = System.currentTimeMillis();
  }

  @Override
  public Class getFromClass()
  {
    return LineContactFromEvent.class;
  }
}
