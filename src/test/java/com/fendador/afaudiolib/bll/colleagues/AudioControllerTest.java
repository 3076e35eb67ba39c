/*
 * Exercises the audio controller inside a Robolectric activity and checks it through its getters,
 * the shadowed system services and the bus events a Recorder collects. Most tests call start,
 * which writes the APB answer, runs init and startAudio and idles 100 ms. They then act and idle
 * the main looper again so delayed work such as channel changes and state polls runs. setUp
 * registers the recorder before anything is built, and tearDown unregisters it and calls
 * TestSupport.reset so each test begins with no controller singletons. The idle spans are part of
 * what is tested, since several checks depend on simulated time.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.fendador.afaudiolib.TestSupport;
import com.fendador.afaudiolib.TestSupport.Recorder;
import com.fendador.afaudiolib.bll.event.AudioFocusEvent;
import com.fendador.afaudiolib.bll.event.AudioPreferenceChangeEvent;
import com.fendador.afaudiolib.bll.event.AudioStateEvent;
import com.fendador.afaudiolib.bll.event.AudioTypeEvent;
import com.fendador.afaudiolib.bll.event.ChannelSelectedEvent;
import com.fendador.afaudiolib.bll.event.ChannelsReceivedEvent;
import com.fendador.afaudiolib.bll.event.EventBus;
import com.fendador.afaudiolib.bll.event.VolumeChangeEvent;
import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.fendador.afaudiolib.dal.Apb;
import com.fendador.afaudiolib.dal.Channel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.fendador.afaudiolib.TestSupport.answer;
import static com.fendador.afaudiolib.TestSupport.apbA;
import static com.fendador.afaudiolib.TestSupport.apbB;
import static com.fendador.afaudiolib.TestSupport.config;
import static com.fendador.afaudiolib.TestSupport.idle;
import static com.fendador.afaudiolib.TestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    /**
     * Registered in setUp, before any init, so events posted while the controller is built are
     * recorded too.
     */
    private final Recorder mEvents = new Recorder();
    private Activity mActivity;
    private AudioManager mAudioManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests read the controller's focus requests and stream limits through this manager and
        // its shadow.
        mAudioManager = mActivity.getSystemService(AudioManager.class);
        EventBus.get().register(mEvents);
    }

    @After
    public void tearDown() {
        EventBus.get().unregister(mEvents);
        TestSupport.reset();
    }

    private AudioController init() {
        AudioController.init(mActivity);
        return AudioController.get();
    }

    // The app's start: the APBs answer with the json
    private AudioController start(String json) throws Exception {
        // answer must run before startAudio so discovery reads this JSON; the 100 ms idle lets the
        // results post.
        answer(json);
        AudioController audio = init().startAudio();
        idle(100);
        return audio;
    }

    /**
     * Throws if no state event was posted yet, so callers idle first.
     */
    private int lastState() {
        List<AudioStateEvent> states = mEvents.of(AudioStateEvent.class);
        return states.get(states.size() - 1).state;
    }

    @Test
    public void getNeedsInitThenBuildsTheController() {
        // Before init no instance exists and get throws.
        assertThrows(IllegalStateException.class, AudioController::get);

        AudioController audio = init();

        assertSame(audio, AudioController.get());
        // The maximum comes from the music stream, and the activity's volume keys are bound to
        // that stream.
        assertEquals(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), (int) audio.getMaxVolume());
        assertEquals(AudioManager.STREAM_MUSIC, mActivity.getVolumeControlStream());
        // After init a connectivity receiver is registered; onDestroy removes it, as the last test
        // checks.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void startAudioReportsTheDiscoveredChannels() throws Exception {
        AudioController audio = start(list(apbA(), apbB()));

        assertEquals(AudioTypeEvent.TYPE_NATIVE, mEvents.of(AudioTypeEvent.class).get(0).type);
        ChannelsReceivedEvent received = mEvents.of(ChannelsReceivedEvent.class).get(0);
        List<Integer> channels = new ArrayList<>();
        for (Channel channel : received.getApbChannels()) {
            channels.add(channel.channel);
        }
        // The event keeps APB order, 32, 33, 35 then 0, 1, unlike getChannelList, which sorts.
        assertEquals(Arrays.asList(32, 33, 35, 0, 1), channels);
        assertEquals(2, received.hostCount);
        assertTrue(audio.isAudioPlaying());
        assertEquals(AudioStateEvent.STATE_PLAYING, lastState());
    }

    @Test
    public void startAudioWithNothingUsableReportsState1000() throws Exception {
        // Without an IP address the only APB is unusable, so no channels event is posted and the
        // first state is STATE_TIMEOUT.
        JSONObject broken = config("127.0.0.5", 0, "stereo", 0);
        broken.remove("ipaddress");

        start(list(broken));

        assertTrue(mEvents.of(ChannelsReceivedEvent.class).isEmpty());
        assertEquals(AudioStateEvent.STATE_TIMEOUT, mEvents.of(AudioStateEvent.class).get(0).state);
    }

    @Test
    public void pauseThenRestartResumesTheLastChannel() throws Exception {
        AudioController audio = start(list(apbA(), apbB()));
        // Channel 33 is slot 1 on the first APB; idling 400 ms passes the change delay so it is
        // really tuned.
        audio.setChannel(33);
        idle(400);

        audio.pauseAudio();
        idle(100);
        assertFalse(audio.isAudioPlaying());
        assertEquals(AudioStateEvent.STATE_DROPOUT, lastState());

        audio.restartAudio();
        idle(100);
        assertTrue(audio.isAudioPlaying());
        assertEquals(AudioStateEvent.STATE_PLAYING, lastState());
        // The first ChannelSelectedEvent carries the channel chosen before the pause.
        assertEquals(33, mEvents.of(ChannelSelectedEvent.class).get(0).channel);
    }

    @Test
    public void startAgainAfterPauseKeepsOneStatePoll() throws Exception {
        AudioController audio = start(list(apbA()));
        audio.pauseAudio();

        // A second startAudio after pausing must not start another state poll.
        audio.startAudio();
        // Clearing here counts only the next 500 ms; 10 state events there is one report per 50
        // ms, and a second poll would double it.
        mEvents.events.clear();
        idle(500);

        assertEquals(10, mEvents.of(AudioStateEvent.class).size());
    }

    @Test
    public void setChannelTunesTheOwningApbAfterTheDebounce() throws Exception {
        AudioController audio = start(list(apbA(), apbB()));
        // Package access lets the test read the native controller's singleton and fields directly.
        NativeController nativeController = NativeController.mInstance;

        audio.setChannel(35);
        // Still pending at 300 ms and applied by 400 ms, so the change delay lies between the two.
        idle(300);
        assertFalse(nativeController.hasNativeAudio());
        idle(100);
        assertTrue(nativeController.hasNativeAudio());
        // Channel 35 is base 32 plus slot 3, so the native side is tuned to slot 3; no host is
        // recorded while the channel stays on the APB connected at start.
        assertEquals(3, nativeController.mCurrentChannel);
        assertNull(nativeController.mCurrentHost);

        // Channel 1 is slot 1 of the base-0 APB, so the connected APB switches to it, with its IP
        // and mono mode.
        audio.setChannel(1);
        idle(400);
        assertEquals("127.0.0.3", audio.getDeviceIp());
        assertEquals(1, nativeController.mCurrentChannel);
        assertEquals(Apb.WAIOMODE_MONO, audio.getAudioMode());
    }

    @Test
    public void setVolumeKeepsToTheStreamRange() {
        AudioController audio = init();
        int max = (int) audio.getMaxVolume();

        // The accepted range is 0 to max: max + 1 and -1 return false, while 5 is set and
        // remembered as the user's last volume.
        assertFalse(audio.setVolume(max + 1));
        assertFalse(audio.setVolume(-1));
        assertTrue(audio.setVolume(5));
        assertEquals(5, audio.getSystemVolume());
        assertEquals(5, audio.getLastUserVolume());

        audio.muteAudio();
        assertTrue(audio.isMuted());
        // Unmuting brings back the volume set before muting.
        audio.unmuteAudio();
        assertEquals(5, audio.getSystemVolume());
    }

    @Test
    public void volumeKeysStopAtTheEndsOfTheRange() {
        AudioController audio = init();
        int max = (int) audio.getMaxVolume();
        // -1 marks the holder as unwritten; onKeyDown stores each new volume in it.
        AtomicInteger volume = new AtomicInteger(-1);
        audio.setVolume(1);
        audio.getLastUserVolume();

        // From 1, two presses reach 0 and the second stays there; true means the key was handled.
        assertTrue(audio.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null, volume));
        audio.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null, volume);
        assertEquals(0, volume.get());
        assertEquals(0, audio.getSystemVolume());

        // max + 1 presses from 0 leave one to spare, so the top is clamped too; other keys return
        // false.
        for (int i = 0; i <= max; i++) {
            audio.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null, volume);
        }
        assertEquals(max, volume.get());
        assertEquals(max, audio.getSystemVolume());
        assertFalse(audio.onKeyDown(KeyEvent.KEYCODE_A, null, volume));
    }

    @Test
    public void volumeSliderShowsAndSetsTheVolume() {
        AudioController audio = init();
        audio.setVolume(6);
        SeekBar slider = new SeekBar(mActivity);

        // Attaching copies the stream maximum and the current volume, 6, onto the slider.
        audio.setVolumeControl(slider);
        assertEquals((int) audio.getMaxVolume(), slider.getMax());
        assertEquals(6, slider.getProgress());

        // fromUser true imitates a drag to 9; after idle(0) runs due work, the stream and a
        // VolumeChangeEvent both carry 9.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 9, true);
        idle(0);
        assertEquals(9, audio.getSystemVolume());
        assertEquals(9, mEvents.of(VolumeChangeEvent.class).get(0).volume);

        // The link runs both ways: setVolume moves the slider.
        audio.setVolume(4);
        assertEquals(4, slider.getProgress());
    }

    @Test
    public void audioFocusChangesArePosted() {
        AudioController audio = init();

        assertTrue(audio.requestAudioFocus());
        // The listener from the controller's own request is called directly, as the system would
        // on a transient loss.
        shadowOf(mAudioManager).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AudioFocusEvent event = mEvents.of(AudioFocusEvent.class).get(0);
        assertTrue(event.focusLost);
        assertFalse(event.focusGained);

        assertTrue(audio.abandonAudioFocus());
        assertNotNull(shadowOf(mAudioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void bufferLatencyPreferenceIsAppliedOnlyWhenAPositiveNumber() throws Exception {
        AudioController audio = start(list(apbA()));
        // Set directly first, so the later 90 is visibly a change.
        audio.setBufferedMs(120);
        assertEquals(120, audio.getBufferedMs());

        // The preference is a string under bufferLatency; once the change is handled the number is
        // applied and its key posted.
        PREFS.putString("bufferLatency", "90");
        idle(0);
        assertEquals(90, audio.getBufferedMs());
        assertEquals("bufferLatency", mEvents.of(AudioPreferenceChangeEvent.class).get(0).key);

        // A non-number and 0 are both ignored: the value stays 90 and the event count stays at
        // one.
        PREFS.putString("bufferLatency", "fast");
        PREFS.putString("bufferLatency", "0");
        idle(0);
        assertEquals(90, audio.getBufferedMs());
        assertEquals(1, mEvents.of(AudioPreferenceChangeEvent.class).size());
    }

    @Test
    public void deviceInfoComesFromTheConnectedApb() throws Exception {
        String json = list(apbA(), apbB());
        AudioController audio = start(json);

        assertEquals("SN-127.0.0.2", audio.getSerialNumber());
        assertEquals("127.0.0.2", audio.getDeviceIp());
        assertEquals(2, audio.getAudioMode());
        // getDiscoveredApbs returns the discovery text unchanged.
        assertEquals(json, audio.getDiscoveredApbs());
        assertEquals(2, audio.getApbAudioMode());
        // getChannelList is sorted, while getChannelListMap keys by host IP and keeps each APB's
        // order.
        assertEquals(Arrays.asList(0, 1, 32, 33, 35), audio.getChannelList());
        assertEquals(Arrays.asList(32, 33, 35), audio.getChannelListMap().get("127.0.0.2"));
        assertFalse(audio.isExpressDevice());
        // toString also lists the second APB, not only the connected one.
        assertTrue(audio.toString().contains("ipaddress='127.0.0.3'"));
    }

    @Test
    public void lastGoodApbListAndConnectTimeAreKept() throws Exception {
        // Taken before start so the stored connect time has a lower bound.
        long before = System.currentTimeMillis();
        String json = list(apbB());

        start(json);

        // Both are static and read without the instance.
        assertEquals(json, AudioController.getLastGoodApbList());
        assertTrue(AudioController.getLastConnectTime() >= before);
    }

    @Test
    public void batteryOptimisationExemptionIsAskedOnce() {
        AudioController audio = init();

        // The first call opens the system screen asking to ignore battery optimisation for this
        // package; the second starts nothing.
        audio.whitelistAppForBatteryOptimizations(mActivity);
        idle(0);
        Intent request = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + mActivity.getPackageName(), request.getDataString());

        audio.whitelistAppForBatteryOptimizations(mActivity);
        idle(0);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void onDestroyReleasesFocusPollingWifiAndSession() throws Exception {
        AudioController audio = start(list(apbA()));

        audio.onDestroy();
        // Clearing after onDestroy means any state event in the next second would come from a poll
        // that kept running.
        mEvents.events.clear();
        idle(1000);

        assertFalse(audio.isAudioPlaying());
        assertNotNull(shadowOf(mAudioManager).getLastAbandonedAudioFocusRequest());
        assertTrue(mEvents.of(AudioStateEvent.class).isEmpty());
        assertFalse(WifiController.get().hasWifiLock());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // The native side reports STATE_DISCOVERING once destroyed.
        assertEquals(AudioStateEvent.STATE_DISCOVERING, NativeController.mInstance.getAudioStatus());
    }
}
