package com.fendador.afaudiolib.bll.event;

/**
 * The type Audio type event.
 */
public class AudioTypeEvent {
    /**
     * The constant TYPE_SAPA.
     */
    public static final String TYPE_SAPA = "sapa";
    /**
     * The constant TYPE_NATIVE.
     */
    public static final String TYPE_NATIVE = "native";

    /**
     * The Type.
     */
    public final String type;

    /**
     * Instantiates a new Audio type event.
     *
     * @param type the type
     */
    public AudioTypeEvent(String type) {
        // Stored as given; it is not checked against TYPE_SAPA or TYPE_NATIVE.
        this.type = type;
    }

}
