/*
 * SMS payload nested under the "sms" key of EmergencyToEvent, with recipients serialized under
 * "recipients" and category starting as CATEGORY_NOTIFY.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)

public class SmsEvent
{
  public String type;
  public String content;
  public String category = EmergencyToEvent.CATEGORY_NOTIFY;

  @JsonProperty("recipients")
  public List<SmsRecipient> recipients = new ArrayList<>();

  public SmsEvent()
  {
  }

    /**
     * Shares the source's recipients list object, so later additions through either one appear in
     * both, and category keeps its default instead of being copied.
     */
    public SmsEvent(SmsEvent smsEvent)
    {
        this.content = smsEvent.content;
        this.type = smsEvent.type;
        this.recipients = smsEvent.recipients;
    }

  public SmsEvent(String content, String type)
  {
    this.content = content;
    this.type = type;
  }

  /**
   * Appends in call order, accepting duplicates, and returns the list itself.
   */
  public List<SmsRecipient> addRecipient(SmsRecipient recipient)

  {
    recipients.add(recipient);
    return recipients;

  }

  public List<SmsRecipient> getRecipients()
  {
    return recipients;
  }

  public static class SmsRecipient
  {
    public SmsRecipient()
    {
    }

    public SmsRecipient(String name, String number)
    {
      recipient_name = name;
      recipient_number = number;
    }

    public String recipient_name;
    public String recipient_number;
  }
}
