package com.fendador.afaudiolib.bll.event;

/**
 * The type Channel changed event.
 */
public class ChannelChangedEvent {

    /**
     * The Channel.
     */
    public final int channel;
    /**
     * The Channel name.
     */
    public final String channelName;

    /**
     * Instantiates a new Channel changed event.
     *
     * @param channel the channel
     */
    public ChannelChangedEvent(int channel) {
        // The name defaults to the decimal channel number, for example channel 5 gets the name
        // "5".
        this(channel, String.valueOf(channel));

    }

    /**
     * Instantiates a new Channel changed event.
     *
     * @param channel     the channel
     * @param channelName the channel name
     */
    public ChannelChangedEvent(int channel, String channelName) {
        this.channel = channel;
        this.channelName = channelName;
    }

}
