/*
 * Request that serializes a device id and a mid_sec value, and getFromClass pairs it with
 * LineDeleteFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineDeleteToEvent extends ToServerEvent
{
  public String mid_sec;
  public String device_id;

  /**
   * The mid argument is stored under the JSON key mid_sec.
   */
  public LineDeleteToEvent(String deviceId, String mid)
  {
    this.device_id = deviceId;
    this.mid_sec = mid;
  }

  @Override
  public Class getFromClass()
  {
    return LineDeleteFromEvent.class;
  }
}
