/*
 * Tracks Wi-Fi connectivity and link quality for the app through one lazily created shared
 * instance. Creating it registers a connectivity broadcast receiver, starts a self-rescheduling
 * link check on a handler, and loads the link-speed threshold from stored preferences. The
 * receiver turns each connectivity change into a status event for an optional listener and, after
 * a delay, for the event bus. The link check counts slow samples in static state, posts one
 * bad-speed event, then one good-speed event on recovery. onDestroy stops the check, drops the
 * Wi-Fi lock and unregisters the receiver.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.fendador.afaudiolib.bll.app.ApplicationBase;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.event.EventBus;
import com.fendador.afaudiolib.bll.event.WifiSpeedEvent;
import com.fendador.afaudiolib.bll.event.WifiStatusEvent;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.PREFS;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WifiController extends ControllerBase
{
	public static final String TAG = "WifiController";

	//*******************************************************************************************
	// Fields
	//*******************************************************************************************
	private static WifiController mInstance = null;
	protected Context mContext = null;
	protected boolean mWiFiConnected = false;
	protected boolean mWiFiLockGranted = false;
	protected WifiManager.WifiLock mWifiLock = null;
	protected ConnectivityManager mConnMgr = null;
	protected WifiManager mWifiMgr = null;

	/**
	 * Together these flags make the bad and good speed events alternate: a good event is posted
	 * only after a bad one, and each fires at most once until the other occurs or
	 * setWifiSpeedThreshold clears both.
	 */
	protected static volatile boolean mBadWifiEventTriggered;
	protected static volatile boolean mGoodWifiEventTriggered;
	protected static AtomicInteger mWifiSpeedThresholdMbps = new AtomicInteger(WifiController.DEFAULT_MIN_WIFI_SPEED_THRESHOLD);
	/**
	 * Net count of slow samples, floored at zero; reaching MAX_BAD_SIGNAL_COUNT sets
	 * mBadWifiCondition.
	 */
	protected static AtomicInteger mBadWifiSpeedCounter = new AtomicInteger(0);
	protected static AtomicBoolean mBadWifiCondition = new AtomicBoolean(false);
	protected OnWifiStatusChangeListener mWifiStatusChangedListener;
	protected Handler mMessageHandler = null;
	/**
	 * Both handlers are created with the instance, so they run on the looper of the thread that
	 * first calls get(); that thread needs a looper or construction fails.
	 */
	protected Handler mDefaultHandler = new Handler();
	protected Handler mUIHandler = new Handler();
	
	public static final int MSG_WIFI_SIGNAL = 100;

	public static final String WIFI_KEY_SIGNAL_LEVEL = "wifiSignalLevel";
	public static final String WIFI_KEY_LINK_SPEED = "wifiLinkSpeed";
	public static final int DEFAULT_MIN_WIFI_SPEED_THRESHOLD = 15; //Mbps
	public static final int MAX_RSSI = 0;  // dbm
	public static final int MIN_RSSI = -100; // dbm
	public static final int MAX_BAD_SIGNAL_COUNT = 4;


	//*******************************************************************************************
	// Constructor / Lifecycle Members
	//*******************************************************************************************

	private WifiController()
	{
		mContext = ApplicationBase.getAppContext();

		if( mContext == null ) {
			throw( new IllegalStateException("WifiController needs a valid context."));
		}

		registerAsWifiReciever();

		// Starts polling at once; each run reschedules itself, so only onDestroy stops it.
		mDefaultHandler.post(mWifiLinkCheck);

		try {
			// The preference is stored as a string; if it does not parse, the field keeps its
			// initial default of 15.
			mWifiSpeedThresholdMbps.set( Integer.parseInt(
					PREFS.getString(WIFI_KEY_LINK_SPEED, String.valueOf(DEFAULT_MIN_WIFI_SPEED_THRESHOLD)))
			);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public static synchronized WifiController get()
	{
		if( mInstance == null ) {
			mInstance = new WifiController();
		}

		return( mInstance );
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void improveWifi() {
		WifiManager wm = getWifiManager();
		if( wm != null ) {
			try {
				// Any lock from an earlier call is released before a new one is created, so only
				// the newest lock is tracked and held.
				releaseWifiLock();
				mWiFiLockGranted = false;
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
				mWifiLock.acquire();
				// Reflects whether acquire actually took hold; after an exception below it stays
				// false because it was cleared first.
				mWiFiLockGranted = mWifiLock.isHeld();
			}
			catch( SecurityException e ) {
				mWifiLock = null;
				e.printStackTrace();
			}
			catch( Exception e ) {
				mWifiLock = null;
				e.printStackTrace();
			}
		}
	}

	//*******************************************************************************************
	// Methods
	//*******************************************************************************************

	protected void registerAsWifiReciever()
	{
		if(  mContext != null )
		{
			IntentFilter networkStateFilter = new IntentFilter();
			networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mWifiReceiver, networkStateFilter);
		}
	}

	protected void unregisterWifiReciever()
	{
		if( mContext != null )
		{
			try
			{
				mContext.unregisterReceiver(mWifiReceiver);
			} catch( IllegalArgumentException e ) {
				LG.Error(TAG, "FAILED TO UNREGISTER: ", e);
			} catch( Exception e ) {
				LG.Error(TAG, "FAILED TO UNREGISTER: ", e);
			}
		}
	}

	public void onDestroy()
	{
		mDefaultHandler.removeCallbacks(mWifiLinkCheck);
		releaseWifiLock();
		unregisterWifiReciever();
	}

	public WifiController setStatusChangedListener( OnWifiStatusChangeListener listener ) {
		mWifiStatusChangedListener = listener;
		return this;
	}

	public boolean hasWifiLock() {
		return( mWiFiLockGranted );
	}

	public void releaseWifiLock() {
		// Only a lock this class saw as held is released, so calling this twice or before
		// obtainWifiLock does nothing.
		if( mWifiLock != null && mWiFiLockGranted ) {
			mWifiLock.release();
			mWiFiLockGranted = false;
		}
	}

	public void obtainWifiLock() {
		// Below API 12 no lock is taken and hasWifiLock is left unchanged.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
			improveWifi();
		} else {
			mWifiLock = null;
		}
	}

	public WifiManager getWifiManager() {
		if( mWifiMgr == null && mContext != null ) {
			mWifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		}
		return mWifiMgr;
	}

	public ConnectivityManager getConnectivityManager() {
		if( mConnMgr == null && mContext != null ) {
			mConnMgr = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );
		}
		return mConnMgr;
	}

	public boolean isWifiConnected()
	{
		try {
			if( mConnMgr == null ) {
				getConnectivityManager();
			}

			if( mConnMgr != null ) {
				NetworkInfo nwi = mConnMgr.getActiveNetworkInfo();

				// True only for an active network that is connected and of Wi-Fi type; a
				// mobile-data connection gives false.
				mWiFiConnected = (	nwi != null &&
						nwi.isConnected() &&
						nwi.getType() == ConnectivityManager.TYPE_WIFI );
			}
		} catch( Exception e ) {
			// On any exception the previous cached result is returned rather than false.
			Log.e( TAG, "Failed to get connectivity manager", e );
		}

		return mWiFiConnected;
	}

	public int getWifiLinkSpeed() {
		// Stays -1 when no manager or connection info is available; the link check then counts it
		// as a slow sample, since it is below any positive threshold.
		int linkSpeed = -1;
		WifiManager wm = getWifiManager();

		if( wm != null ) {
			WifiInfo wi = wm.getConnectionInfo();
			if( wi != null ) {
				linkSpeed = wi.getLinkSpeed();
			}
		}
		return linkSpeed;
	}

	public int getWifiRssi() {
		// Falls back to MIN_RSSI when Wi-Fi is off or no connection info is available.
		int signal = MIN_RSSI;
		WifiManager wm = getWifiManager();

		if( wm != null ) {
			if( wm.isWifiEnabled() ) {
				WifiInfo wi = wm.getConnectionInfo();
				if( wi != null ) {
					signal = wi.getRssi();
				}
			}
		}

		return( signal );
	}

	public int getSignalLevel() {
		getWifiManager();
		// With 100 levels calculateSignalLevel yields 0..99; bumping each non-zero level maps
		// 1..99 to 2..100, so 100 is reachable, 0 stays 0 and 1 never occurs.
		int level = WifiManager.calculateSignalLevel(getWifiRssi(), 100);
		if( level > 0 ) {
			level++;
		}
		return( level );
	}

	//TODO:  Enhance this with signal level too
	// Examine link speed, signal strength, and ping-time instead.
	public boolean isAcceptableWifiSpeed(int linkSpeed, int signalLevel) {
		// Only linkSpeed decides: with the default threshold, 15 Mbps passes and 14 fails,
		// whatever signalLevel is.
		return( linkSpeed >= getWifiSpeedThreshold() );
	}

	public static boolean isConnectedViaWifi() {
		return( WifiController.get().isWifiConnected() );
	}

	public static void setWifiSpeedThreshold( int mbps, int defaultValue ) {
		// Zero or negative input falls back to defaultValue, e.g. (0, 15) sets 15.
		if( mbps <= 0 ) {
			mbps = defaultValue;
		}

		mWifiSpeedThresholdMbps.set( mbps );
		// Clears the counter and both event flags so the link check judges the new threshold from
		// a clean start, with no pending good event.
		mBadWifiCondition.set( false );
		mBadWifiSpeedCounter.set( 0 );
		mGoodWifiEventTriggered = false;
		mBadWifiEventTriggered = false;

		if( !AudioController.get().isAudioPlaying() ) {
			AudioController.get().restartAudio();
		}
	}

	public static int getWifiSpeedThreshold() {
		return( mWifiSpeedThresholdMbps.get() );
	}

	public static int getWifiSignalLevelThreshhold( int thresholdDefault ) {
		// 50 is returned only when the stored string fails to parse; a missing value yields
		// thresholdDefault.
		int value = 50;
		try {
			value = Integer.parseInt(
					PREFS.getString(WIFI_KEY_SIGNAL_LEVEL, String.valueOf( thresholdDefault ) )
			);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return( value );
	}

	public static void setWifiSignalLevelThreshold( int thresholdLevel ) {
		PREFS.putString(WIFI_KEY_SIGNAL_LEVEL, String.valueOf( thresholdLevel ));
	}

	//*******************************************************************************************
	// Events
	//*******************************************************************************************

	// WiFi / System Settings Change Events
	interface OnWifiStatusChangeListener {
		void onWifiStatusChange(WifiStatusEvent statusEvent);
	}

	protected final Runnable mWifiLinkCheck = new Runnable(){
		@Override
		public void run()
		{
			// Held final so the posted events carry the values sampled on this run.
			final int linkSpeed = getWifiLinkSpeed();
			final int signalLevel = getSignalLevel();
			int delay;

			// Example with threshold 15 and 10 Mbps each second: the counter goes 1, 2, 3, 4; at 4
			// the condition is set, this run still waits 1 s, and the next run takes the else
			// branch below.
			if( !mBadWifiCondition.get() ) {
				int badCount;
				if( !isAcceptableWifiSpeed(linkSpeed, signalLevel) ) {
					badCount = mBadWifiSpeedCounter.incrementAndGet();
				} else {
					badCount = mBadWifiSpeedCounter.decrementAndGet();
					if( badCount < 0 ) {
						mBadWifiSpeedCounter.set( 0 );
						badCount = 0;
					}
				}
				mBadWifiCondition.set( badCount >= MAX_BAD_SIGNAL_COUNT );

				// After the bad event the counter sits at 4, so one good sample drops it to 3,
				// clears the condition and posts recovery here.
				if( !mBadWifiCondition.get() && mBadWifiEventTriggered && !mGoodWifiEventTriggered ) {
					mBadWifiEventTriggered = false;
					mGoodWifiEventTriggered = true;
					mUIHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								EventBus.get().post(new WifiSpeedEvent(linkSpeed, signalLevel, true));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// After recovery the check waits 10 s and counts from zero again.
					delay = 10000;
					mBadWifiSpeedCounter.set( 0 );
				} else {
					delay = 1000;
				}
			} else {
				// First run after the trip posts the bad event once, then clears the condition so
				// the run 15 s later samples the link again with the counter still at 4.
				if( !mBadWifiEventTriggered ) {
					mBadWifiEventTriggered = true;
					mGoodWifiEventTriggered = false;
					mUIHandler.post( new Runnable() {
						@Override
						public void run() {
							try {
								EventBus.get().post(new WifiSpeedEvent(linkSpeed, signalLevel, false));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					mBadWifiCondition.set( false );
					delay = 15000;
				} else {
					// Still bad after the bad event: back to the trip count, so the next run samples
					// the link again and one good sample reports the recovery.
					mBadWifiSpeedCounter.set( MAX_BAD_SIGNAL_COUNT );
					mBadWifiCondition.set( false );
					delay = 3000;
				}
			}

			// Every path reschedules, so the check keeps running until onDestroy removes it.
			mDefaultHandler.postDelayed(this, delay);
		}
	};

	protected final BroadcastReceiver mWifiReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean connected = false;
			boolean wifiEnabled = true;
			final WifiManager wm = getWifiManager();

			// A disabled radio reports not connected and skips the connectivity query; a null
			// manager is treated as enabled.
			if( wm != null && !wm.isWifiEnabled() ) {
				wifiEnabled = false;
			}
			else if( getConnectivityManager() != null ) {
				// mConnMgr is set here because getConnectivityManager just returned non-null.
				NetworkInfo nwi = mConnMgr.getActiveNetworkInfo();
				if( nwi != null && nwi.isConnected() && nwi.getType() == ConnectivityManager.TYPE_WIFI ) {
					connected = true;
				}
			}

			final WifiStatusEvent wifiEvent = new WifiStatusEvent( connected, wifiEnabled );

			// The listener is called synchronously inside onReceive, while the bus post follows
			// 2.5 s later on mUIHandler.
			if( mWifiStatusChangedListener != null ) {
				mWifiStatusChangedListener.onWifiStatusChange( wifiEvent );
			}

			mUIHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.get().post(wifiEvent);
				}
			}, 2500);
		}

	};

}
