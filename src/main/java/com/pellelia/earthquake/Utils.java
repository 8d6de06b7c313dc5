/*
 * Static helpers used across the app. They read the unit choice from the settings and format
 * distances, map magnitude to the colours and circle sizes the screens draw, and build intents for
 * the app's screens. They also query the package manager and shorten URLs through the Bitly API.
 */
package com.pellelia.earthquake;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pellelia.net.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class Utils
{
	private static final String UNITS_IMPERIAL = "imperial";
	private static final float KM_PER_MILE = 1.609344f;
	
	private static final String BITLY_LOGIN = "YOUR_BITLY_LOGIN";
	private static final String BITLY_API_KEY = "YOUR_BITLY_API_KEY";
	
	public static boolean areUnitsMetric(Context context)
	{
		// Anything other than the exact string "imperial", including no stored value at all,
		// counts as metric.
		return !UNITS_IMPERIAL.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesActivity.KEY_UNITS, null));
	}
	
	public static String getDistanceString(Context context, float km)
	{
		return getDistanceString(context, km, !areUnitsMetric(context));
	}
	
	public static String getDistanceString(Context context, float km, boolean imperial)
	{
		if(imperial)
			return context.getString(R.string.distance_mi, km / KM_PER_MILE);
		return context.getString(R.string.distance_km, km);
	}
	
	public static int getEarthquakeColor(Context context, float magnitude)
	{
		final int color;
		// The bands are half-open: M 2.9 is minor, M 3.0 is already light, and M 6 or more is
		// major.
		if(magnitude < 3)
			color = R.color.magnitude_minor;
		else if(magnitude < 4)
			color = R.color.magnitude_light;
		else if(magnitude < 5)
			color = R.color.magnitude_moderate;
		else if(magnitude < 6)
			color = R.color.magnitude_strong;
		else
			color = R.color.magnitude_major;
		return context.getResources().getColor(color);
	}
	
	/**
	 * Doubles with every two steps of magnitude: M 2 gives 2, M 6 gives 8.
	 */
	public static float getEarthquakeScale(float magnitude)
	{
		return (float)Math.pow(2, magnitude / 2);
	}
	
	/**
	 * Radius in metres, 10 km per unit of scale.
	 */
	public static float getEarthquakeRadiusFromScale(float scale)
	{
		// For example, M 4 gives scale 2^2 = 4 and a radius of 40000 m.
		return scale * 10000;
	}
	
	public static float getEarthquakeRadius(float magnitude)
	{
		return getEarthquakeRadiusFromScale(getEarthquakeScale(magnitude));
	}
	
	public static Intent getEarthquakesMapIntent(Context context)
	{
		return new Intent(context, EarthquakesMapActivity.class);
	}
	
	public static Intent getEarthquakeIntent(Context context, Earthquake earthquake)
	{
		return new Intent(context, EarthquakeActivity.class).putExtra(EarthquakeActivity.EXTRA_EARTHQUAKE, earthquake);
	}
	
	public static Intent getSettingsIntent(Context context)
	{
		return new Intent(context, PreferencesActivity.class);
	}
	
	public static Intent getAboutIntent(Context context)
	{
		return new Intent(context, AboutActivity.class);
	}
	
	public static boolean canStartActivity(Context context, Intent intent)
	{
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what a plain startActivity would reach.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
	
	public static String getInstaller(Context context)
	{
		// The result is null both when no installer is recorded and when the package manager
		// throws for an unknown package.
		try
		{
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
	}
	
	/**
	 * Returns the Bitly short link for longUrl, or null when it can't be had.
	 */
	public static String shortenUrlWithBitly(String longUrl)
	{
		// longUrl is encoded so that its own '&' and '?' don't turn into API parameters;
		// format=txt makes the answer just the short link on one line.
		final String url = "http://api.bitly.com/v3/shorten?login=" + BITLY_LOGIN + "&apiKey=" + BITLY_API_KEY
				+ "&longUrl=" + Uri.encode(longUrl) + "&format=txt";
		try
		{
			final BufferedReader reader = new BufferedReader(new InputStreamReader(HttpUtils.getInputStream(url)));
			try
			{
				final String shortUrl = reader.readLine();
				return (shortUrl != null && shortUrl.trim().length() > 0) ? shortUrl.trim() : null;
			}
			finally
			{
				reader.close();
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private Utils()
	{}
}
