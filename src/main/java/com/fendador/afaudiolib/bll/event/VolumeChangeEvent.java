package com.fendador.afaudiolib.bll.event;

/**
 * The type Volume change event.
 */
public class VolumeChangeEvent {
    /**
     * The constant VOLUME_MIN.
     */
    public static final int VOLUME_MIN = 0;
    /**
     * The constant VOLUME_MAX.
     */
    public static final int VOLUME_MAX = 100;

    /**
     * The Volume.
     */
    public final int volume;

    /**
     * Instantiates a new Volume change event.
     *
     * @param volume the volume
     */
    public VolumeChangeEvent(int volume) {
        // Stored unclamped; callers must keep it within VOLUME_MIN..VOLUME_MAX, 0 to 100.
        this.volume = volume;
    }
}
