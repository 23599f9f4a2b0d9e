/*
 * WeChat payload under the "wechat" key of EmergencyToEvent, where type, device_id, content and
 * category are serialized but recipients are not.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class WxEvent
{
  public String type;
  public String device_id;
  public String content;
  /**
   * Starts as the literal "send" rather than EmergencyToEvent.CATEGORY_NOTIFY, and the copy
   * constructor carries it over.
   */
  public String category = "send";

  @JsonIgnore
  private List<WxRecipient> recipients = new ArrayList<>();


  public WxEvent(String deviceId, String content, String type)
  {
    this.type = type;
    this.device_id = deviceId;
    this.content = content;
  }

  /**
   * Recipients are not copied, so the new object starts with an empty list of its own.
   */
  public WxEvent(WxEvent wxEvent)
  {
    this.content = wxEvent.content;
    this.category = wxEvent.category;
    this.type = wxEvent.type;
    this.device_id = wxEvent.device_id;
  }

  public void addRecipient(WxRecipient recipient)

  {
    recipients.add(recipient);
  }

  public List<WxRecipient> getRecipients()
  {
    return recipients;
  }

  public static class WxRecipient
  {
    public String recipient_name;
    public String recipient_mid;

    public WxRecipient(String name, String mid)
    {
      this.recipient_name = name;
      this.recipient_mid = mid;
    }
  }
}
