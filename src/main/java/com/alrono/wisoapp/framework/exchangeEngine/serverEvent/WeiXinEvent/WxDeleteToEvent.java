/*
 * Request naming a device, a member and a friend member, serialized as device_id, member_id and
 * friend_member_id. getFromClass pairs it with WxDeleteFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WxDeleteToEvent extends ToServerEvent
{
  public String device_id;
  public String member_id;
  public String friend_member_id;

  /**
   * The camel-cased deviceId argument is stored in device_id, and the other two arguments go to
   * fields with their own names.
   */
  public WxDeleteToEvent(String deviceId, String member_id, String friend_member_id)
  {
    this.device_id = deviceId;
    this.member_id = member_id;
    this.friend_member_id = friend_member_id;
  }

  @Override
  public Class getFromClass()
  {
    return WxDeleteFromEvent.class;
  }
}
