/*
 * ActiveAndroid row of the Receivers table; the device column stores the owning Device's id, which
 * Device.getReceivers uses to find these rows.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="Receivers")
public class Receiver extends Model {
    @Column(name="device")
    public Device device;
    @Column(name="name")
    public String receiverName;
    @Column(name="type")
    public int type;
    @Column(name="detail")
    public String detail;
    @Column(name="information")
    public String information;
    @Column(name="photo_path")
    public String photoPath;
}
