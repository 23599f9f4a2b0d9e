/*
 * ActiveAndroid row of the Devices table, with its receivers linked through the Receiver device
 * column. Fields without @Column (status, retryCount and the two default modes) live only in
 * memory and start from their initial values on each freshly loaded object.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name="Devices")
public class Device extends Model {
   @Column(name="name")
    public String deviceName;
   @Column(name="serial_number")
    public String serialNumber;
   @Column(name="mac_address")
    public String macAddress;
   @Column(name="photo_path")
    public String photoPath;
   @Column(name="register_date")
    public String registerDate;
   @Column(name="isActive")
    public boolean active;
    @Column(name="isBlock")
    public boolean blocked;
   @Column(name="battery_value")
    public int  batteryValue;

    public List<Receiver> getReceivers(){
        // Returns the Receiver rows whose device column holds this Device's id, so the Device must
        // be saved before it has any.
        return getMany(Receiver.class,"Device");
    }

    @Column(name="sms_message")
    public String  smsMessage;
    @Column(name="email_message")
    public String  emailMessage;
    @Column(name="line_message")
    public String  lineMessage;
    @Column(name="wx_message")
    public String  wxMessage;

    /**
     * Model name read from the GATT device-name characteristic (0x2A00) or advertised at pairing.
     */
    @Column(name="device_type")
    public String  deviceType;

    /**
     * Runtime connection state, not stored: 0 connecting, 1 online, 2 offline.
     */
    public int status;
    public int retryCount;

    /**
     * Not persisted; every new object starts with 2 and 1.
     */
    public int defaultSendMode = 0x00000002;
    public int defaultTriggerMode = 0x00000001;


}
