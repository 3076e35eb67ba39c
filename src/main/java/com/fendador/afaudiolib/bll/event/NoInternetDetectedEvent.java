/*
 * Immutable event holding one string, the last failed URL, set once by the constructor and shown
 * by toString.
 */
package com.fendador.afaudiolib.bll.event;

public class NoInternetDetectedEvent
{

    /**
     * Package-private, so code outside this package can read the URL only through toString.
     */
    final String lastFailedUrl;

    public NoInternetDetectedEvent(String lastFailedURL)
    {
        this.lastFailedUrl = lastFailedURL;
    }

    @Override
    public String toString() {
        return "NoInternetDetectedEvent{" +
                "lastFailedUrl='" + lastFailedUrl + '\'' +
                '}';
    }
}
