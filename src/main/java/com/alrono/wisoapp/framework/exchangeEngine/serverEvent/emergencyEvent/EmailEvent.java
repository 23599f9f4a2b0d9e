/*
 * Email payload of content, type, category and recipients, nested under the "email" key of
 * EmergencyToEvent. Category starts as the value of CATEGORY_NOTIFY at the time the object is
 * created.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)

public class EmailEvent
{
  public String type;
  public String content;
  public String category = EmergencyToEvent.CATEGORY_NOTIFY;

  @JsonProperty("recipients")
  public List<Recipient> recipients = new ArrayList<>();

  public EmailEvent()
  {
  }

  public EmailEvent(String content, String type)
  {
    this.content = content;
    this.type = type;
  }

    /**
     * The copy shares the same recipients list object, so a recipient added through either one
     * shows in both, and category is left at its default.
     */
    public EmailEvent(EmailEvent emailEvent)
    {
        this.content = emailEvent.content;
        this.type = emailEvent.type;
        this.recipients = emailEvent.recipients;
    }

  /**
   * Appends in call order, accepting duplicates, and returns the list itself rather than a copy.
   */
  public List<Recipient> addRecipient(Recipient recipient)

  {
    recipients.add(recipient);
    return recipients;

  }

  public List<Recipient> getRecipients()
  {
    return recipients;
  }

  public static class Recipient
  {
    public Recipient()
    {
    }

    public Recipient(String name, String email)
    {
      recipient_name = name;
      recipient_email = email;
    }

    public String recipient_name;
    public String recipient_email;
  }
}
