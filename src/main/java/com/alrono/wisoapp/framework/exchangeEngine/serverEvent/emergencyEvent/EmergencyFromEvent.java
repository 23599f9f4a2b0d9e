/*
 * Reply read from JSON carrying emergency_id, SMS and email ids, two URLs, a result and a message.
 * Unlike the other replies here, it extends ServerEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmergencyFromEvent extends ServerEvent
{
  public long emergency_id;
  public int sms_id;
  public int email_id;
  public String url;
  public String map_url;
  public String result;
  public String message;
}
