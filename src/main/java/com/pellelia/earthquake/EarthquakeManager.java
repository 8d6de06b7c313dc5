/*
 * Keeps one process-wide list of earthquakes, loads it from a parcel file in the cache directory,
 * saves it back there, and refreshes it in the background through FetchTask. refresh reads the
 * four filter preferences, starts a single task and tells listeners an update has begun. When the
 * task ends on the main thread, it stores the new list, last-modified value and fetch time, writes
 * the cache, clears fetchTask and notifies listeners. A change to any filter preference cancels
 * the running task, wipes memory and disk state and starts a fresh fetch. A non-null fetchTask is
 * the only marker of a refresh in progress, and it blocks new refreshes.
 */
package com.pellelia.earthquake;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EarthquakeManager
{
	/**
	 * Callbacks from the manager: onEarthquakesUpdating when a fetch starts, and
	 * onEarthquakesUpdated when it ends or is cancelled, with error true only if the task caught
	 * an exception. onNewEarthquakes fires when a list arrives, or with null after a filter change
	 * clears the data.
	 */
	public interface EarthquakeListener
	{
		void onEarthquakesUpdated(boolean error);
		void onEarthquakesUpdating();
		void onNewEarthquakes(ArrayList<Earthquake> earthquakes);
	}
	
	/**
	 * The file name and bundle keys must match between saveEarthquakes and restoreEarthquakes, or
	 * a stored cache reads back as a null list and zero times.
	 */
	private static final String CACHE_FILE_NAME = "earthquakes";
	private static final String CACHE_KEY_EARTHQUAKES = "earthquakes";
	private static final String CACHE_KEY_LAST_FETCHED = "last_fetched";
	private static final String CACHE_KEY_LAST_MODIFIED = "last_modified";
	/**
	 * Times are in milliseconds: a cached location may be up to an hour old, a location lookup
	 * waits up to 15 s, and data last fetched over 10 minutes ago counts as stale.
	 */
	private static final long LOCATION_MAX_CACHED_AGE = 3600000L;
	private static final long LOCATION_TIMEOUT = 15000L;
	private static final long STALE_FETCH_AGE = 600000L;
	
	// Singleton
	private static EarthquakeManager instance;
	
	/**
	 * Creates the shared instance on first call; later calls ignore the context passed in.
	 */
	public static EarthquakeManager getInstance(Context context)
	{
		if(instance == null)
			instance = new EarthquakeManager(context);
		return instance;
	}
	
	/**
	 * Application context, so the long-lived singleton holds no activity.
	 */
	private final Context context;
	private ArrayList<EarthquakeListener> listeners;
	/**
	 * Null until a cache is restored or a fetch returns data, and reset to null by
	 * clearAndRefresh.
	 */
	private ArrayList<Earthquake> earthquakes;
	/**
	 * Non-null exactly while a fetch runs; refresh, isRefreshing and cancelRefresh all key off it.
	 */
	private FetchTask fetchTask;
	/**
	 * Zero when never fetched, so isFetchStale reports stale.
	 */
	private long lastFetched;
	/**
	 * Handed to each FetchTask for UsgsClient; set to -1 by clearLastModified.
	 */
	private long lastModified;
	
	/**
	 * Held in a field because SharedPreferences keeps registered change listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			onPreferenceChanged(sharedPreferences, key);
		}
	};
	
	public EarthquakeManager(Context context)
	{
		this.context = context.getApplicationContext();
		// Loads any cached list and timestamps so getEarthquakes can return data before the first
		// fetch.
		restoreEarthquakes();
		listeners = new ArrayList<EarthquakeListener>();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		preferences.registerOnSharedPreferenceChangeListener(preferencesChangeListener);
	}
	
	public ArrayList<Earthquake> getEarthquakes()
	{
		return earthquakes;
	}
	
	private void setEarthquakes(ArrayList<Earthquake> earthquakes)
	{
		this.earthquakes = earthquakes;
	}
	
	public void addListener(EarthquakeListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(EarthquakeListener listener)
	{
		listeners.remove(listener);
	}
	
	private void notifyListenersRefreshing()
	{
		for(EarthquakeListener listener : listeners)
			listener.onEarthquakesUpdating();
	}
	
	private void notifyListenersRefreshed(boolean error)
	{
		for(EarthquakeListener listener : listeners)
			listener.onEarthquakesUpdated(error);
	}
	
	private void notifyListenersNewEarthquakes(ArrayList<Earthquake> earthquakes)
	{
		for(EarthquakeListener listener : listeners)
			listener.onNewEarthquakes(earthquakes);
	}
	
	/**
	 * Packs the list and both timestamps into a Bundle, flattens it with Parcel.marshall and
	 * overwrites the cache file. An IOException is only logged, and in-memory state stays as it
	 * is.
	 */
	private void saveEarthquakes()
	{
		final Bundle saved = new Bundle(3);
		saved.putParcelableArrayList(CACHE_KEY_EARTHQUAKES, earthquakes);
		saved.putLong(CACHE_KEY_LAST_FETCHED, lastFetched);
		saved.putLong(CACHE_KEY_LAST_MODIFIED, lastModified);
		final Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		FileOutputStream output = null;
		
		try
		{
			final File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
			file.createNewFile();
			output = new FileOutputStream(file);
			output.write(parcel.marshall());
			output.flush();
		}
		catch(IOException e)
		{
			Log.w("Earthquake", "Error saving earthquakes", e);
		}
		finally
		{
			try
			{
				if(output != null)
					output.close();
			}
			catch(IOException e)
			{}
		}
	}
	
	/**
	 * Reads the whole cache file into a Parcel and rebuilds the Bundle with the app class loader
	 * so Earthquake parcelables can be recreated. A missing file is skipped silently, leaving the
	 * null list and zero times; any other failure is logged.
	 */
	private void restoreEarthquakes()
	{
		FileInputStream input = null;
		
		try
		{
			final File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
			input = new FileInputStream(file);
			final byte[] data = new byte[input.available()];
			final int read = input.read(data);
			final Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, read);
			// unmarshall leaves the position at the end of the data, so it must be rewound before
			// reading.
			parcel.setDataPosition(0);
			final Bundle saved = new Bundle(App.class.getClassLoader());
			saved.readFromParcel(parcel);
			this.earthquakes = saved.getParcelableArrayList(CACHE_KEY_EARTHQUAKES);
			this.lastFetched = saved.getLong(CACHE_KEY_LAST_FETCHED);
			this.lastModified = saved.getLong(CACHE_KEY_LAST_MODIFIED);
		}
		catch(FileNotFoundException e)
		{
			// File doesn't exist, ignore
		}
		catch(Exception e)
		{
			Log.w("Earthquake", "Error restoring earthquakes", e);
		}
		finally
		{
			try
			{
				if(input != null)
					input.close();
			}
			catch(IOException e)
			{}
		}
	}
	
	/**
	 * Removes only the disk cache; the caller resets the in-memory fields separately.
	 */
	private void clearEarthquakes()
	{
		final File file = new File(context.getCacheDir(), CACHE_FILE_NAME);
		file.delete();
	}
	
	/**
	 * Does nothing while a fetch runs. Otherwise it parses the four filters, which are stored as
	 * strings, starts a FetchTask, and then fires onEarthquakesUpdating.
	 */
	public void refresh()
	{
		if(fetchTask == null)
		{
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			final float minimumMagnitude = Float.parseFloat(preferences.getString(PreferencesActivity.KEY_MAGNITUDE_FILTER, null));
			final int maximumDays = Integer.parseInt(preferences.getString(PreferencesActivity.KEY_DATE_FILTER, null));
			final float maximumDistance = Float.parseFloat(preferences.getString(PreferencesActivity.KEY_DISTANCE_FILTER, null));
			final int maximumItems = Integer.parseInt(preferences.getString(PreferencesActivity.KEY_NUMBER_OF_ITEMS_FILTER, null));
			fetchTask = new FetchTask(minimumMagnitude, maximumDays, maximumDistance, maximumItems);
			fetchTask.execute();
			notifyListenersRefreshing();
		}
	}
	
	/**
	 * For example, a lastFetched of 0 or 11 minutes ago triggers refresh; 5 minutes ago does not.
	 */
	public void refreshIfStale()
	{
		if(isFetchStale())
			refresh();
	}
	
	public boolean isRefreshing()
	{
		return fetchTask != null;
	}
	
	/**
	 * Clearing fetchTask at once lets a new refresh start immediately; the cancelled task's
	 * onPostExecute checks isCancelled and commits nothing. Listeners get
	 * onEarthquakesUpdated(false).
	 */
	public void cancelRefresh()
	{
		if(fetchTask != null)
		{
			fetchTask.cancel(true);
			fetchTask = null;
			notifyListenersRefreshed(false);
		}
	}
	
	private boolean isFetchStale()
	{
		return System.currentTimeMillis() - lastFetched > STALE_FETCH_AGE;
	}
	
	private void touchLastFetched()
	{
		lastFetched = System.currentTimeMillis();
	}
	
	private void clearLastFetched()
	{
		lastFetched = 0;
	}
	
	private long getLastModified()
	{
		return lastModified;
	}
	
	private void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
	
	private void clearLastModified()
	{
		lastModified = -1;
	}
	
	/**
	 * Only the four filter keys trigger a reset; other preference changes are ignored.
	 */
	private void onPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if(key.equals(PreferencesActivity.KEY_MAGNITUDE_FILTER) ||
			key.equals(PreferencesActivity.KEY_DATE_FILTER) ||
			key.equals(PreferencesActivity.KEY_DISTANCE_FILTER) ||
			key.equals(PreferencesActivity.KEY_NUMBER_OF_ITEMS_FILTER))
			clearAndRefresh();
	}
	
	/**
	 * The running task is cancelled before state is wiped, so results for the old filters are
	 * never committed. Memory, both timestamps and the cache file are then cleared, listeners get
	 * a null list, and a new fetch starts.
	 */
	private void clearAndRefresh()
	{
		cancelRefresh();
		setEarthquakes(null);
		clearLastModified();
		clearLastFetched();
		clearEarthquakes();
		notifyListenersNewEarthquakes(null);
		refresh();
	}
	
	/**
	 * Runs the location lookup and the UsgsClient query off the main thread, using the filter
	 * values captured at construction. Results are committed to the manager only in onPostExecute,
	 * on the main thread.
	 */
	private class FetchTask extends AsyncTask<Void, Void, ArrayList<Earthquake>>
	{
		private final float minimumMagnitude;
		private final int maximumDays;
		private final float maximumDistance;
		private final int maximumItems;
		
		/**
		 * Copy of the manager's lastModified, taken when the task is built; doInBackground updates
		 * this copy, not the manager's field.
		 */
		private long lastModified = getLastModified();
		
		/**
		 * Set in doInBackground on failure and read in onPostExecute, which AsyncTask runs
		 * afterwards.
		 */
		private Exception exception;
		
		public FetchTask(float minimumMagnitude, int maximumDays, float maximumDistance, int maximumItems)
		{
			this.minimumMagnitude = minimumMagnitude;
			this.maximumDays = maximumDays;
			this.maximumDistance = maximumDistance;
			this.maximumItems = maximumItems;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Earthquake> doInBackground(Void... params)
		{
			ArrayList<Earthquake> earthquakes = null;
			
			try
			{
				final LocationClient locationClient = new LocationClient(context);
				final Location location = locationClient.getLocation(LOCATION_MAX_CACHED_AGE, LOCATION_TIMEOUT);
				final UsgsClient usgsClient = new UsgsClient(lastModified, minimumMagnitude, maximumDays, maximumDistance, location, maximumItems);
				
				// When UsgsClient reports no change, earthquakes stays null, so onPostExecute
				// keeps the current list and leaves lastFetched as it was.
				if(usgsClient.isModifiedSince())
				{
					earthquakes = usgsClient.getEarthquakes();
					lastModified = usgsClient.getLastModified();
				}
			}
			catch(Exception e)
			{
				// Any failure drops a partial result and records the exception for onPostExecute.
				earthquakes = null;
				exception = e;
			}
			
			return earthquakes;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Earthquake> earthquakes)
		{
			super.onPostExecute(earthquakes);
			
			if(!isCancelled())
			{
				if(earthquakes != null)
				{
					setEarthquakes(earthquakes);
					setLastModified(lastModified);
					touchLastFetched();
					saveEarthquakes();
				}
				
				// IOExceptions are neither logged nor sent to Analytics, but they still flag the
				// update as an error to listeners.
				if(exception != null && !(exception instanceof IOException))
				{
					Log.w("Earthquake", "Error getting earthquakes", exception);
					Analytics.trackError("Earthquakes", exception.getMessage(), exception);
				}
				
				// Cleared before notifying, so listeners that call isRefreshing or refresh see the
				// fetch as finished.
				fetchTask = null;
				notifyListenersRefreshed(exception != null);
				// A null result, from unchanged data or an error, sends no new-list callback.
				if(earthquakes != null)
					notifyListenersNewEarthquakes(earthquakes);
			}
		}
	}
}
