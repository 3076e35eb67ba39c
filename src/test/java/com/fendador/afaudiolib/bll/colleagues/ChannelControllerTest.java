/*
 * Checks how the channel controller turns parsed APBs into channel numbers: ownership by APB and
 * host, the sorted and full lists, the received event, and the active APB's audio mode. setUp
 * parses the two standard APBs, base 32 stereo first, and makes index 0 active.
 */
package com.fendador.afaudiolib.bll.colleagues;

import com.fendador.afaudiolib.bll.event.ChannelsReceivedEvent;
import com.fendador.afaudiolib.dal.Apb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.fendador.afaudiolib.TestSupport.apbA;
import static com.fendador.afaudiolib.TestSupport.apbB;
import static com.fendador.afaudiolib.TestSupport.config;
import static com.fendador.afaudiolib.TestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelControllerTest {

    private ChannelController mController;

    @Before
    public void setUp() throws Exception {
        mController = new ChannelController(Apb.getApbsFromJson(list(apbA(), apbB())));
        mController.setActiveApbIndex(0);
    }

    @Test
    public void mapsChannelsToTheirApbAndHost() {
        // -1 shows whether apbForChannel wrote an owner's index; channel 1 is owned by index 1.
        AtomicInteger index = new AtomicInteger(-1);

        assertEquals("127.0.0.3", mController.apbForChannel(1, index).ipaddress);
        assertEquals(1, index.get());
        // 34 is base 32 plus slot 2, which the first APB lacks, and 20 matches no APB, so both
        // give null.
        assertNull(mController.apbForChannel(34, index));
        assertEquals("127.0.0.2", mController.hostForChannel(35));
        assertNull(mController.hostForChannel(34));
        assertNull(mController.hostForChannel(20));
        assertTrue(mController.hasChannel(33));
        assertFalse(mController.hasChannel(34));
    }

    @Test
    public void listsChannelsWithAndWithoutTheMissingOnes() {
        assertEquals(Arrays.asList(0, 1, 32, 33, 35), mController.getChannelList());

        // The full list is sorted and includes numbers no APB lists: entry 15 is 15 and entry 16
        // is 32, with 32 entries against 5.
        List<Integer> full = mController.getFullChannelList();
        assertEquals(32, full.size());
        assertEquals(Integer.valueOf(15), full.get(15));
        assertEquals(Integer.valueOf(32), full.get(16));
        assertEquals(32, mController.getChannels().length);
        assertEquals(5, mController.getApbChannels().length);

        ChannelsReceivedEvent event = mController.getChannelReceivedEvent(2);
        assertEquals(2, event.hostCount);
        assertEquals(5, event.getApbChannels().size());

        // Reloading from the same APBs leaves both counts as they were, so loading replaces rather
        // than appends.
        mController.loadFromApbs();
        assertEquals(5, mController.getApbChannels().length);
        assertEquals(32, mController.getFullChannelList().size());
    }

    @Test
    public void audioModeFollowsTheActiveApb() {
        assertEquals(Apb.WAIOMODE_STEREO, mController.getAudioMode());
        // setActiveApbIndex returns the controller for chaining; an index past the end leaves no
        // active APB, and the mode then reads as stereo.
        assertEquals(Apb.WAIOMODE_MONO, mController.setActiveApbIndex(1).getAudioMode());
        assertNull(mController.setActiveApbIndex(2).getActiveApb());
        assertEquals(Apb.WAIOMODE_STEREO, mController.getAudioMode());
    }

    @Test
    public void apbOverlappingAnotherAddsNoChannels() throws Exception {
        // The middle APB repeats channels 0 and 1 of the first and is left out whole: two hosts,
        // no channel 2, and the last APB keeps index 2.
        ChannelController controller = new ChannelController(
                Apb.getApbsFromJson(list(apbB(), config("127.0.0.6", 0, "stereo", 0, 1, 2), apbA())));
        AtomicInteger index = new AtomicInteger(-1);

        assertEquals(2, controller.getHostCount());
        assertEquals(Arrays.asList(0, 1, 32, 33, 35), controller.getChannelList());
        assertEquals("127.0.0.2", controller.apbForChannel(35, index).ipaddress);
        assertEquals(2, index.get());

        // With no APBs getChannels returns null, not an empty array.
        ChannelController empty = new ChannelController(new Apb[0]);
        assertFalse(empty.hasChannels());
        assertNull(empty.getChannels());
    }
}
