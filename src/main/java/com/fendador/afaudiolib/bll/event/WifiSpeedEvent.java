package com.fendador.afaudiolib.bll.event;

/**
 * The type Wifi speed event.
 */
public class WifiSpeedEvent {

    /**
     * The Link speed.
     */
    public final int linkSpeed;
    /**
     * The Signal level.
     */
    public final int signalLevel;
    /**
     * The Is acceptable wifi speed.
     */
    public final boolean isAcceptableWifiSpeed;

    /**
     * Instantiates a new Wifi speed event.
     *
     * @param linkSpeed           the link speed
     * @param signalLevel         the signal level
     * @param isAcceptableWiFiSpeed the is acceptable wifi speed
     */
    public WifiSpeedEvent(int linkSpeed, int signalLevel, boolean isAcceptableWiFiSpeed) {
        this.linkSpeed = linkSpeed;
        this.signalLevel = signalLevel;
        // The flag is taken as given and not derived from linkSpeed or signalLevel.
        this.isAcceptableWifiSpeed = isAcceptableWiFiSpeed;
    }
}
