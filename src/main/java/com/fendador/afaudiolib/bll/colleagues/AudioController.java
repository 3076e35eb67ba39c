package com.fendador.afaudiolib.bll.colleagues;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.fendador.afaudiolib.bll.app.ApplicationBase;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.event.AudioFocusEvent;
import com.fendador.afaudiolib.bll.event.AudioPreferenceChangeEvent;
import com.fendador.afaudiolib.bll.event.AudioStateEvent;
import com.fendador.afaudiolib.bll.event.AudioTypeEvent;
import com.fendador.afaudiolib.bll.event.ChannelSelectedEvent;
import com.fendador.afaudiolib.bll.event.EventBus;
import com.fendador.afaudiolib.bll.event.VolumeChangeEvent;
import com.fendador.afaudiolib.bll.event.WifiStatusEvent;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.PREFS;
import com.fendador.afaudiolib.dal.Apb;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides native audio stream control capabilities.
 */
public class AudioController extends ControllerBase implements AudioManager.OnAudioFocusChangeListener, WifiController.OnWifiStatusChangeListener, NativeController.OnDiscoveryFinishedListener {
    public static final String TAG = "AudioController";

    private static final String PREF_BATTERY_PERMISSION_REQUESTED = "prefIgnoreBatteryOptimizeRequested";

    private static Bus mEventBus;

    private AudioManager mAudioManager;                 // Android audio manager instance
    private AudioFocusRequest mFocusRequest;
    private SeekBar mVolumeSlider;                      // slider to be manipulated
    private static Context mMainActivity;               // main context for other components
    private Context mContext;

    private static AtomicInteger mAudioStartCount = new AtomicInteger(0);
    private static AtomicInteger mAudioPauseCount = new AtomicInteger(0);
    private static AtomicInteger mAudioResumeCount = new AtomicInteger(0);
    private static AtomicInteger mDiscoveredApbCount = new AtomicInteger(0);  // To detect apb changes

    private volatile boolean mIsAudioRunning;    // Audio running means the transport is started and not paused
    private volatile boolean mIsConnectedToApb;
    private volatile boolean mIsDiscovering;
    private volatile boolean mDiscoEventTriggered;
    private volatile boolean mApbsProcessed;
    private volatile boolean mChannelReceivedEventTriggered;

    private Handler mUiHandler;
    private NativeController mNativeController;

    private static int mLastVolume;
    private int mCurrentChannel = 0;                    // Tuned channel
    private int mMaxVolume;

    private static AudioController mInstance;           // Singleton instance of audio control interface
    private boolean mIsExpressDevice;                   // Legacy Express device detection
    private boolean mWiFiConnected;                     // Boolean to track Wifi availability

    private int mSerialRetries = DISCOVERY_SERIAL_RETRIES;
    private WifiController mWifiController;             // Related sub controller
    private ChannelController mChannelController;       // Channel processing / serialization

    // Check the current "connected" state and trigger events accordingly
    private Runnable mWaioStateCheck = new Runnable() {
        public void run() {
            updateConnectedState();
            mUiHandler.postDelayed(this, 50);
        }
    };

    /**
     * Constructor/private as this is a singleton class
     */
    private AudioController(Context activity) {
        mMainActivity = activity;
        mEventBus = EventBus.get();

        initAudioSubsystem();
    }

    /**
     * Creates this singleton class with the specified activity context.
     *
     * @param activity
     */
    public synchronized static void init(Context activity) {
        mMainActivity = activity;
    }

    /**
     * Provides global access to this singleton instance.
     *
     * @return global AudioControl singleton reference for this application.
     * @throws IllegalStateException if init() was not called first.
     */
    public synchronized static AudioController get() throws IllegalStateException {
        // init() must run first. If init() is called after the instance exists, only the static
        // context changes; the instance keeps the context it was built with.
        if (mMainActivity == null) {
            throw new IllegalStateException("Must call AudioController.init() before calling get().");
        }

        if (mInstance == null) {
            mInstance = new AudioController(mMainActivity);
        }

        return mInstance;
    }

    // Wifi events from the wif controller
    public void onWifiStatusChange(WifiStatusEvent wse) {
        if (wse.enabled) {
            if (wse.connected) {
                if (!mWiFiConnected) {
                    // Wifi has just become connected, resume the audio
                    restartAudio();
                }

                mWiFiConnected = true;
            } else {
                mWiFiConnected = false;
            }
        } else {
            // If we are disabled, we are disconnected
            mWiFiConnected = false;

            // If we were running, we are not currently anymore
            pauseAudio();
        }
    }

    // Forward audio focus changes to the event bus
    @Override
    public void onAudioFocusChange(int focusChange) {
        mEventBus.post(new AudioFocusEvent(focusChange));
    }

    /**
     * Provides an inspectable view of this control
     *
     * @return String the inspectable view
     */
    @Override
    public String toString() {
        if (mChannelController != null && mChannelController.hasChannels()) {
            return Arrays.toString(mChannelController.getApbs());
        }

        return super.toString();
    }

    //////////////////// NativeController.OnDiscoveryFinishedListener Handler ////////////////
    @Override
    public void onDiscoveryFinished(final String json) {

        // Only payloads that contain "UTC" are treated as discovery results; anything else skips
        // straight to the state-1000 report below.
        if (null != json && !json.isEmpty() && json.contains("UTC")) {
            // The result counts as processed only if the JSON parsed into at least one Apb and the
            // new ChannelController reports channels.
            mApbsProcessed = processApbJson(json) && (null != mChannelController && mChannelController.hasChannels());

            if (mApbsProcessed) {

                int lastCount = mDiscoveredApbCount.get();
                int apbCount = mChannelController.getApbCount();

                // The channel event is posted only when more APBs are seen than ever before. The
                // stored count is never lowered, so a shrinking list, or one that later returns to
                // the same size, posts nothing.
                if (lastCount < apbCount) {

                    mDiscoveredApbCount.set(apbCount);

                    // This is a known spot to set this state
                    setIsAudioPlaying(true);

                    // Posted through the UI handler so bus subscribers receive the channel event
                    // on the handler's thread rather than the discovery callback's thread.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEventBus.post(mChannelController.getChannelReceivedEvent(getApbAudioMode()));
                        }
                    });

                    // Once set, this flag is never cleared in this class, so the state-1000 report
                    // below stops for the rest of the instance's life.
                    mChannelReceivedEventTriggered = true;
                }
            }
        }

        // Until a channel event has ever been posted, every discovery callback, including ones
        // with empty or unparsable JSON, posts state 1000.
        if (!mChannelReceivedEventTriggered) {
            // No channels have been received yet, report state 1000
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventBus.post(new AudioStateEvent(STATE_TIMEOUT));
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void checkBatteryPermissions(final Context context) {
        // The flag is written in the finally block, so the prompt is offered at most once per
        // install, even if starting the settings activity threw.
        if (!PREFS.getBoolean(PREF_BATTERY_PERMISSION_REQUESTED, false)) {
            // Ask only once to whitelist the app from battery optimizations
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    String packageName = context.getPackageName();

                    try {
                        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));

                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        LG.Error(TAG, "FAILED TO GET IGNORE BATTERY OPTIMIZATION PERMISSION", e);
                    } finally {
                        final boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
                        LG.Info(TAG, "PERMISSION TO IGNORE BATTERY OPTIMIZATIONS GRANTED: %s",
                                isIgnoring);

                        PREFS.putBoolean(PREF_BATTERY_PERMISSION_REQUESTED, true);
                        // For example, 5000 ms when already exempt and 10000 ms when not; the
                        // delayed runnable only logs.
                        int delay = (isIgnoring ? 5 : 10) * 1000;

                        mUiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isIgnoring) {
                                    LG.Error(TAG, "APP WILL PERFORM POORLY IN BG");
                                }
                            }
                        }, delay);
                    }
                }
            });
        }
    }

    /*
     * Uses the main context, falling back to the application context.
     */
    protected void initAudioSubsystem() {
        // Falls back to the application context when no activity context was given, so
        // setVolumeControlStream is then skipped.
        Context context = mMainActivity;

        if (null == context) {
            context = ApplicationBase.getAppContext();
        }

        initAudioSubsystem(context);
    }

    /*
     * Sets up wifi monitoring, volume levels, the native controller and preference monitoring
     * for the given context.
     */
    protected void initAudioSubsystem(Context context) {
        mContext = context;

        mUiHandler = new Handler();

        // Check for WIFI Connectivity
        mWifiController = WifiController.get().setStatusChangedListener(this);
        mWiFiConnected = mWifiController.isWifiConnected();

        // The Wi-Fi lock is taken at construction, before any audio starts.
        mWifiController.obtainWifiLock();

        // mMaxVolume stays 0 if the manager is missing, which makes setVolume reject every value
        // above 0.
        if (getAudioManager() != null) {
            // audio control needs to have an initialization of the AudioManager object!
            setVolumeLevels();
        } else {
            LG.Error(TAG, "FAILURE TO GET AUDIO MANAGER!");
        }

        // Create the native controller for WAIO streaming
        mNativeController = NativeController.get(getSampleRate(), getBufferSize(), this);

        if (null != mMainActivity) {
            setVolumeControlStream(mMainActivity);
        }

        if (null != mContext) {
            // Monitor sharedPrefs for buffer latency adjustments
            PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(mSharedPrefChangedListener);
        }
    }

    // setup the instance's volume control
    protected void setVolumeLevels() {
        if (getAudioManager() != null) {
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mLastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    // Returns the system default sample rate for this device.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected int getDefaultSampleRate() {
        // The 44100 default is kept when the property is missing or unparsable, since parsing null
        // throws and is caught.
        String sampleRateStr = String.valueOf(NATIVE_DEFAULT_SAMPLE_RATE);
        int rc = NATIVE_DEFAULT_SAMPLE_RATE;

        if (null != getAudioManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sampleRateStr = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        }

        try {
            rc = Integer.parseInt(sampleRateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    // Returns the system default buffer size for this device.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected int getDefaultBufferSize() {
        // The 512-frame default is kept when the property is missing or unparsable.
        String bufferSizeStr = String.valueOf(NATIVE_DEFAULT_BUFFER_SIZE);
        int rc = NATIVE_DEFAULT_BUFFER_SIZE;

        if (null != getAudioManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bufferSizeStr = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }

        try {
            rc = Integer.parseInt(bufferSizeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    // --------- LifeCycle Control Methods---------------------------------

    /**
     * This method must be called from the host activity or fragment's onDestroy() method.
     */
    public void onDestroy() {
        // release internal resources
        abandonAudioFocus();

        mUiHandler.removeCallbacks(mWaioStateCheck);

        if (mIsAudioRunning) {
            pauseAudio();
        }

        if (null != mWifiController) mWifiController.onDestroy();
        mNativeController.onDestroy();
    }

    /**
     * Handling key volume up/down on the activity
     *
     * @param keyCode The key code
     * @param event   The KeyEvent we got from the host fragment
     * @param vol     int reference will return the new volume if any is made
     * @return true if the event was consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event, AtomicInteger vol) {
        boolean wasConsumed = false;

        // max out at max volume
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Clamped to the top of the range. For example, with a maximum of 15, a volume of 15
            // stays at 15 and 14 becomes 15.
            mLastVolume = (mLastVolume + 1 <= mMaxVolume) ? mLastVolume + 1 : mMaxVolume;

            setVolume(mLastVolume);

            wasConsumed = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // prevent negative volume
            mLastVolume = (mLastVolume - 1 > 0) ? mLastVolume - 1 : 0;

            setVolume(mLastVolume);

            wasConsumed = true;
        }

        // vol receives the current level even when the key was not a volume key.
        if (null != vol) vol.set(mLastVolume);

        return wasConsumed;
    }

    public synchronized void startNativeAudioSession() {

        try {
            long sampleRate = getSampleRate();
            long bufferSize = getBufferSize();

            mNativeController.startNativeAudio(sampleRate, bufferSize);

            mEventBus.post(new AudioTypeEvent("native"));

        } catch (Exception e) {
            e.printStackTrace();
            LG.Error(TAG, "FAILED TO START NATIVE AUDIO!!!!", e);
        }
    }

    // --------- Public Control Methods -----------------------
    public boolean isExpressDevice() {
        return mIsExpressDevice;
    }

    public void setIsExpressDevice(boolean val) {
        mIsExpressDevice = val;
    }

    // Raw discovery data
    public String getDiscoveredApbs() {
        return mNativeController.getDiscoveredApbs();
    }

    public int getAudioMode() {
        return mNativeController.getAudioMode();
    }

    public String getSerialNumber() {
        return mNativeController.getConnectedApbSerial();
    }

    public String getDeviceIp() {
        return mNativeController.getConnectedApbIp();
    }

    // WAIO State
    private int getWAIOState() {
        int waioState = mNativeController.getAudioStatus();

        // Negative native statuses are clamped to 0, so errors are reported as "not connected".
        return waioState < 0 ? 0 : waioState;
    }

    // Indicate running state if we have a stream
    private int updateConnectedState() {
        int state = -1;

        try {

            state = getWAIOState();

            // State 0 keeps the discovering flag raised on every poll.
            if (state == STATE_DISCOVERING) {
                // Indicate that we are not connected
                mIsDiscovering = true;

                // The "not connected" event is posted at most once per instance, because
                // mDiscoEventTriggered is never reset in this class.
                if (!mIsConnectedToApb && !mDiscoEventTriggered) {
                    mDiscoEventTriggered = true;
                    mEventBus.post(new AudioStateEvent(STATE_DISCOVERING));
                }
            } else {
                // Active (1) means we're connected to an APB while wifi is up
                if (mWiFiConnected && STATE_PLAYING == state) {

                    mIsConnectedToApb = true;
                    mIsDiscovering = false;
                }

                mEventBus.post(new AudioStateEvent(state));
            }

        } catch (AndroidRuntimeException are) {
            LG.Error(TAG, "ARE exception: ", are);
        }

        return state;
    }

    public AudioManager getAudioManager() {
        if (null == mAudioManager && null != mContext) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        return mAudioManager;
    }

    /**
     * Starts the native audio session and the state polling.
     */
    public synchronized AudioController startAudio() {
        // The start, pause and resume counters are static and only ever incremented; they are
        // diagnostic totals across all instances.
        int startCount = mAudioStartCount.incrementAndGet();

        LG.Verbose(TAG, "START COUNT: %d", startCount);

        // Nothing happens without audio focus. A refused or delayed grant leaves the stream
        // stopped and polling unscheduled.
        if (!mIsAudioRunning) {
            // Take the audio focus
            if (requestAudioFocus()) {
                mSerialRetries = DISCOVERY_SERIAL_RETRIES;

                if (!mIsAudioRunning) {
                    startNativeAudioSession();
                } // Else we're already running the stream!

                // A poll chain still running from an earlier start is replaced, not doubled
                mUiHandler.removeCallbacks(mWaioStateCheck);
                mUiHandler.postDelayed(mWaioStateCheck, 50);
            }
        }

        // Volume is restored only when the running flag is already true, for example after
        // discovery or a restart set it.
        if (mIsAudioRunning) {
            // restore volume
            setVolume(mLastVolume);
        }

        return this;
    }

    // Resume the native audio and re-announce the current channel
    public synchronized AudioController restartAudio() {

        // Resuming needs focus as well; without it the call returns silently and the running flag
        // is unchanged.
        if (requestAudioFocus()) {
            try {
                mNativeController.resumeNativeAudio();

                // Increment count
                mAudioResumeCount.incrementAndGet();

                setIsAudioPlaying(true);

                // Re-announces the last channel passed to setChannel, or 0 if none was ever set.
                mEventBus.post(new ChannelSelectedEvent(mCurrentChannel));

            } catch (Exception e) {
                e.printStackTrace();
                // A failed resume leaves the flag false so isAudioPlaying reflects the failure.
                setIsAudioPlaying(false);
                LG.Error(TAG, "FAILED TO RESTART NATIVE AUDIO: ", e);
            }
        } // Else we are waiting for focus

        return this;
    }

    /**
     * Pause the native audio and abandon the audio focus
     */
    public synchronized AudioController pauseAudio() {
        if (null != mNativeController) {
            try {
                mNativeController.pauseNativeAudio();
                mAudioPauseCount.incrementAndGet();
                Log.d(TAG, "at nativeAudioPause()");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "at nativeAudioPause failed:\n=====+++++++++++++++++++++", e);
            }
        }

        // The flag is cleared even if the native pause threw.
        setIsAudioPlaying(false);

        // Abandon the focus
        abandonAudioFocus();

        return this;
    }

    /**
     * This call adds a slider to the audio control for volume manipulation
     *
     * @param volumeSlider - the slider to add that will control the audio.
     * @return The instance of this object for call chaining
     */
    public AudioController setVolumeControl(SeekBar volumeSlider) {
        if (null != volumeSlider) {
            mVolumeSlider = volumeSlider;
            mVolumeSlider.setMax(mMaxVolume);

            // restore from user preferences
            mVolumeSlider.setProgress(getLastUserVolume());

            mVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar volumeSlider, int progress, boolean fromUser) {
                    if (fromUser) {
                        setVolume(progress);
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEventBus.post(new VolumeChangeEvent(getSystemVolume()));
                            }
                        });
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        return this;
    }

    public boolean hasAudioStream() {
        return mIsAudioRunning;
    }

    public boolean isMuted() {
        // A missing audio manager gives -1 here, so the stream is then reported as not muted.
        return 0 == getSystemVolume();
    }

    public AudioController muteAudio() {
        // The current system level is saved first so unmuteAudio can restore it.
        mLastVolume = getSystemVolume();
        setVolume(0);

        return this;
    }

    public AudioController unmuteAudio() {
        setVolume(mLastVolume);

        return this;
    }

    public boolean isAudioSourceConnected() {
        return mIsConnectedToApb;
    }

    // Flag gets set when a session is start, and unset if it is stopped
    public boolean isAudioPlaying() {
        return mIsAudioRunning;
    }

    synchronized protected void setIsAudioPlaying(boolean isRunning) {
        mIsAudioRunning = isRunning;
    }

    /**
     * Requests audio focus for music playback.
     *
     * @return true if the focus was granted.
     */
    public boolean requestAudioFocus() {
        int result = -1;

        if (getAudioManager() != null) {
            // request the focus token
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                // Delayed focus gain is accepted by the system, but requestAudioFocus reports
                // success only for an immediate grant.
                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(this).build();
                result = mAudioManager.requestAudioFocus(mFocusRequest);
            }
        }

        // A delayed grant or no manager (-1) returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * Abandons the audio focus and releases the audio manager reference.
     *
     * @return true if the focus was abandoned.
     */
    public boolean abandonAudioFocus() {
        int result = -1;

        if (getAudioManager() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                result = mAudioManager.abandonAudioFocus(this);
            } else if (mFocusRequest != null) {
                result = mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            }

            // The manager reference is dropped, and the next getAudioManager call fetches it again
            // from mContext.
            mAudioManager = null;
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * Sets the volume level from 0 to maximum available.
     *
     * @param value - desired level
     * @return true if the setting the value succeeded.
     */
    public boolean setVolume(int value) {
        boolean rc = true;

        // The accepted range is 0 to mMaxVolume inclusive. Out-of-range values change nothing and
        // are not persisted.
        if (  null == getAudioManager() ||
                value > mMaxVolume || value < 0 ) {
            LG.Warn(TAG, "FAILED TO SET VOLUME: %d", value);
            rc = false;
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);

            // The value persisted here is what getLastUserVolume reads back.
            PREFS.putInt(PREF_LAST_VOLUME, value);

            if (null != mVolumeSlider) mVolumeSlider.setProgress(value);
        }

        return rc;
    }

    public int getLastUserVolume() {

        // This also overwrites mLastVolume. If the default of 50 is above the stream maximum,
        // setVolume would reject it; SeekBar itself clamps progress to its max.
        mLastVolume = PREFS.getInt(PREF_LAST_VOLUME, 50);
        return mLastVolume;
    }

    public boolean setVolume(float value) {
        return setVolume((int) value);
    }

    public int getSystemVolume() {
        return getAudioManager() != null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
    }

    // Select the channel for streaming
    public AudioController setChannel(int channel) {

        // Negative channels are ignored entirely, and mCurrentChannel keeps its old value.
        if (channel >= 0) {

            //TODO ALL the discovered APBs must be tested for this channel...
            mCurrentChannel = channel;

            // Only channels known to the channel controller get tuned
            if (null != mChannelController && mChannelController.hasChannel(channel)) {

                boolean hasChannel = false;
                boolean changedApb = false;
                int targetChannel = channel;

                Apb targetApb = mChannelController.getActiveApb();

                if (null != targetApb && targetApb.containsChannel(mCurrentChannel)) {
                    // The offset is relative to the APB's base channel. For example, channel 5 on
                    // an APB with base 3 uses waioChannels[2].
                    int baseOffset = channel - targetApb.waioBaseChannel;

                    if (null != targetApb.waioChannels && baseOffset < targetApb.waioChannels.length) {

                        // map the channel relative to the apb's base channel
                        targetChannel = targetApb.waioChannels[baseOffset].apbChannel;

                        hasChannel = true;
                    }
                }

                // Look for an available APB if necessary
                if (!hasChannel) {

                    AtomicInteger targetApbIndex = new AtomicInteger(-1);

                    // Must give the channel back to find the apb
                    targetApb = mChannelController.apbForChannel(mCurrentChannel, targetApbIndex);

                    // A target index of -1 means no APB owns the channel; tuning then falls
                    // through to the active APB with the unmapped channel.
                    if (null != targetApb && targetApbIndex.intValue() >= 0) {
                        int activeIndex = mChannelController.getActiveApbIndex();
                        int targetIndex = targetApbIndex.intValue();

                        int baseOffset = channel - targetApb.waioBaseChannel;

                        if (null != targetApb.waioChannels && baseOffset < targetApb.waioChannels.length) {

                            // map the channel relative to the apb's base channel
                            targetChannel = targetApb.waioChannels[baseOffset].apbChannel;

                            // hasChannel is set only when switching APBs. Tuning the same APB goes
                            // through the plain queue call below.
                            changedApb = targetIndex != activeIndex;

                            if (changedApb) {
                                mChannelController.setActiveApbIndex(targetIndex);
                                hasChannel = true;
                            }
                        }

                    } else {
                        LG.Error(TAG, "Failed to find an apb to handle channel: %d", channel);
                    }
                }

                // Without an APB switch, the mapped or raw channel is queued on the currently
                // active APB; with a switch, the target APB's address is given.
                if (!changedApb) {
                    // By tuning the current active apb
                    mNativeController.queueChannelChange(targetChannel);

                } else {
                    // By tuning the specified apb
                    mNativeController.queueChannelChange(targetApb.ipaddress, targetChannel);
                }
            }
        }

        return this;
    }

    public int getSampleRate() {
        // On API levels below 17 the fixed 44100 is used without querying the device.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getDefaultSampleRate() : NATIVE_DEFAULT_SAMPLE_RATE;
    }

    public int getBufferSize() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getDefaultBufferSize() : NATIVE_DEFAULT_BUFFER_SIZE;
    }

    // Get native buffer delay in milliseconds
    public int getBufferedMs() {
        int bufferDelay = 0;

        try {
            bufferDelay = mNativeController.getBufferSize();
        } catch (AndroidRuntimeException are) {
            are.printStackTrace();
        }

        return bufferDelay;
    }

    public AudioController setBufferedMs(int millis) {
        try {
            mNativeController.setBufferSize(millis);
        } catch (AndroidRuntimeException are) {
            are.printStackTrace();
        }

        return this;
    }

    public AudioController setVolumeControlStream(Context context) {
        if (null != context && context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        return this;
    }

    public float getMaxVolume() {
        return mMaxVolume;
    }

    public float getStreamVolume() {
        return mLastVolume;
    }

    public void whitelistAppForBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkBatteryPermissions(context);
        }
    }

    ///////////////////// GETTER ///////////////////////
    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    protected boolean processApbJson(String json) {
        boolean rc = true;

        if (null != json) {

            Apb[] apbs = Apb.getApbsFromJson(json);

            if (null != apbs && apbs.length > 0) {
                // Each successful parse replaces the controller and its active APB selection.
                mChannelController = new ChannelController(apbs);

                setIsExpressDevice(mChannelController.isExpressDevice());

                // Update the connect time
                setLastConnectTime();
                // The raw JSON is stored so it can be read back later through getLastGoodApbList.
                setLastGoodApbList(json);

                LG.Verbose(TAG, "CHANNEL MANAGER IS: %s", mChannelController);
            } else {
                rc = false;
            }
        } else {
            rc = false;
        }

        return rc;
    }

    // Get the mode of the APB
    public int getApbAudioMode() {

        // Mode 2 is reported until a controller exists.
        int audioMode = Apb.WAIOMODE_STEREO;

        if (null != mChannelController) {
            audioMode = mChannelController.getAudioMode();
        }

        return audioMode;
    }

    public HashMap<String, List<Integer>> getChannelListMap() {

        return (null != mChannelController && null != mChannelController.mHostChannelMap) ? mChannelController.mHostChannelMap : null;
    }

    public List<Integer> getChannelList() {
        List<Integer> channelList = null;

        if (null != mChannelController) {
            channelList = mChannelController.getChannelList();
        }

        if (null == channelList || channelList.isEmpty()) {
            LG.Error(TAG, "CHANNEL MANAGER IS NOT INITIALIZED!");
        }

        return channelList;
    }

    public static String getLastGoodApbList() {
        return PREFS.getString(PREF_LAST_GOOD_APBS, null);
    }

    public static void setLastGoodApbList(String apblist) {
        PREFS.putString(PREF_LAST_GOOD_APBS, apblist);
    }

    public static long getLastConnectTime() {
        return PREFS.getLong(PREF_LAST_CONNECT_TIME, 0);
    }

    public static void setLastConnectTime(long timestamp) {
        PREFS.putLong(PREF_LAST_CONNECT_TIME, timestamp);
    }

    public static void setLastConnectTime() {
        setLastConnectTime(System.currentTimeMillis());
    }

    // --------- Listener for preference changes that are of interest ---------------------
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, final String key) {
            // Update the preference dependencies that might need updating
            if (PREF_BUFFER_SIZE_MS.equals(key)) {
                int prevDelay = getBufferedMs();
                // Falls back to "75" when the key was removed. Values that are not positive are
                // logged but never applied.
                String val = preferences.getString(key, String.valueOf(PREF_BUFFER_SIZE_MS_DEFAULT));

                try {
                    int bufferDelay = Integer.valueOf(val);

                    LG.Info(TAG, "Setting buffer to: %d, previous: %d", bufferDelay, prevDelay);

                    if (bufferDelay > 0) {
                        setBufferedMs(bufferDelay);

                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEventBus.post(new AudioPreferenceChangeEvent(key));
                            }
                        });
                    }
                } catch (NumberFormatException nfe) {
                    // Non-numeric values are ignored, and the previous buffer setting stays.
                    nfe.printStackTrace();
                }
            }
        }
    };
}
