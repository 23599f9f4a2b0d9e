/*
 * Reply read from JSON whose contact entries arrive under the key "list" and are stored in
 * contacts as WxReceiver objects.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.WeiXinEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WxContactFromEvent
{
  public String message;
  public String result;
  @JsonProperty("list")
  public List<WxReceiver> contacts = new ArrayList<>();
  /**
   * Ignored by Jackson, so only code sets it.
   */
  @JsonIgnore
  public String device_mac;

}
