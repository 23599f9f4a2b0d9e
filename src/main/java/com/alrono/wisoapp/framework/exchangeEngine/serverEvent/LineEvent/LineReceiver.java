/*
 * One entry of LineContactFromEvent.contacts, holding a name, an image URL and mid_sec as read
 * from JSON.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineReceiver
{
  public String name;
  public String img_url;
  public String mid_sec;
}
