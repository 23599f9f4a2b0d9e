package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

/**
 * Base of events exchanged with the server
 *
 */
abstract public class ServerEvent {
    public String user_id;
    public String security_token;
    /**
     * Sent with every event. It defaults to 1 unless a subclass or caller changes it.
     */
    public int api_version = 1;
}
