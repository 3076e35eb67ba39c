package com.fendador.afaudiolib.bll.event;

import com.fendador.afaudiolib.dal.Apb;

/**
 * The type Apb activated event.
 */
public class ApbActivatedEvent {

    /**
     * The Current.
     */
    public final Apb current;
    /**
     * The Previous.
     */
    public final Apb previous;

    /**
     * Instantiates a new Apb activated event.
     *
     * @param current the current
     */
    public ApbActivatedEvent(Apb current) {
        this.current = current;
        // The single-argument form leaves previous null, so listeners must null-check it before
        // use.
        this.previous = null;
    }

    /**
     * Instantiates a new Apb activated event.
     *
     * @param current  the current
     * @param previous the previous
     */
    public ApbActivatedEvent(Apb current, Apb previous) {
        this.current = current;
        // Either reference may be null; the constructor stores them as given without checks.
        this.previous = previous;
    }
}
