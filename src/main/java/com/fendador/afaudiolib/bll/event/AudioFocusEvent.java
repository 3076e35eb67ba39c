package com.fendador.afaudiolib.bll.event;

/**
 * Event triggered by change in audio focus.
 */
public class AudioFocusEvent {

    /**
     * The FocusChange value.
     *
     * @see android.media.AudioManager
     */
    public final int focusChange;
    /**
     * The Focus gained.
     */
    public final boolean focusGained;
    /**
     * The Focus lost.
     */
    public final boolean focusLost;

    /**
     * Instantiates a new Audio focus event.
     *
     * @param focusChange the focus change from audio manager
     */
    public AudioFocusEvent(int focusChange) {

        this.focusChange = focusChange;

        // Only a permanent gain sets focusGained; transient gains leave both flags false.
        focusGained = (android.media.AudioManager.AUDIOFOCUS_GAIN == focusChange);
        // Ducking losses count as neither gained nor lost, so both flags can be false at once.
        focusLost = (android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange
                || android.media.AudioManager.AUDIOFOCUS_LOSS == focusChange);

    }

}
