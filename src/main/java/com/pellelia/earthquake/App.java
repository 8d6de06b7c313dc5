package com.pellelia.earthquake;

import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class App extends Application
{
	private static String version;
	
	public static String getVersion()
	{
		return version;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The filters are read as strings by EarthquakeManager.refresh, so their defaults must be
		// stored before any screen asks for earthquakes.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		Analytics.init(this);
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{}
	}
}
