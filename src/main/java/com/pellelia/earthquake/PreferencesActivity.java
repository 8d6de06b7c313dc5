/*
 * Shows the settings screen built from the preferences XML resource, counts the time it is visible
 * as an analytics session, and closes when the action bar's up button is pressed.
 */
package com.pellelia.earthquake;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Settings screen. Every value is stored as a string and parsed by its reader.
 */
public class PreferencesActivity extends SherlockPreferenceActivity
{
	/**
	 * Utils.areUnitsMetric reads KEY_UNITS from the default shared preferences, so each of these
	 * strings must match the key the value is stored under.
	 */
	public static final String KEY_MAGNITUDE_FILTER = "magnitude_filter";
	public static final String KEY_DATE_FILTER = "date_filter";
	public static final String KEY_DISTANCE_FILTER = "distance_filter";
	public static final String KEY_NUMBER_OF_ITEMS_FILTER = "number_of_items_filter";
	public static final String KEY_UNITS = "units";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.startSession(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.endSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up returns by finishing rather than by starting the parent screen again, so the screen
		// below comes back as it was.
		if(item.getItemId() == android.R.id.home)
		{
			Analytics.trackEvent("Home", "Screen", "Settings");
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
