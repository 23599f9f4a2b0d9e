/*
 * ActiveAndroid row of the EmergencyEvents table; DatabaseHelper selects these by group_id and
 * event_type and deletes them by db_id.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="EmergencyEvents")
public class AlertRecord extends Model {
   @Column(name="group_id")
    public String groupId;
   @Column(name="json")
    public String eventJson;
   @Column(name="event_type")
    public String eventType;
   @Column(name="db_id")
    public String dbId;
}
