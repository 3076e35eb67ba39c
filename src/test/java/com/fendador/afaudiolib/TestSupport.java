/*
 * Builds the discovery JSON the library reads, hands it over through a system property, records
 * bus traffic, and returns the library's static singletons to a fresh state. A test builds configs
 * with config, apbA or apbB and joins them with list. It passes the text to answer before starting
 * audio and calls reset in teardown, so no controller, counter or answer file carries into the
 * next test.
 */
package com.fendador.afaudiolib;

import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.colleagues.ChannelController;
import com.fendador.afaudiolib.bll.colleagues.NativeController;
import com.fendador.afaudiolib.bll.colleagues.WifiController;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/** Shared by the tests: the APBs' JSON answer, an event recorder, and a clean process state. */
public final class TestSupport {

    /** The connected APB: stereo at base 32, slot 2 left out. */
    public static JSONObject apbA() throws JSONException {
        // Slots 0, 1 and 3 on base 32 become channels 32, 33 and 35 in the controller tests, so 34
        // belongs to no APB.
        return config("127.0.0.2", 32, "stereo", 0, 1, 3);
    }

    /** A second APB: mono at base 0. */
    public static JSONObject apbB() throws JSONException {
        // Slots 0 and 1 on base 0 become channels 0 and 1.
        return config("127.0.0.3", 0, "mono", 0, 1);
    }

    /** One APB's config, with a channel named "ch" + slot for each of the given slots. */
    public static JSONObject config(String ip, int baseChannel, String mode, int... slots) throws JSONException {
        JSONObject channels = new JSONObject();
        for (int slot : slots) {
            // Slots are string keys, so a repeated slot overwrites the earlier name; no slots
            // gives an empty object.
            channels.put(String.valueOf(slot), "ch" + slot);
        }
        // The serial number is derived from the IP, so configs with distinct IPs get distinct
        // serials; tests remove keys from the result to build broken entries.
        return new JSONObject().put("UTC", "2026-12-01T09:00:00Z").put("gateway", "127.0.0.1")
                .put("ipaddress", ip).put("mac", "02:00:00:00:00:01").put("netmask", "255.0.0.0")
                .put("proxyaddress", "127.0.0.1").put("proxyport", 8080).put("waioSerialNumber", "SN-" + ip)
                .put("waioMode", mode).put("waioBaseChannel", baseChannel).put("waioDataPort", 5000)
                .put("waioControlPort", 5001).put("waioChannels", channels);
    }

    /** The discovery answer: a JSON array of {"config": ...} entries. */
    public static String list(JSONObject... configs) throws JSONException {
        StringBuilder json = new StringBuilder("[");
        for (JSONObject config : configs) {
            // The length is 1 only while just the bracket is there, so a comma precedes every
            // entry but the first; no configs gives [].
            json.append(json.length() > 1 ? "," : "").append(new JSONObject().put("config", config));
        }
        return json.append(']').toString();
    }

    /** Makes the devices of the native stand-in answer with this text. */
    public static void answer(String json) throws IOException {
        // Each call writes a new temporary file and repoints the property, so the last call wins.
        File file = File.createTempFile("apbs", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("afaudio.apbs", file.getPath());
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Ends the singletons as the end of the app's process would. */
    public static void reset() {
        // Live instances are destroyed before their fields are nulled so the receivers, locks and
        // polls they started are released; null means the test never created one.
        AudioController audio = getStaticField(AudioController.class, "mInstance");
        if (audio != null) {
            audio.onDestroy();
        }
        WifiController wifi = getStaticField(WifiController.class, "mInstance");
        if (wifi != null) {
            wifi.onDestroy();
        }
        // Nulling the instances makes the next init or get build new ones; the atomic counters and
        // flags are reset in place through set.
        setStaticField(AudioController.class, "mInstance", null);
        setStaticField(AudioController.class, "mMainActivity", null);
        ((AtomicInteger) getStaticField(AudioController.class, "mDiscoveredApbCount")).set(0);
        setStaticField(WifiController.class, "mInstance", null);
        setStaticField(WifiController.class, "mBadWifiEventTriggered", false);
        setStaticField(WifiController.class, "mGoodWifiEventTriggered", false);
        ((AtomicInteger) getStaticField(WifiController.class, "mBadWifiSpeedCounter")).set(0);
        ((AtomicBoolean) getStaticField(WifiController.class, "mBadWifiCondition")).set(false);
        setStaticField(NativeController.class, "mInstance", null);
        setStaticField(ChannelController.class, "msActiveApbIdx", 0);
        System.clearProperty("afaudio.apbs");
    }

    /** Records every event posted on the bus. */
    public static class Recorder {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Matches by runtime type, so asking for a supertype returns subclass events too, in
         * arrival order.
         */
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }
}
