/*
 * LINE payload nested under the "line" key of EmergencyToEvent. type, device_id, content and
 * category are written to JSON, while the recipient list stays local.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class LineEvent
{
  public String type;
  public String device_id;
  public String content;
  public String category = EmergencyToEvent.CATEGORY_NOTIFY;

  /**
   * Filled through addRecipient and left out of JSON.
   */
  @JsonIgnore
  private List<LineRecipient> recipients = new ArrayList<>();


  public LineEvent(String deviceId, String content, String type)
  {
    this.type = type;
    this.device_id = deviceId;
    this.content = content;
  }

  /**
   * Recipients are not copied, so the new object starts with an empty list of its own.
   */
  public LineEvent(LineEvent lineEvent)
  {
    this.content = lineEvent.content;
    this.category = lineEvent.category;
    this.type = lineEvent.type;
    this.device_id = lineEvent.device_id;
  }

  public void addRecipient(LineRecipient recipient)

  {
    recipients.add(recipient);

  }

  public List<LineRecipient> getRecipients()
  {
    return recipients;
  }

  public static class LineRecipient
  {
    public LineRecipient(String name, String mid)
    {
      recipient_name = name;
      recipient_mid = mid;
    }

    public String recipient_name;
    public String recipient_mid;
  }
}
