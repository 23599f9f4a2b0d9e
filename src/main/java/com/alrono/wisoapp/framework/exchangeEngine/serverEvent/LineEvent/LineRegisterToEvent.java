/*
 * Request serializing a device id and profile details: mid, display name, access token, status
 * message and picture URL. getFromClass pairs it with LineRegisterFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineRegisterToEvent extends ToServerEvent
{
  public String device_id;
  public String mid;
  public String display_name;
  public String access_token;
  public String status_message;
  public String picture_url;

  /**
   * Each argument goes to the field of the same name, and the assignment order does not matter
   * because no field depends on another.
   */
  public LineRegisterToEvent(String device_id, String mid, String display_name, String access_token, String status_message, String picture_url)
  {
    this.device_id = device_id;
    this.display_name = display_name;
    this.mid = mid;
    this.access_token = access_token;
    this.status_message = status_message;
    this.picture_url = picture_url;
  }

  @Override
  public Class getFromClass()
  {
    return LineRegisterFromEvent.class;
  }
}
