package com.fendador.afaudiolib.bll.event;

import com.squareup.otto.Bus;

/**
 * Otto event bus helper class as singleton
 */
public class EventBus
{

    /**
     * One static bus shared by every EventBus instance and caller; get always returns this same
     * object.
     */
    private static final Bus bus = new Bus();

    /**
     * Instantiates a new Event bus.
     */
    public EventBus() {
    }

    /**
     * Gets singleton bus instance.
     *
     * @return the bus
     */
    public static Bus get() {
        return bus;
    }

}
