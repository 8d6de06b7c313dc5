/*
 * List screen that mirrors the shared EarthquakeManager. While started, it listens for updates,
 * shows the manager's current list, refreshes if the data is stale, and keeps the progress and
 * refresh menu items in step with isRefreshing. While resumed, it rebinds rows every minute so
 * date text stays current. Menu items and handlers open the map, settings, about or a tapped
 * earthquake, or start a refresh, each logged to Analytics.
 */
package com.pellelia.earthquake;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class EarthquakesActivity extends SherlockActivity
{
	private EarthquakeManager earthquakeManager;
	private EarthquakeAdapter adapter;
	private View emptyView;
	private AdView adView;
	
	/**
	 * Null until onCreateOptionsMenu runs, so the refresh UI methods check them first.
	 */
	private MenuItem progressBarMenuItem;
	private MenuItem refreshMenuItem;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			onEarthquakeClicked(position);
		}
	};
	
	private EarthquakeManager.EarthquakeListener earthquakeListener = new EarthquakeManager.EarthquakeListener()
	{
		@Override
		public void onEarthquakesUpdating()
		{
			// Shows the progress item and hides and disables the refresh item; disableRefreshUi
			// does the reverse.
			enableRefreshUi();
		}
		
		@Override
		public void onEarthquakesUpdated(boolean error)
		{
			disableRefreshUi();
			// Only a toast is shown; the list keeps its previous contents.
			if(error)
				Toast.makeText(EarthquakesActivity.this, R.string.error_loading, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onNewEarthquakes(ArrayList<Earthquake> earthquakes)
		{
			setEarthquakes(earthquakes);
		}
	};
	
	private Handler updateDatesHandler = new Handler();
	private Runnable updateDatesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateDates();
			// Reposts itself every minute so rows are rebound and their date text recomputed. It
			// starts in onResume, and removeCallbacks in onPause ends the chain.
			updateDatesHandler.postDelayed(updateDatesRunnable, DateUtils.MINUTE_IN_MILLIS);
		}
	};
	
	/*
	 * Activity events
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		earthquakeManager = EarthquakeManager.getInstance(this);
		// Units are read here and again in onRestart, so a change made in settings applies on
		// return.
		adapter = new EarthquakeAdapter(this, Utils.areUnitsMetric(this));
		initUi();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		adapter.setUnits(Utils.areUnitsMetric(this));
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.startSession(this);
		earthquakeManager.addListener(earthquakeListener);
		// Brings the menu in line with any fetch that started or finished while the activity was
		// stopped.
		setRefreshUi();
		// Pulls the current list, because onNewEarthquakes calls made while no listener was
		// registered were missed.
		setEarthquakes(earthquakeManager.getEarthquakes());
		earthquakeManager.refreshIfStale();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		startUpdatingDates();
		UiUtils.onAdResume(adView);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		stopUpdatingDates();
		UiUtils.onAdPause(adView);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		earthquakeManager.removeListener(earthquakeListener);
		// Resets the menu to idle; onStart restores the real state through setRefreshUi.
		disableRefreshUi();
		Analytics.endSession(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The manager is shared, so this also cancels a refresh started from elsewhere.
		earthquakeManager.cancelRefresh();
		UiUtils.onAdDestroy(adView);
	}
	
	/*
	 * UI
	 */
	
	private void initUi()
	{
		setContentView(R.layout.earthquakes_list);
		final ListView listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		emptyView = findViewById(R.id.empty);
		adView = UiUtils.initAdView(this);
	}
	
	private void setRefreshUi()
	{
		if(earthquakeManager.isRefreshing())
			enableRefreshUi();
		else
			disableRefreshUi();
	}
	
	private void enableRefreshUi()
	{
		if(progressBarMenuItem != null)
			progressBarMenuItem.setVisible(true);
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setEnabled(false);
			refreshMenuItem.setVisible(false);
		}
	}
	
	private void disableRefreshUi()
	{
		if(progressBarMenuItem != null)
			progressBarMenuItem.setVisible(false);
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setEnabled(true);
			refreshMenuItem.setVisible(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.earthquakes_list, menu);
		progressBarMenuItem = menu.findItem(R.id.progressBarMenuItem);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be created after onStart, so the refresh state is applied again now that
		// the items exist.
		setRefreshUi();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.map:
				// Passes null because the handler does not use its view argument.
				onMapClicked(null);
				break;
			case R.id.settings:
				onSettingsMenuItemClicked();
				break;
			case R.id.about:
				onAboutMenuItemClicked();
				break;
			case R.id.refresh:
				onRefreshClicked(null);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	/*
	 * Event handlers
	 */
	
	public void onRefreshClicked(View v)
	{
		Analytics.trackEvent("Refresh", "Screen", "Earthquakes List");
		earthquakeManager.refresh();
	}
	
	public void onMapClicked(View v)
	{
		Analytics.trackEvent("Map");
		startActivity(Utils.getEarthquakesMapIntent(this));
	}
	
	private void onEarthquakeClicked(int position)
	{
		Earthquake earthquake = adapter.getItem(position);
		// A null item makes the tap do nothing.
		if(earthquake != null)
		{
			Analytics.trackEvent("Earthquake", "Screen", "Earthquakes List", "Earthquake", earthquake.getSourceId());
			startActivity(Utils.getEarthquakeIntent(this, earthquake));
		}
	}
	
	private void onSettingsMenuItemClicked()
	{
		Analytics.trackEvent("Settings", "Screen", "Earthquakes List");
		startActivity(Utils.getSettingsIntent(this));
	}
	
	private void onAboutMenuItemClicked()
	{
		Analytics.trackEvent("About", "Screen", "Earthquakes List");
		startActivity(Utils.getAboutIntent(this));
	}
	
	/*
	 * Date updater
	 */
	
	private void startUpdatingDates()
	{
		updateDatesHandler.post(updateDatesRunnable);
	}
	
	private void stopUpdatingDates()
	{
		updateDatesHandler.removeCallbacks(updateDatesRunnable);
	}
	
	private void updateDates()
	{
		// Rebinding the rows recomputes their date text without changing the data.
		adapter.notifyDataSetChanged();
	}
	
	/*
	 * Private methods
	 */
	
	private void setEarthquakes(ArrayList<Earthquake> earthquakes)
	{
		adapter.setEarthquakes(earthquakes);
		// The empty view shows only for a loaded but empty list; a null list, meaning nothing
		// loaded yet or cleared after a filter change, hides it.
		boolean empty = earthquakes != null && earthquakes.isEmpty();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}
}
