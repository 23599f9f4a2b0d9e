package com.alrono.wisoapp.framework.network;

/**
 * Posted by NetworkManager on each connectivity change. state is NetworkManager.NETWORK_CONNECT
 * when a network is up, NetworkManager.NETWORK_DISCONNECT otherwise.
 */
public class NetworkStateEvent {
    public String state;

    public NetworkStateEvent(String state) {
        this.state = state;
    }
}
