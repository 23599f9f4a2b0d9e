/*
 * Reply read from JSON holding a result, a message, device and account types, and three link
 * strings, with undeclared keys skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineRegisterFromEvent
{
  public String result;
  public String message;
  public String device_type;
  public String account_type;
  public String official_link;
  public String webapp_link_line;
  public String webapp_link_url;
}
