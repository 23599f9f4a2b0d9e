/*
 * Reply fields result, message and link, read from JSON with unknown keys ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineLinkFromEvent
{
  public String message;
  public String result;
  public String link;

}
