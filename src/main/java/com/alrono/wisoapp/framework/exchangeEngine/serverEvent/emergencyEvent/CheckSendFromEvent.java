/*
 * Reply for one emergency_id carrying a message and a result. Per-channel send counts come from
 * four nested objects under the keys sms_send_result, email_send_result, line_send_result and
 * wechat_send_result.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckSendFromEvent
{
  public String message;
  public String result;
  public long emergency_id;

  @JsonProperty("sms_send_result")
  public SmsSendResult smsResult;

  @JsonProperty("email_send_result")
  public EmailSendResult emailResult;

  /**
   * The line and wechat results are read into SmsSendResult, which has the same three counters.
   */
  @JsonProperty("line_send_result")
  public SmsSendResult lineResult;

  @JsonProperty("wechat_send_result")
  public SmsSendResult wxResult;

  /**
   * Each counter is 0 when the JSON omits it.
   */
  static public class SmsSendResult
  {
    public int success_count;
    public int fail_count;
    public int total_count;
  }

  static public class EmailSendResult
  {
    public int success_count;
    public int fail_count;
    public int total_count;
  }

  static public class LineSendResult
  {
    public int success_count;
    public int fail_count;
    public int total_count;
  }
}
