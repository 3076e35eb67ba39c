package com.fendador.afaudiolib.bll.event;

/**
 * The type Audio preference change event.
 */
public class AudioPreferenceChangeEvent {

    /**
     * The Key.
     */
    public final String key;
    /**
     * The Restart required.
     */
    public final boolean restartRequired;

    /**
     * Instantiates a new Audio preference change event.
     *
     * @param key the key
     */
    public AudioPreferenceChangeEvent(String key) {
        this.key = key;
        // Defaults to false, so listeners treat a change from this constructor as applying without
        // a restart.
        this.restartRequired = false;
    }

    /**
     * Instantiates a new Audio preference change event.
     *
     * @param key             the key
     * @param restartRequired the restart required
     */
    public AudioPreferenceChangeEvent(String key, boolean restartRequired) {
        this.key = key;
        this.restartRequired = restartRequired;
    }
}
