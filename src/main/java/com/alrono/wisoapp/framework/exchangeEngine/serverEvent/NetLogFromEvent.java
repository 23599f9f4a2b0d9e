/*
 * Empty class that NetLogToEvent returns from getFromClass; it has no fields.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class NetLogFromEvent {
}
