/*
 * Tests how APB device lists in JSON become Apb and Channel objects, using the TestSupport
 * builders apbA, apbB, config and list. It covers channel slots and the marking of missing slots,
 * audio mode, express devices, rejection of input that is no list and of entries lacking a field,
 * lookup by IP and by mode name, and Channel naming, ordering and equality.
 */
package com.fendador.afaudiolib.dal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.fendador.afaudiolib.TestSupport.apbA;
import static com.fendador.afaudiolib.TestSupport.apbB;
import static com.fendador.afaudiolib.TestSupport.config;
import static com.fendador.afaudiolib.TestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApbTest {

    @Test
    public void parsesEachDeviceWithItsMissingSlots() throws Exception {
        Apb[] apbs = Apb.getApbsFromJson(list(apbA(), apbB()));

        assertEquals(2, apbs.length);
        Apb a = apbs[0];
        assertEquals("127.0.0.2", a.ipaddress);
        assertEquals("SN-127.0.0.2", a.waioSerialNumber);
        // Device A has 16 slots starting at channel 32: slot 3 is named "ch3" and slot 2 is marked
        // missing.
        assertEquals(16, a.waioChannels.length);
        assertEquals(32, a.waioChannels[0].channel);
        assertEquals("ch3", a.waioChannels[3].name);
        assertTrue(a.waioChannels[2].isMissing);
        assertEquals(Apb.WAIOMODE_STEREO, a.getAudioMode());
        assertEquals(Apb.WAIOMODE_MONO, apbs[1].getAudioMode());
        // A positive result means compareTo orders A after B.
        assertTrue(a.compareTo(apbs[1]) > 0);
    }

    @Test
    public void containsChannelLeavesOutMissingSlotsAtAnyBase() throws Exception {
        Apb a = Apb.getApbsFromJson(list(apbA()))[0];

        // At base 32, slot 3 is channel 35 and is present. Channel 34 is the missing slot 2, 31
        // lies below the base, and 48 is 32 + 16, one past the last slot.
        assertTrue(a.containsChannel(35));
        assertFalse(a.containsChannel(34));
        assertFalse(a.containsChannel(31));
        assertFalse(a.containsChannel(48));
    }

    @Test
    public void expressDeviceWithoutChannelsGetsOnePlaceholder() throws Exception {
        // Base 0 and the express user agent.
        JSONObject express = config("127.0.0.4", 0, "stereo").put("useragent", Apb.EXPRESS_USER_AGENT);

        Apb apb = Apb.getApbsFromJson(list(express))[0];

        assertTrue(apb.isExpressDevice());
        // An express device with no channels gets a single placeholder numbered 1.
        assertEquals(1, apb.waioChannels.length);
        assertEquals(1, apb.waioChannels[0].channel);
    }

    @Test
    public void deviceWithNoNamedSlotsStaysWithNoChannels() throws Exception {
        // A device with no named slots keeps zero channels, and the entry after it still parses
        // with its 16.
        Apb[] apbs = Apb.getApbsFromJson(list(config("127.0.0.7", 48, "stereo"), apbB()));

        assertEquals(2, apbs.length);
        assertEquals(0, apbs[0].waioChannels.length);
        assertFalse(apbs[0].containsChannel(48));
        assertEquals(16, apbs[1].waioChannels.length);
    }

    @Test
    public void textThatIsNoApbListGivesNull() {
        // Plain text, an object instead of an array, and an empty array each give null rather than
        // an empty array.
        assertNull(Apb.getApbsFromJson("not json"));
        assertNull(Apb.getApbsFromJson("{\"config\": {}}"));
        assertNull(Apb.getApbsFromJson("[]"));
    }

    @Test
    public void entryWithAFieldMissingIsSkipped() throws Exception {
        // The four-argument config overload; once waioSerialNumber is removed this entry cannot be
        // parsed, and only this entry is dropped.
        JSONObject broken = config("127.0.0.5", 0, "stereo", 0);
        broken.remove("waioSerialNumber");

        Apb[] apbs = Apb.getApbsFromJson(list(broken, apbB()));

        assertEquals(1, apbs.length);
        assertEquals("127.0.0.3", apbs[0].ipaddress);
    }

    @Test
    public void findsApbByIpAndAudioModeByName() throws Exception {
        Apb[] apbs = Apb.getApbsFromJson(list(apbA(), apbB()));

        // findApbByIp returns the very instance from the array; an unknown or null IP gives null.
        assertSame(apbs[1], Apb.findApbByIp("127.0.0.3", apbs));
        assertNull(Apb.findApbByIp("127.0.0.9", apbs));
        assertNull(Apb.findApbByIp(null, apbs));
        // Mode names match regardless of case, and an unknown name or null falls back to stereo.
        assertEquals(Apb.WAIOMODE_MONO, Apb.findAudioMode("MONO"));
        assertEquals(Apb.WAIOMODE_STEREO, Apb.findAudioMode("surround"));
        assertEquals(Apb.WAIOMODE_STEREO, Apb.findAudioMode(null));
    }

    @Test
    public void channelsAreNamedAndOrderedByNumber() {
        Channel named = new Channel(1, 17, " Lobby ");
        Channel unnamed = new Channel(0, 16, "");
        Channel numbered = new Channel(2, 18, "7");
        Channel missing = Channel.missingChannelFactory(3, 19);

        // Names are trimmed. An empty name falls back to a number, "17" for Channel(0, 16, "").
        assertEquals("Lobby", named.getNameOrChannel());
        assertEquals("17", unnamed.getNameOrChannel());
        // A numeric name fills nameInt, and a non-numeric one leaves it null.
        assertEquals(Integer.valueOf(7), numbered.nameInt);
        assertNull(named.nameInt);
        assertEquals(16, named.baseChannel);
        // A missing channel has a null name and a baseChannel of -1.
        assertTrue(missing.isMissing);
        assertNull(missing.name);
        assertEquals(-1, missing.baseChannel);

        List<Channel> channels = new ArrayList<>(Arrays.asList(missing, numbered, named, unnamed));
        // The sorted order follows the second constructor argument, 16, 17, 18, 19, which also
        // puts the missing channel last.
        Collections.sort(channels);
        assertEquals(Arrays.asList(unnamed, named, numbered, missing), channels);
        // Two channels with equal numbers but different names collapse to one in a HashSet, so
        // equals and hashCode ignore the name.
        assertEquals(1, new HashSet<>(Arrays.asList(named, new Channel(1, 17, "Gym"))).size());
    }
}
