/*
 * Wraps a native audio library, loaded when the class initializes, behind a process-wide
 * singleton. Each public method calls one static native function and catches UnsatisfiedLinkError,
 * logging it and returning a fallback value instead. Channel changes are debounced on a Handler:
 * queueChannelChange cancels any pending run, stores host and channel in fields, and reposts
 * mChannelChanger, which later calls one of the two setChannel methods. Discovery results reach
 * the static nativeDiscoveryCallback, which sets static flags and forwards the string to the
 * listener registered when the singleton was first created.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.os.Handler;
import android.support.annotation.Nullable;

import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.dal.Apb;

import java.util.concurrent.atomic.AtomicBoolean;

/** MVC controller for application features related to the service, audio and network comms. */
public class NativeController extends ControllerBase
{
    public static final String TAG = NativeController.class.getSimpleName();

    /** OnDiscoveryFinished */
    public interface OnDiscoveryFinishedListener
    {
        /**
         * Receives the string exactly as nativeDiscoveryCallback got it, so it may be null or
         * empty when nothing was found.
         */
        void onDiscoveryFinished(@Nullable String discoveredApbs);
    }

    private static native void nativeInit(long sampleRate, long bufferSize);

    private static native void nativeDestroy();

    private static native int nativeGetState();

    private static native int nativeGetAudioMode();

    private static native boolean nativeHasAudio();

    private static native void nativeSetBufferSize(int size);

    private static native int nativeBuffered();

    private static native void nativeAudioPause();

    private static native void nativeAudioResume();

    private static native String nativeGetSerialNumber();

    private static native String nativeGetHost();

    private static native boolean nativeSetHost(String host, int channel);

    private static native void nativeSetChannel(long channel);

    private static native String nativeGetDiscoveredApbs();

    private static native boolean nativeIsDiscoveryFinished();

    protected static NativeController mInstance; // SINGLETON

    /**
     * Reads mCurrentHost and mCurrentChannel when it runs, not when it was posted, so the last
     * values queued before the delay ends are the ones applied.
     */
    private Runnable mChannelChanger = new Runnable()
    {
        @Override
        public void run()
        {
            if (mCurrentHost != null)
            {
                // A non-null host selects the host-aware call; the long channel is narrowed to int
                // to match setChannel(String, int).
                setChannel(mCurrentHost, (int) mCurrentChannel);
            }
            else
            {
                setChannel(mCurrentChannel);
            }
        }
    };
    protected long mCurrentChannel;
    protected String mCurrentHost = null;

    /**
     * Used by startNativeAudio(); replaced by the two-argument constructor or by
     * startNativeAudio(long, long).
     */
    protected long mSampleRate = NATIVE_DEFAULT_SAMPLE_RATE;
    protected long mBufferSize = NATIVE_DEFAULT_BUFFER_SIZE;

    protected AtomicBoolean mShouldSwitchHosts = new AtomicBoolean(false);

    /**
     * With this delay, three queue calls 100 ms apart give a single native channel change 350 ms
     * after the last call.
     */
    protected static final int CHANNEL_CHANGE_DEBOUNCE_MS = 350;

    /**
     * Static, so it is shared by every instance; it holds the result of the most recent
     * startNativeAudio attempt.
     */
    protected static boolean mNativeLibImported = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, so
     * that thread needs a Looper, and delayed channel changes run on it.
     */
    protected static Handler mUiHandler = new Handler();

    /**
     * Both flags are only ever set to true, by nativeDiscoveryCallback; nothing in this class
     * resets them.
     */
    protected static boolean mNativeDiscoveryFinished = false;
    protected static boolean mNativeDiscoverySuccess = false;
    protected static OnDiscoveryFinishedListener mListener;

    /** Load Native Library. */
    static
    {
        // Runs once per class load; a failure here propagates out of class initialization, so the
        // later catches deal with native functions that cannot be linked.
        System.loadLibrary("native");
    }

    /* Non-public ctor */
    protected NativeController()
    {
    }

    /** Native Discovery Callback */
    public static void nativeDiscoveryCallback(String discoveredIPs)
    {
        // Success is recorded only for a non-empty string, but finished is set and the listener is
        // called in every case, including null.
        if ((discoveredIPs != null) && (!discoveredIPs.isEmpty()))
        {
            LG.Info(TAG, "CALLBACK FROM NATIVE CODE: %s", discoveredIPs);
            mNativeDiscoverySuccess = true;
        }
        mNativeDiscoveryFinished = true;
        if (mListener != null)
        {
            mListener.onDiscoveryFinished(discoveredIPs);
        }
    }

    /** Set On Discovery Finished Listener. */
    public static void setOnNativeDiscoveryFinishedListener(OnDiscoveryFinishedListener listener)
    {
        mListener = listener;
    }

    /** Get instance. */
    public static synchronized NativeController get(long sampleRate, long bufferSize, OnDiscoveryFinishedListener listener)
    {
        // Only the first call uses its arguments; later calls return the existing instance and
        // ignore the sample rate, buffer size and listener they pass.
        if (mInstance == null)
        {
            setOnNativeDiscoveryFinishedListener(listener);
            mInstance = new NativeController(sampleRate, bufferSize);
        }
        return mInstance;
    }

    /**  @param sampleRate
     @param bufferSize */
    protected NativeController(long sampleRate, long bufferSize)
    {
        // Field initializers have already applied the defaults, so these assignments override
        // them.
        this();
        mSampleRate = sampleRate;
        mBufferSize = bufferSize;
    }

    /** Is Native Initialized. */
    public boolean isNativeInitialized()
    {
        return mNativeLibImported;
    }

    /** Start Native Audio. */
    public boolean startNativeAudio()
    {
        boolean res = true;
        try
        {
            nativeInit(mSampleRate, mBufferSize);
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
            res = false;
        }
        // A failed link leaves isNativeInitialized() false even if an earlier start had succeeded.
        mNativeLibImported = res;
        return res;
    }

    /**  @param sampleRate
     @param bufferSize
     @return whether native audio was started */
    public boolean startNativeAudio(long sampleRate, long bufferSize)
    {
        mSampleRate = sampleRate;
        mBufferSize = bufferSize;
        return startNativeAudio();
    }

    /** On Destroy. */
    public void onDestroy()
    {
        try
        {
            nativeDestroy();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
    }

    /** Pause Native Audio. */
    public boolean pauseNativeAudio()
    {
        boolean res = true;
        try
        {
            nativeAudioPause();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
            res = false;
        }
        return res;
    }

    /** Resume Native Audio. */
    public boolean resumeNativeAudio()
    {
        boolean res = true;
        try
        {
            nativeAudioResume();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
            res = false;
        }
        return res;
    }

    /** Get Audio Status. */
    public int getAudioStatus()
    {
        // Stays -1 when the native state cannot be read.
        int status = -1;
        try
        {
            status = nativeGetState();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return status;
    }

    /** Get Connected APB Serial. */
    public String getConnectedApbSerial()
    {
        String result = null;
        try
        {
            result = nativeGetSerialNumber();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return result;
    }

    /** Get Connected APB IP. */
    public String getConnectedApbIp()
    {
        String result = null;
        try
        {
            result = nativeGetHost();
            // Set even when the native call returns null, which then sends later debounced changes
            // down the channel-only path.
            mCurrentHost = result;
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return result;
    }

    /** Has Native Audio. */
    public boolean hasNativeAudio()
    {
        boolean result = false;
        try
        {
            result = nativeHasAudio();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return result;
    }

    /** Set Buffer Size. */
    public NativeController setBufferSize(int size)
    {
        try
        {
            nativeSetBufferSize(size);
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return this;
    }

    /** Get Buffer Size. */
    public int getBufferSize()
    {
        // Returns what nativeBuffered reports, not mBufferSize; the default is used only when the
        // call cannot be linked.
        int size = NATIVE_DEFAULT_BUFFER_SIZE;
        try
        {
            size = nativeBuffered();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return size;
    }

    /** Queue Channel Change. */
    public synchronized void queueChannelChange(String host, long channel)
    {
        // Removing the pending runnable first keeps at most one channel change queued at a time.
        mUiHandler.removeCallbacks(mChannelChanger);
        mCurrentChannel = channel;
        mCurrentHost = host;
        mUiHandler.postDelayed(mChannelChanger, CHANNEL_CHANGE_DEBOUNCE_MS);
    }

    /** Queue Channel Change. */
    public synchronized void queueChannelChange(long channel)
    {
        // Leaves mCurrentHost as it was, so a host stored by an earlier call or by
        // getConnectedApbIp still selects the host-aware path.
        mUiHandler.removeCallbacks(mChannelChanger);
        mCurrentChannel = channel;
        mUiHandler.postDelayed(mChannelChanger, CHANNEL_CHANGE_DEBOUNCE_MS);
    }

    /** Get Audio Mode. */
    public int getAudioMode()
    {
        // Stereo is also the result when the native call cannot be linked.
        int mode = Apb.WAIOMODE_STEREO;
        try
        {
            // Any value from the native call other than mono is reported as stereo.
            mode = (Apb.WAIOMODE_MONO == nativeGetAudioMode()) ?  Apb.WAIOMODE_MONO : Apb.WAIOMODE_STEREO;
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return mode;
    }

    /** Get Discovered APBs. */
    public String getDiscoveredApbs()
    {
        String result = null;
        try
        {
            result = nativeGetDiscoveredApbs();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        // An empty string is reported as null, so callers only have to check for null.
        return (((result == null) || (result.isEmpty())) ? null : result);
    }

    /** Has Discovery Finished. */
    public boolean hasDiscoveryFinished()
    {
        boolean result = false;
        try
        {
            result = nativeIsDiscoveryFinished();
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
        return result;
    }

    /** Set Channel. */
    protected void setChannel(long channel)
    {
        try
        {
            // The channel field is updated only when the native call completed without a link
            // error.
            nativeSetChannel(channel);
            mCurrentChannel = channel;
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
    }

    /** Set Channel. */
    protected void setChannel(String host, int channel)
    {
        try
        {
            // Host and channel fields change only after nativeSetHost returns without a link
            // error.
            nativeSetHost(host, channel);
            mCurrentHost = host;
            mCurrentChannel = channel;
        }
        catch (UnsatisfiedLinkError e)
        {
            LG.Error(TAG, "NATIVECONTROLLER:", e);
        }
    }
}
