/*
 * ActiveAndroid row of the SentServerEvents table, stored through insertSentEmergencyEvent.
 * DatabaseHelper fetches rows by group_id and finds the newest by id, ignoring rows whose
 * event_state is "audio".
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="SentServerEvents")
public class DeviceRecord extends Model {
   @Column(name="device_mac")
    public String deviceMac;
   @Column(name="group_id")
    public String groupId;
   @Column(name="map_url")
    public String mapUrl;
   @Column(name="message")
    public String message;
   @Column(name="trigger")
    public String trigger;
   @Column(name="result")
    public String result;
   @Column(name="client_time")
    public String clientTime;
   @Column(name="emergency_id")
    public long emergencyId;
   @Column(name="event_state")
    public String eventState;
   @Column(name="sms_id")
    public int smsId;
   @Column(name="email_id")
    public int emailId;
   @Column(name="event_type")
    public String eventType;
   @Column(name="request_json")
    public String requestJson;
}
