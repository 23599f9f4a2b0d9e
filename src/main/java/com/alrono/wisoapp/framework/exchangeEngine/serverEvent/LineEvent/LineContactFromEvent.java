/*
 * Holds a reply with a result, a message and a list of contacts, filled by Jackson, which skips
 * any JSON keys not declared here.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.LineEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LineContactFromEvent
{
  public String message;
  public String result;
  @JsonProperty("contacts")
  public List<LineReceiver> contacts = new ArrayList<>();
  /**
   * Left out of JSON both ways, so only code sets it.
   */
  @JsonIgnore
  public String device_mac;

}
