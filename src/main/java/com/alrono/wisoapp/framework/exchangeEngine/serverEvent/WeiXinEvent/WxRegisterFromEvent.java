/*
 * Reply read from JSON with a result, a message and a member profile. subscribe stays false when
 * absent, and undeclared keys are skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WxRegisterFromEvent
{
  public String result;
  public String message;
  public String head_img_url;
  public boolean subscribe;
  public String member_id;
  public String device_id;
  public String nickname;
  public String invite_url;

}
