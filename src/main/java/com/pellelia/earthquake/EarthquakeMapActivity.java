/*
 * Shows an EarthquakeMapView built in code, clickable and filling the window; it reports that no
 * route is displayed.
 */
package com.pellelia.earthquake;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.maps.MapActivity;

public class EarthquakeMapActivity extends MapActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EarthquakeMapView mapView = new EarthquakeMapView(this, "YOUR_MAPS_API_KEY");
		mapView.setId(R.id.map);
		mapView.setClickable(true);
		setContentView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
}
