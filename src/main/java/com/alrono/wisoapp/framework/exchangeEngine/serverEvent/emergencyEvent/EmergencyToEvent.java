/*
 * Request that carries one emergency report for a device: its state, trigger, timing and device
 * details, plus optional nested payloads for SMS, email, call, track, LINE and WeChat. The string
 * constants are fixed values for callers to place in these fields, and CATEGORY_NOTIFY also gives
 * EmailEvent, SmsEvent and LineEvent their default category. Jackson writes the public fields but
 * skips device_type and press_data, and it maps isBlockDevice to invalid_device. getFromClass
 * pairs the request with EmergencyFromEvent, and clone gives a shallow copy.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmergencyToEvent extends ToServerEvent implements Cloneable
{
  public static final String EVENT_TYPE_SMS = "sms";
  public static final String EVENT_TYPE_EMAIL = "email";
  public static final String EVENT_TYPE_TRACK = "track";
  public static final String EVENT_TYPE_ALARM = "alarm";
  public static final String EVENT_TYPE_CALL = "call";
  public static final String EVENT_TYPE_LINE = "line";
  public static final String EVENT_TYPE_WEIXIN = "weixin";

  public static final String EVENT_STATE_START = "start";
  public static final String EVENT_STATE_UPDATE = "update";
  public static final String EVENT_STATE_AUDIO = "audio";
  public static final String EVENT_STATE_END = "end";
  public static final String EVENT_STATE_PRESS_HISTORY = "press_history";
  public static final String EVENT_TYPE_PRESSURE_HISTORY = "pressure_history";
  public static final String EVENT_TYPE_GET_AUDIO_URL = "get_audio_url";
  public static final String EVENT_TYPE_AUDIO_UPLOAD_COMPLETE = "audio_upload_complete";
  public static final String EVENT_TYPE_AUDIO_FAIL = "audio_fail";
  // user_audio
  public static final String USER_AUDIO_COMPLETE = "complete";
  public static final String USER_AUDIO_FAIL = "fail";
  public static final String USER_AUDIO_GET_URL = "get_url";
  public static final String EVENT_TYPE_END_EMAIL = "end email";
  public static final String EVENT_TYPE_END_SMS = "end sms";
  public static final String EVENT_TYPE_END_LINE = "end line";
  public static final String EVENT_TYPE_END_WEIXIN = "end weixin";
  public static final String EVENT_TYPE_FSM_STATE = "fsm_state";
  public static final String TYPE_RECORD = "record";
  public static final String TYPE_SEND = "send";
  /**
   * CATEGORY_NOTIFY and CATEGORY_END are not final, so reassigning CATEGORY_NOTIFY changes the
   * default category only for payloads created afterwards.
   */
  public static String CATEGORY_NOTIFY = "notify";
  public static String CATEGORY_END = "end";
  public boolean delayed;
  public String type;
  public String state;
  public String client_time;
  public String trigger;
  public long emergency_id;
  public String db_id;
  public String device_id;
  public String device_mac;
  public String mac_address;
  public String device_name;
  /**
   * Kept on the object but left out of JSON in both directions.
   */
  @JsonIgnore
  public String device_type;
  public String sender_name;
  public String eventType;
  public int[] calibration_data;
  @JsonProperty("email_recipients")
  public List<EmailEvent.Recipient> email_recipients = new ArrayList<>();
  @JsonProperty("sms_recipients")
  public List<SmsEvent.SmsRecipient> sms_recipients = new ArrayList<>();
  @JsonProperty("sms")
  public SmsEvent smsEvent;
  @JsonProperty("email")
  public EmailEvent emailEvent;
  public int[] trigger_data;
  public boolean connected;
  public boolean alarm;
  public boolean audio;
  public int threshold;
  @JsonProperty("call")
  public CallEvent callEvent;
  @JsonProperty("track")
  public TrackEvent trackEvent;
  @JsonProperty("line")
  public LineEvent lineEvent;
  @JsonProperty("wechat")
  public WxEvent wxEvent;
  public String group_id;
  public boolean test_sms;
  /**
   * Raw bytes kept off the wire, so only code reads or sets them.
   */
  @JsonIgnore
  public byte[] press_data;
  public String platform;
  public int error_code;
  public int delayed_length;
  public String language;
  public int duration;
  public int fsm_state;
  public String user_audio;

  /**
   * Serialized under invalid_device instead of the field name.
   */
  @JsonProperty("invalid_device")
  public boolean isBlockDevice;

  /**
   * True after either constructor, because field initializers run before each constructor body.
   */
  public boolean enable_wechat = true;
  public boolean sendEndMessage;

  /**
   * Sets only platform to "android", so every other field keeps its Java default, including
   * language, which the full constructor fills.
   */
  public EmergencyToEvent()
  {
    this.platform = "android";
  }

  /**
   * Fixes type to "real", test_sms to false and platform to "android", and takes language from
   * AppUtils.getLanguage(). device_id, eventType, the nested payloads and the recipients are not
   * set here and are left for callers to set.
   */
  public EmergencyToEvent(String clientTime, boolean delayed, String state, long emergencyId, String trigger, String deviceMac, String deviceName, boolean isBlockDevice)
  {
    this.delayed = delayed;
    this.state = state;
    this.client_time = clientTime;
    this.type = "real";
    this.test_sms = false;
    this.device_mac = deviceMac;
    this.device_name = deviceName;
    this.trigger = trigger;
    this.emergency_id = emergencyId;
    this.platform = "android";
    this.language = AppUtils.getLanguage();
    this.isBlockDevice = isBlockDevice;
  }

  @Override
  public Class getFromClass()
  {
    return EmergencyFromEvent.class;
  }

  /**
   * Object.clone copies each field value one to one, so arrays, recipient lists and nested payload
   * objects are shared by the original and the copy. The covariant return type spares callers a
   * cast.
   */
  @Override
  public EmergencyToEvent clone() throws CloneNotSupportedException
  {
    return (EmergencyToEvent) super.clone();
  }
}
