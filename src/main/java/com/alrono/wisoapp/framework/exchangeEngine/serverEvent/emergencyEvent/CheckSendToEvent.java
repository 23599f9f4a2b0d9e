/*
 * Request carrying only an emergency_id. getFromClass pairs it with CheckSendFromEvent, whose
 * reply repeats an emergency_id alongside per-channel counts.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckSendToEvent extends ToServerEvent
{
  public long emergency_id;

  public CheckSendToEvent(long emergency_id)
  {
    this.emergency_id = emergency_id;
  }

  @Override
  public Class getFromClass()
  {
    return CheckSendFromEvent.class;
  }
}
