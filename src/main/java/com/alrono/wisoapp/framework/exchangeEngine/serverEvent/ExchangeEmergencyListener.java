package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;

/**
 * Listener for the result of emergency events sent to the server
 */
public interface ExchangeEmergencyListener {
    /**
     * Event sent to server got finished
     * @param success whether sending succeeded
     * @param toEvent The event sent to server
     * @param fromEvent The server's response
     */
    public abstract void onEmergencyEventSentFinish(boolean success, EmergencyToEvent toEvent, EmergencyFromEvent fromEvent);
}
