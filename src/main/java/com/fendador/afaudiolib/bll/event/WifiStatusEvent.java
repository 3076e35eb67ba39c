package com.fendador.afaudiolib.bll.event;

/**
 * The type Wifi status event.
 */
public class WifiStatusEvent {

    /**
     * The Connected.
     */
    public final boolean connected;
    /**
     * The Enabled.
     */
    public final boolean enabled;

    /**
     * Instantiates a new Wifi status event.
     *
     * @param connected the connected
     * @param enabled   the enabled
     */
    public WifiStatusEvent(boolean connected, boolean enabled) {
        this.connected = connected;
        // Both flags are independent; connected true with enabled false is not rejected.
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Used for log output of the event.
        return "WifiStatusEvent{" +
                "connected=" + connected +
                ", enabled=" + enabled +
                '}';
    }
}
