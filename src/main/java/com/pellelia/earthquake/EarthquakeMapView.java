/*
 * Map view that draws earthquakes through an EarthquakesOverlay fed by an EarthquakeAdapter; a
 * DataSetObserver copies the adapter's list into the overlay and redraws on each change. A
 * one-earthquake temporary overlay can replace the main one, and clearTemporaryOverlay swaps it
 * back. Double taps zoom in around the tapped point, and other touches go to MapView.
 */
package com.pellelia.earthquake;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

import java.util.ArrayList;

public class EarthquakeMapView extends MapView
{
	public static interface OnEarthquakeClickListener
	{
		public void onEarthquakeClick(ArrayList<Integer> indexes);
	}
	
	/**
	 * The main overlay; clearTemporaryOverlay checks whether it is in the overlay list to tell if
	 * a temporary one is showing.
	 */
	private final EarthquakesOverlay overlay;
	private EarthquakeAdapter adapter;
	
	private DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			overlay.setEarthquakes(adapter.getEarthquakes());
			// postInvalidate, unlike invalidate, may be called off the UI thread.
			postInvalidate();
		}
	};
	
	private GestureDetector.SimpleOnGestureListener doubleTapListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDoubleTap(android.view.MotionEvent e)
		{
			// zoomInFixing keeps the tapped pixel in place while zooming in.
			return getController().zoomInFixing(Math.round(e.getX()), Math.round(e.getY()));
		}
	};
	
	private GestureDetector gestureDetector;
	
	public EarthquakeMapView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public EarthquakeMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		overlay = new EarthquakesOverlay(context);
		getOverlays().add(overlay);
		gestureDetector = new GestureDetector(getContext(), doubleTapListener);
	}
	
	public EarthquakeMapView(Context context, String apiKey)
	{
		super(context, apiKey);
		overlay = new EarthquakesOverlay(context);
		getOverlays().add(overlay);
		gestureDetector = new GestureDetector(getContext(), doubleTapListener);
	}
	
	/**
	 * Unhooks the old adapter first. A new adapter's list is pushed into the overlay before
	 * registering, so the map shows it at once. A null adapter removes every overlay, including
	 * the main one.
	 */
	public void setAdapter(EarthquakeAdapter adapter)
	{
		if(this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if(adapter != null)
		{
			observer.onChanged();
			adapter.registerDataSetObserver(observer);
		}
		else
		{
			getOverlays().clear();
			invalidate();
		}
	}
	
	public void setOnEarthquakeClickListener(OnEarthquakeClickListener listener)
	{
		overlay.setOnEarthquakeClickListener(listener);
	}
	
	/**
	 * Replaces all overlays with a separate EarthquakesOverlay for one earthquake; the main
	 * overlay leaves the list but stays in its field for clearTemporaryOverlay.
	 */
	public void setTemporaryOverlay(Earthquake earthquake)
	{
		EarthquakesOverlay overlay = new EarthquakesOverlay(getContext(), false);
		overlay.setEarthquake(earthquake);
		getOverlays().clear();
		getOverlays().add(overlay);
		invalidate();
	}
	
	public void clearTemporaryOverlay()
	{
		// Does nothing when the main overlay is already shown.
		if(!getOverlays().contains(overlay))
		{
			getOverlays().clear();
			getOverlays().add(overlay);
			invalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean handled = gestureDetector.onTouchEvent(ev);
		// Events not consumed by the double-tap detector go to MapView; its runtime errors are ignored.
		if(!handled)
		{
			try
			{
				handled = super.onTouchEvent(ev);
			}
			catch(RuntimeException e)
			{}
		}
		return handled;
	}
}
