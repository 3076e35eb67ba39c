package com.fendador.afaudiolib.bll.event;

import android.support.annotation.NonNull;

import com.fendador.afaudiolib.dal.Channel;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type Channels received event.
 */
public class ChannelsReceivedEvent {

    /**
     * The Channels.
     */
    public final int[] channels;
    /**
     * APB Channels
     */
    public final Channel[] apbChannels;
    /**
     * The Has channels.
     */
    public final boolean hasChannels;
    /**
     * The hosts on network
     */
    public final int hostCount;
    /**
     * The audio mode
     */
    public final int apbAudioMode;

    /**
     * Instantiates a new Channels received event.
     *
     * @param channels the channels
     */
    public ChannelsReceivedEvent(int[] channels, int hostCount, int apbAudioMode) {

        this.channels = channels;
        // hasChannels is false for a null or empty array, and apbChannels is always null in this
        // form.
        this.hasChannels = channels != null && channels.length > 0;
        this.hostCount = hostCount;
        this.apbAudioMode = apbAudioMode;
        this.apbChannels = null;

    }

    /**
     * Instantiates a new event.
     *
     * @param apbChannels the apb channels
     */
    public ChannelsReceivedEvent(Channel[] apbChannels, int hostCount, int apbAudioMode) {
        this.apbChannels = apbChannels;
        this.channels = null;
        // Here channels is always null, so getChannels returns an empty list for events built this
        // way.
        this.hasChannels = apbChannels != null && apbChannels.length > 0;
        this.hostCount = hostCount;
        this.apbAudioMode = apbAudioMode;
    }

    @NonNull
    public List<Channel> getApbChannels() {

        // The list is never null, so callers get an empty list when there are no apb channels.
        List<Channel> result = new ArrayList<>();
        if (hasApbChannels()) {
            result = new ArrayList<>();

            // Elements are copied into a new list, so adding to or removing from the result leaves
            // the event's array unchanged.
            for (Channel tempChannel : apbChannels)
                result.add(tempChannel);

        }

        return result;
    }

    public boolean hasApbChannels() {
        return apbChannels != null && apbChannels.length > 0;
    }

    /**
     * Get channels list of int.
     *
     * @return the ArrayList<Integer>
     */
    @NonNull
    public List<Integer> getChannels() {

        List<Integer> result = new ArrayList<>();
        if (hasChannels && channels != null) {
            // The Guava view is backed by the array, so sorting reorders the event's own channels
            // array in place, and the view cannot grow.
            result = Ints.asList(channels);

            if (result != null)
                Collections.sort(result);
        }


        // Kept so the @NonNull return holds even if result were ever null.
        if (result == null)
            result = new ArrayList<>();

        return result;
    }




}
