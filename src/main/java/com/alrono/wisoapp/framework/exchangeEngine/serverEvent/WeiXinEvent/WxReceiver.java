/*
 * One entry of WxContactFromEvent.contacts, where subscribe stays false when the JSON omits it.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WxReceiver
{
  public String nickname;
  public boolean subscribe;
  public String head_img_url;
  public String member_id;
}
