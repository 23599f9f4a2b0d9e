/*
 * Plain holder for an id, a display name, a thumbnail URL and a profile URL; unknown JSON
 * properties are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MixiEntry {
    public String id;
    public String thumbnailUrl;
    public String profileUrl;
    public String displayName;
}
