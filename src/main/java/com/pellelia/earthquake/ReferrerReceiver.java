/*
 * Stores the referrer string from the install broadcast in a private preference file, and later
 * splits it into name/value parameters for whoever asks.
 */
package com.pellelia.earthquake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the referrer that the Play Store broadcasts after an install.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
	private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String EXTRA_REFERRER = "referrer";
	private static final String PREFS_NAME = "referrer";
	private static final String PREFS_KEY_REFERRER = "referrer";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String referrer = intent.getStringExtra(EXTRA_REFERRER);
		// A broadcast with another action, or one without the extra, writes nothing, so a referrer
		// that is already stored is kept.
		if(ACTION_INSTALL_REFERRER.equals(intent.getAction()) && referrer != null)
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_KEY_REFERRER, referrer).commit();
	}
	
	/**
	 * The referrer's parameters, e.g. "utm_source%3Dnews%26utm_medium%3Demail" gives
	 * {utm_source=news, utm_medium=email}; null while none was received.
	 */
	public static Map<String, String> getReferrer(Context context)
	{
		final String referrer = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY_REFERRER, null);
		if(referrer == null)
			return null;
		final Map<String, String> parameters = new HashMap<String, String>();
		// The whole string is URL-decoded before it is split, so encoded '&' and '=' become
		// separators; a decoded value that itself holds '&' would be split too.
		for(String parameter : Uri.decode(referrer).split("&"))
		{
			final int equals = parameter.indexOf('=');
			// Pieces with no '=' or with '=' first (an empty name) are dropped, and a repeated
			// name keeps its last value.
			if(equals > 0)
				parameters.put(parameter.substring(0, equals), parameter.substring(equals + 1));
		}
		return parameters;
	}
}
