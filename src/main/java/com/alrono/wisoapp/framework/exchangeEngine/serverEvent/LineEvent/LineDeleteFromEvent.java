/*
 * Result and message fields read from JSON, with unknown keys skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineDeleteFromEvent
{
  public String message;
  public String result;

}
