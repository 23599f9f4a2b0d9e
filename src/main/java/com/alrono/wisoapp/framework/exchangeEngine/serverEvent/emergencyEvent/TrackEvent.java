/*
 * Location sample under the "track" key of EmergencyToEvent. location and timestamp are strings,
 * while accuracy, speed and bearing are doubles that stay 0 when absent from the JSON.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackEvent
{
  public String location;
  public double accuracy;
  public String timestamp;

  public double speed;
  public double bearing;

  public TrackEvent()
  {
  }

  public TrackEvent(String location, double accuracy, String timestamp, double speed, double bearing)
  {
    this.location = location;
    this.accuracy = accuracy;
    this.timestamp = timestamp;
    this.speed = speed;
    this.bearing = bearing;
  }
}
