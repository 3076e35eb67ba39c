/*
 * Checks the bus's register, post and unregister cycle, and how ChannelsReceivedEvent exposes
 * plain channel numbers versus APB Channel objects.
 */
package com.fendador.afaudiolib.bll.event;

import com.fendador.afaudiolib.TestSupport.Recorder;
import com.fendador.afaudiolib.dal.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void busDeliversEventsToSubscribers() {
        Recorder recorder = new Recorder();
        AudioTypeEvent event = new AudioTypeEvent(AudioTypeEvent.TYPE_NATIVE);

        EventBus.get().register(recorder);
        EventBus.get().post(event);
        EventBus.get().unregister(recorder);
        // Posted after unregistering, this event must not reach the recorder, so only the first is
        // listed.
        EventBus.get().post(new AudioTypeEvent(AudioTypeEvent.TYPE_SAPA));

        assertEquals(Arrays.asList(event), recorder.events);
    }

    @Test
    public void channelsReceivedEventListsItsChannels() {
        // Plain numbers come back sorted, 5, 1, 3 as 1, 3, 5, with no APB channels; a null array
        // gives an empty list.
        ChannelsReceivedEvent numbers = new ChannelsReceivedEvent(new int[]{5, 1, 3}, 1, 2);
        assertTrue(numbers.hasChannels);
        assertEquals(Arrays.asList(1, 3, 5), numbers.getChannels());
        assertFalse(numbers.hasApbChannels());
        assertTrue(numbers.getApbChannels().isEmpty());

        assertTrue(new ChannelsReceivedEvent((int[]) null, 0, 2).getChannels().isEmpty());

        Channel[] channels = {new Channel(0, 16, "Lobby"), new Channel(1, 17, "Gym")};
        // Built from Channel objects, the event has channels but no plain numbers, and clearing
        // the list it returns leaves the event's own contents intact.
        ChannelsReceivedEvent apbChannels = new ChannelsReceivedEvent(channels, 1, 1);
        assertTrue(apbChannels.hasChannels);
        assertTrue(apbChannels.getChannels().isEmpty());
        List<Channel> copy = apbChannels.getApbChannels();
        assertEquals(Arrays.asList(channels), copy);
        copy.clear();
        assertSame(channels[0], apbChannels.getApbChannels().get(0));
    }
}
