/*
 * Static logging helpers that send every message to an SLF4J logger named after the current
 * activity's class, and also to Logcat when the LOGGING_ENABLED string resource parses as true.
 * That flag is read once when the class loads, so the app context must exist before the first log
 * call.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.util.Log;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;

import org.slf4j.LoggerFactory;

/**
 * Lightweight logging
 */
public class PLog {

	private static final String TAG = "PassportMobile";
	
	/**
	 * If debug == false, messages are not written to Logcat
	 */
	public static final boolean debug = Boolean.parseBoolean(MobileApp.getCustomAppContext().getString(R.string.LOGGING_ENABLED));

	public static void i(String msg) {
		LoggerFactory.getLogger(getContext()).info(msg);
		if (debug)
			Log.i(TAG, msg);
	}

	public static void e(String msg) {
		LoggerFactory.getLogger(getContext()).error(msg);
		if (debug)
			Log.e(TAG, msg);
	}

	/**
	 * The tag only changes the Logcat entry; the SLF4J logger is still chosen by getContext.
	 */
	public static void i(String tag, String msg) {
		LoggerFactory.getLogger(getContext()).info(msg);
		if (debug)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		LoggerFactory.getLogger(getContext()).error(msg);
		if (debug)
			Log.e(tag, msg);
	}

	/**
	 * Uses the activity's class string as the logger name, or a fixed name when no activity is
	 * set, so messages are grouped by whichever activity is current at call time.
	 */
	private static String getContext() {
		return MobileApp.getActivityContext() != null ? MobileApp
				.getActivityContext().getClass().toString() : "non activity class";
	}

}
