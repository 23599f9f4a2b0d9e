/*
 * Call details exchanged as JSON: callee, phone number, status, error message and call id.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CallEvent
{
  public String callee;
  public String phone_number;
  public String status;
  public String error_message;
  public String call_id;

  public CallEvent()
  {

  }

  /**
   * Copies only callee and phone_number, so status, error_message and call_id stay null in the new
   * object.
   */
  public CallEvent(CallEvent callEvent)
  {
    this.callee = callEvent.callee;
    this.phone_number = callEvent.phone_number;
  }
}
