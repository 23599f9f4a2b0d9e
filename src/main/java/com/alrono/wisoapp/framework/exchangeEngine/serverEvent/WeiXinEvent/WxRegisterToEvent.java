/*
 * Request that is filled through its public fields after the no-argument constructor. getFromClass
 * pairs it with WxRegisterFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;

public class WxRegisterToEvent extends ToServerEvent
{
  public String device_id;
  public String open_id;
  public String union_id;
  public String nickname;
  public String head_img_url;

  public WxRegisterToEvent() {}


  @Override
  public Class getFromClass()
  {
    return WxRegisterFromEvent.class;
  }
}
