package com.fendador.afaudiolib.bll.event;

/**
 * Event when a audio channel is first opened/selected.
 */
public class ChannelSelectedEvent {

    /**
     * The Channel.
     */
    public final int channel;
    /**
     * The Channel name.
     */
    public final String channelName;
    /**
     * The From click.
     */
    public final boolean fromClick;
    /**
     * The From channel control.
     */
    public final boolean fromChannelControl;

    /**
     * Instantiates a new Channel selected event.
     *
     * @param channel the channel
     */
    public ChannelSelectedEvent(int channel) {
        // The name defaults to the decimal channel number, and both origin flags end up false.
        this(channel, String.valueOf(channel));
    }

    /**
     * Instantiates a new Channel selected event.
     *
     * @param channel the channel
     * @param fromClick the from click
     */
    public ChannelSelectedEvent(int channel, boolean fromClick) {
        // The name defaults to the channel number; fromChannelControl is false.
        this(channel, String.valueOf(channel), fromClick);
    }

    /**
     * Instantiates a new Channel selected event.
     *
     * @param channel the channel
     * @param fromClick the from click
     * @param fromChannelControl the from channel control
     */
    public ChannelSelectedEvent(int channel, boolean fromClick, boolean fromChannelControl) {
        // The name defaults to the channel number, for example 3 becomes "3".
        this(channel, String.valueOf(channel), fromClick, fromChannelControl);
    }

    /**
     * Instantiates a new Channel selected event.
     *
     * @param channel     the channel
     * @param channelName the channel name
     */
    public ChannelSelectedEvent(int channel, String channelName) {
        this.channel = channel;
        this.channelName = channelName;
        // Both origin flags are false here, so the event reads as coming from neither a click nor
        // the channel control.
        this.fromChannelControl = false;
        this.fromClick = false;
    }

    /**
     * Instantiates a new Channel selected event.
     *
     * @param channel     the channel
     * @param channelName the channel name
     * @param fromClick the from click
     */
    public ChannelSelectedEvent(int channel, String channelName, boolean fromClick) {
        this.channel = channel;
        this.channelName = channelName;
        this.fromClick = fromClick;
        // Only the four-argument constructor can set fromChannelControl to true.
        this.fromChannelControl = false;
    }

    /**
     * Instantiates a new Channel selected event.
     *
     * @param channel     the channel
     * @param channelName the channel name
     * @param fromClick the from click
     * @param fromChannelControl the from channel control
     */
    public ChannelSelectedEvent(int channel, String channelName, boolean fromClick, boolean fromChannelControl) {
        this.channel = channel;
        this.channelName = channelName;
        this.fromClick = fromClick;
        this.fromChannelControl = fromChannelControl;
    }

}
