/*
 * Tests the Wi-Fi controller's reaction to connectivity broadcasts, its periodic link-speed check
 * with one-shot bad and good events, the speed and signal thresholds, and the Wi-Fi lock. Network
 * and link state are faked through the connectivity and Wi-Fi manager shadows. tearDown resets the
 * singletons so flags such as an already sent speed event do not carry into the next test.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fendador.afaudiolib.TestSupport;
import com.fendador.afaudiolib.TestSupport.Recorder;
import com.fendador.afaudiolib.bll.event.ChannelSelectedEvent;
import com.fendador.afaudiolib.bll.event.EventBus;
import com.fendador.afaudiolib.bll.event.WifiSpeedEvent;
import com.fendador.afaudiolib.bll.event.WifiStatusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import static com.fendador.afaudiolib.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest {

    private final Recorder mEvents = new Recorder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ConnectivityManager mConnectivity = mApp.getSystemService(ConnectivityManager.class);
    private final WifiManager mWifi = mApp.getSystemService(WifiManager.class);

    @Before
    public void setUp() {
        // Each test starts with no active network and sets one only where it needs it.
        network(null);
        EventBus.get().register(mEvents);
    }

    @After
    public void tearDown() {
        EventBus.get().unregister(mEvents);
        TestSupport.reset();
    }

    private void network(NetworkInfo active) {
        shadowOf(mConnectivity).setActiveNetworkInfo(active);
    }

    private static NetworkInfo connected(int type) {
        // A connected, available network of the given type for the shadow to report as active.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private void linkSpeed(int mbps) {
        // Link speed as the Wi-Fi manager reports it; changing it mid-test changes the next
        // samples.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(mbps);
        shadowOf(mWifi).setConnectionInfo(info);
    }

    private AudioController audio() {
        // Only tests that need audio to react build the controller through an activity; the rest
        // use WifiController.get directly.
        AudioController.init(Robolectric.buildActivity(Activity.class).setup().get());
        return AudioController.get();
    }

    @Test
    public void connectivityBroadcastsRestartAndPauseTheAudio() {
        AudioController audio = audio();

        network(connected(ConnectivityManager.TYPE_WIFI));
        // A Wi-Fi connection broadcast restarts audio and selects one channel at once, but the
        // status event appears only after further idling, within 2.5 s.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertTrue(audio.isAudioPlaying());
        assertEquals(1, mEvents.of(ChannelSelectedEvent.class).size());
        assertTrue(mEvents.of(WifiStatusEvent.class).isEmpty());

        idle(2500);
        WifiStatusEvent status = mEvents.of(WifiStatusEvent.class).get(0);
        assertTrue(status.connected);
        assertTrue(status.enabled);

        // After Wi-Fi is switched off, the next broadcast pauses the audio.
        mWifi.setWifiEnabled(false);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertFalse(audio.isAudioPlaying());
    }

    @Test
    public void slowLinkGivesOneBadEventAndRecoveryOneGood() {
        // 5 Mbps is slow; get starts the sampling, and within 5 s a single bad event carries that
        // speed.
        linkSpeed(5);
        WifiController.get();

        idle(5000);
        List<WifiSpeedEvent> events = mEvents.of(WifiSpeedEvent.class);
        assertEquals(1, events.size());
        assertFalse(events.get(0).isAcceptableWifiSpeed);
        assertEquals(5, events.get(0).linkSpeed);

        // still slow at the next samples
        idle(15000);
        // Slow samples that follow add no event: a bad event is sent once per slow spell.
        assertEquals(1, mEvents.of(WifiSpeedEvent.class).size());

        // Back at 54 Mbps, one good event follows within 4 s.
        linkSpeed(54);
        idle(4000);
        events = mEvents.of(WifiSpeedEvent.class);
        assertEquals(2, events.size());
        assertTrue(events.get(1).isAcceptableWifiSpeed);
    }

    @Test
    public void speedThresholdFallsBackForValuesNotAboveZero() {
        audio();

        // A threshold not above zero falls back to the second argument, here 20.
        WifiController.setWifiSpeedThreshold(0, 20);
        assertEquals(20, WifiController.getWifiSpeedThreshold());

        WifiController.setWifiSpeedThreshold(30, 20);
        // 30 is used as given, and the check is inclusive: 30 passes, 29 fails.
        assertTrue(WifiController.get().isAcceptableWifiSpeed(30, 0));
        assertFalse(WifiController.get().isAcceptableWifiSpeed(29, 0));
    }

    @Test
    public void signalLevelThresholdRoundTrips() {
        // With no stored level the argument comes back as a default; a stored 60 then wins over
        // it.
        assertEquals(50, WifiController.getWifiSignalLevelThreshhold(50));

        WifiController.setWifiSignalLevelThreshold(60);

        assertEquals(60, WifiController.getWifiSignalLevelThreshhold(50));
    }

    @Test
    public void connectedViaWifiFollowsTheConnection() {
        network(connected(ConnectivityManager.TYPE_WIFI));
        // Only an active Wi-Fi connection counts; mobile data and no network both give false.
        assertTrue(WifiController.isConnectedViaWifi());

        network(connected(ConnectivityManager.TYPE_MOBILE));
        assertFalse(WifiController.isConnectedViaWifi());

        network(null);
        assertFalse(WifiController.isConnectedViaWifi());
    }

    @Test
    public void wifiLockIsHeldAndReleasedOnce() {
        WifiController wifi = WifiController.get();

        wifi.obtainWifiLock();
        assertTrue(wifi.hasWifiLock());
        // The shadow's lock count shows one system lock; the second release changes nothing and
        // the count stays 0.
        assertEquals(1, shadowOf(mWifi).getActiveLockCount());

        wifi.releaseWifiLock();
        wifi.releaseWifiLock();
        assertFalse(wifi.hasWifiLock());
        assertEquals(0, shadowOf(mWifi).getActiveLockCount());
    }
}
