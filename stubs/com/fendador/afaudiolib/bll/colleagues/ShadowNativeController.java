/*
 * STAND-IN, not the product's native library: a Robolectric shadow of NativeController that
 * plays the audio engine and the APB devices, which are not rebuilt. Discovery reads the APBs'
 * answer (a JSON array of {"config": {...}} entries) from the file named by the system property
 * afaudio.apbs; no audio is streamed. Registered with shadows= in robolectric.properties.
 */
package com.fendador.afaudiolib.bll.colleagues;

import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.dal.Apb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(NativeController.class)
public class ShadowNativeController
{
    public static final String APBS_PROPERTY = "afaudio.apbs";

    private static boolean msSessionActive;
    private static String msDiscovered;
    private static boolean msDiscoveryFinished;
    private static JSONObject msConnected;     // config of the connected APB
    private static long msChannel = -1;        // tuned slot, -1 before any
    private static boolean msPaused;
    private static int msBufferedMs;

    @Implementation
    protected static void nativeInit(long sampleRate, long bufferSize)
    {
        msSessionActive = true;
        msPaused = false;
        msChannel = -1;
        msBufferedMs = (int) (bufferSize * 1000 / sampleRate);
        msDiscovered = readApbs();
        msDiscoveryFinished = true;
        JSONObject[] configs = configs();
        msConnected = configs.length > 0 ? configs[0] : null;

        NativeController.nativeDiscoveryCallback(msDiscovered);
    }

    @Implementation
    protected static void nativeDestroy()
    {
        msSessionActive = false;
        msConnected = null;
        msChannel = -1;
    }

    @Implementation
    protected static int nativeGetState()
    {
        if (!msSessionActive || msConnected == null)
        {
            return ControllerBase.STATE_DISCOVERING;
        }
        return msPaused ? ControllerBase.STATE_DROPOUT : ControllerBase.STATE_PLAYING;
    }

    @Implementation
    protected static int nativeGetAudioMode()
    {
        return Apb.findAudioMode(connected("waioMode"));
    }

    @Implementation
    protected static boolean nativeHasAudio()
    {
        return msConnected != null && msChannel >= 0 && !msPaused;
    }

    @Implementation
    protected static void nativeSetBufferSize(int size)
    {
        msBufferedMs = size;
    }

    @Implementation
    protected static int nativeBuffered()
    {
        return msBufferedMs;
    }

    @Implementation
    protected static void nativeAudioPause()
    {
        msPaused = true;
    }

    @Implementation
    protected static void nativeAudioResume()
    {
        msPaused = false;
    }

    @Implementation
    protected static String nativeGetSerialNumber()
    {
        return connected("waioSerialNumber");
    }

    @Implementation
    protected static String nativeGetHost()
    {
        return connected("ipaddress");
    }

    @Implementation
    protected static boolean nativeSetHost(String host, int channel)
    {
        for (JSONObject config : configs())
        {
            if (config.optString("ipaddress").equals(host))
            {
                msConnected = config;
                msChannel = channel;
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static void nativeSetChannel(long channel)
    {
        msChannel = channel;
    }

    @Implementation
    protected static String nativeGetDiscoveredApbs()
    {
        return msDiscovered;
    }

    @Implementation
    protected static boolean nativeIsDiscoveryFinished()
    {
        return msDiscoveryFinished;
    }

    /** The answer of the APBs: the file named by afaudio.apbs, or null. */
    private static String readApbs()
    {
        String path = System.getProperty(APBS_PROPERTY);
        if (path == null)
        {
            return null;
        }
        try
        {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The configs of the discovered APBs, in their order. */
    private static JSONObject[] configs()
    {
        if (msDiscovered != null)
        {
            try
            {
                JSONArray array = new JSONArray(msDiscovered);
                JSONObject[] configs = new JSONObject[array.length()];
                for (int i = 0; i < configs.length; i++)
                {
                    configs[i] = array.getJSONObject(i).getJSONObject("config");
                }
                return configs;
            }
            catch (JSONException e)
            {
                // not an APB list: nothing to connect to
            }
        }
        return new JSONObject[0];
    }

    private static String connected(String field)
    {
        return msConnected != null ? msConnected.optString(field, null) : null;
    }
}
