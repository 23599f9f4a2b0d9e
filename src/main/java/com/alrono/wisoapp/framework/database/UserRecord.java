/*
 * Holder for one row of the country table; getCountryCodes fills it by column position and never
 * saves it.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "country")
public class UserRecord extends Model {
   @Column(name = "short_name")
    public String shortName;
   @Column(name = "long_name")
    public String longName;
   @Column(name = "country_code")
    public String countryCode;
}
