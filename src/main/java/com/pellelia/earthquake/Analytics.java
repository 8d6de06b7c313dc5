/*
 * Wraps the Flurry agent so the app logs sessions, events and errors through static calls. init
 * must run once with the Application before any session, and Activities then pair startSession in
 * onStart with endSession in onStop. On each session start, three one-time reports (installer,
 * referrer, screen) are sent unless a flag in the private "analytics" preferences file says they
 * already went out. The trackEvent overloads turn one to four key/value pairs into the parameter
 * map the agent takes.
 */
package com.pellelia.earthquake;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.pellelia.earthquake.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

	private static final String ANALYTICS_ID_DEV = "YOUR_FLURRY_DEV_API_KEY";
	private static final String ANALYTICS_ID_RELEASE = "YOUR_FLURRY_RELEASE_API_KEY";
	
	private static final String PREFS_NAME = "analytics";
	private static final String PREFS_KEY_LOGGED_INSTALLER = "logged_installer";
	private static final String PREFS_KEY_LOGGED_REFERRER = "logged_referrer";
	private static final String PREFS_KEY_LOGGED_SCREEN = "logged_screen";
	
	public static void init(Application app) {
		// The agent's own logging and uncaught-exception capture are switched off before init.
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.init(app, ANALYTICS_ID_RELEASE);
	}
	
	public static void startSession(Activity activity) {
		FlurryAgent.onStartSession(activity);
		FlurryAgent.onPageView();
		
		// Log once:
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Installer
		if (!prefs.getBoolean(PREFS_KEY_LOGGED_INSTALLER, false)) {
			logInstaller(activity);
			// The flag is set even when no installer was found, so this report is attempted only
			// once.
			prefs.edit().putBoolean(PREFS_KEY_LOGGED_INSTALLER, true).commit();
		}
		// Referrer
		if (!prefs.getBoolean(PREFS_KEY_LOGGED_REFERRER, false)) {
			// Unlike the other two reports, this flag is set only when a referrer was present, so
			// each later session tries again until one is found.
			if (logReferrer(activity)) {
				prefs.edit().putBoolean(PREFS_KEY_LOGGED_REFERRER, true).commit();
			}
		}
		// Screen
		if (!prefs.getBoolean(PREFS_KEY_LOGGED_SCREEN, false)) {
			logScreen(activity);
			// The flag is set after any attempt, as with the installer flag.
			prefs.edit().putBoolean(PREFS_KEY_LOGGED_SCREEN, true).commit();
		}
	}

	private static void logInstaller(Context context) {
		String installer = Utils.getInstaller(context);
		if (installer != null) {
			Analytics.trackEvent("Installer", "installer", installer);
		}
	}

	/**
	 * Returns true only when a referrer map existed and was logged; startSession uses this to
	 * decide whether to stop retrying.
	 */
	private static boolean logReferrer(Context context) {
		Map<String, String> referrer = ReferrerReceiver.getReferrer(context);
		if (referrer != null) {
			FlurryAgent.logEvent("Referrer", referrer);
			return true;
		}
		return false;
	}

	private static void logScreen(Activity context) {
		String density = ScreenUtils.getDensity(context);
		String size = ScreenUtils.getSize(context);
		String resolution = ScreenUtils.getResolution(context);
		String smallestWidth = ScreenUtils.getSmallestWidth(context);
		// The smallest width is added as a fourth parameter only when known; otherwise the
		// three-parameter form is used.
		if (smallestWidth != null) {
			Analytics.trackEvent("Screen", "density", density, "size", size, "resolution", resolution, "smallestWidth", smallestWidth);
		} else {
			Analytics.trackEvent("Screen", "density", density, "size", size, "resolution", resolution);
		}
	}

	public static void endSession(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}
	
	public static void trackEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	/**
	 * Each overload builds a map sized to its pair count; a key repeated within one call keeps
	 * only its last value.
	 */
	public static void trackEvent(String event, String key, String value) {
		Map<String, String> parameters = new HashMap<String, String>(1);
		parameters.put(key, value);
		FlurryAgent.logEvent(event, parameters);
	}

	public static void trackEvent(String event, String key1, String value1, String key2, String value2) {
		Map<String, String> parameters = new HashMap<String, String>(2);
		parameters.put(key1, value1);
		parameters.put(key2, value2);
		FlurryAgent.logEvent(event, parameters);
	}

	public static void trackEvent(String event, String key1, String value1, String key2, String value2, String key3, String value3) {
		Map<String, String> parameters = new HashMap<String, String>(3);
		parameters.put(key1, value1);
		parameters.put(key2, value2);
		parameters.put(key3, value3);
		FlurryAgent.logEvent(event, parameters);
	}

	public static void trackEvent(String event, String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4) {
		Map<String, String> parameters = new HashMap<String, String>(4);
		parameters.put(key1, value1);
		parameters.put(key2, value2);
		parameters.put(key3, value3);
		parameters.put(key4, value4);
		FlurryAgent.logEvent(event, parameters);
	}
	
	/**
	 * Forwards errorId, message and throwable unchanged to the agent.
	 */
	public static void trackError(String errorId, String message, Throwable throwable) {
		FlurryAgent.onError(errorId, message, throwable);
	}
}
