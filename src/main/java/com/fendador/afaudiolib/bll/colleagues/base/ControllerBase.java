/*
 * Holds constants shared by the controllers, among them audio modes, native defaults, state and
 * query codes and preference keys, plus a process-wide flag for whether the internet is down
 * beyond the router.
 */
package com.fendador.afaudiolib.bll.colleagues.base;

public abstract class ControllerBase
{
	public static final String APB_MODE_MONO = "mono";
	public static final String APB_MODE_STEREO = "stereo";
	public static final int MODE_STEREO = 2;

	public static final int NATIVE_DEFAULT_SAMPLE_RATE = 44100;
	public static final int NATIVE_DEFAULT_BUFFER_SIZE = 512;

	public static final int STATE_ERROR = 2000;
	public static final int STATE_TIMEOUT = 1000;
	public static final int STATE_DISCOVERING = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_DROPOUT = 2;

	public static final int DISCOVERY_SERIAL_RETRIES = 5;

	public static final int SAPA_CLIENT_QUERY_STATE = 0;
	public static final int SAPA_CLIENT_QUERY_MODE = 1;
	public static final int SAPA_CLIENT_QUERY_BUFFER = 2;
	public static final int SAPA_CLIENT_QUERY_SERIAL = 3;
	public static final int SAPA_CLIENT_QUERY_IP = 4;
	public static final int SAPA_CLIENT_QUERY_JSON = 5;
	public static final int SAPA_CLIENT_QUERY_IPADDRS = 6;

	public static final String SAPA_MANUF = "samsung";

	/**
	 * volatile lets isInternetDown read without locking and still see the last value written by
	 * setIsInternetDown; the setter's synchronization only orders concurrent writers.
	 */
	protected static volatile boolean mIsInternetDisconnectedOnRouter = false;

	public static synchronized void setIsInternetDown( boolean isInternetDown ) {
		mIsInternetDisconnectedOnRouter = isInternetDown;
	}

	public static boolean isInternetDown() {
		return mIsInternetDisconnectedOnRouter;
	}


	/**
	 * These two keys hold the same strings as WifiController's WIFI_KEY_SIGNAL_LEVEL and
	 * WIFI_KEY_LINK_SPEED, so either constant reads and writes the same stored value.
	 */
	public static final String PREF_WIFI_LEVEL = "wifiSignalLevel";
	public static final String PREF_WIFI_SPEED = "wifiLinkSpeed";
	public static final String PREF_WIFI_DBG_ENABLED = "debugWifiEnabled";
	public static final String PREF_BUFFER_SIZE_MS = "bufferLatency";
	public static final int PREF_BUFFER_SIZE_MS_DEFAULT = 75;
	public static final String PREF_LAST_CONNECT_TIME = "lastConnectTimestamp";
	public static final String PREF_SAPA_ENABLED = "sapaEnabled";
	public static final String PREF_LAST_VOLUME = "lastVolume";
	public static final String PREF_LAST_GOOD_APBS = "lastApbJsonArray";
}
