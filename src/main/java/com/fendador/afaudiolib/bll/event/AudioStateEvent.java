package com.fendador.afaudiolib.bll.event;

/**
 * The type Audio state event.
 */
public class AudioStateEvent {

    /**
     * Timeout and error sit far above the playback states, so they never collide with the small
     * sequential values.
     */
    public static final int STATE_TIMEOUT = 1000;
    public static final int STATE_ERROR = 2000;
    public static final int STATE_DISCOVERING = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_DROPOUT = 2;

    /**
     * The State.
     */
    public final int state;
    /**
     * The Error.
     */
    public final String error;

    /**
     * Instantiates a new Audio state event.
     *
     * @param state the state
     */
    public AudioStateEvent(int state) {
        this.state = state;
        this.error = null;
    }

    /**
     * Instantiates a new Audio state event.
     *
     * @param state the state
     * @param error the error
     */
    public AudioStateEvent(int state, String error) {
        this.state = state;
        this.error = error;
    }
}
