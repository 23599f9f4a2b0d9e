/*
 * Request whose device_id and member_id are set directly on the public fields, because no
 * constructor takes them. device_mac stays out of JSON, and getFromClass pairs the request with
 * WxContactFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WxContactToEvent extends ToServerEvent
{
  public String device_id;
  public String member_id;

  @JsonIgnore
  public String device_mac;

  @Override
  public Class getFromClass()
  {
    return WxContactFromEvent.class;
  }
}
