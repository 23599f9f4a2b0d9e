/*
 * Result and message read from JSON, with unknown keys skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WxDeleteFromEvent
{
  public String message;
  public String result;

}
