/*
 * Request whose only serialized field is device_id. getFromClass pairs it with LineLinkFromEvent,
 * whose fields include a link string.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineLinkToEvent extends ToServerEvent
{
  public String device_id;

  public LineLinkToEvent(String device_id)
  {
    this.device_id = device_id;
  }

  @Override
  public Class getFromClass()
  {
    return LineLinkFromEvent.class;
  }
}
