/*
 * Base for outgoing events; each subclass names its counterpart class through getFromClass, which
 * is @JsonIgnore.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Presenting event send to server
 *
 */
abstract public class ToServerEvent extends ServerEvent {

    @JsonIgnore
    abstract public Class getFromClass( );
}
