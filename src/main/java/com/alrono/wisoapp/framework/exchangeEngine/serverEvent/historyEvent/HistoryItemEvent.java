package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One past emergency. A null channel list means the channel was not used; callEvent is always
 * present, with call_id "0" when no call was made. state "end" means the emergency is over.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryItemEvent {
    public long emergency_id;
    public String client_start_time;
    public String state;
    public String trigger;
    public String device_mac;
    public String device_name;
    public boolean isBlockDevice;
    public boolean audio;
    public String map_url;
    public CallEvent callEvent;
    public List<HistorySmsEvent> smsEvents;
    public List<HistoryEmailEvent> emailEvents;
    public List<HistoryLineEvent> lineEvents;
    public List<HistoryWxEvent> wxEvents;
    public List<TrackEvent> trackEvents;
}
