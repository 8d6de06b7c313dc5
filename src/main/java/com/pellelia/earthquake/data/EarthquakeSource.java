package com.pellelia.earthquake.data;

import android.location.Location;

import com.pellelia.earthquake.Earthquake;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An interface to be implemented for each unique earthquake retrieval source.
 */
public interface EarthquakeSource {

	/**
	 * Returns the HTTP URL used to retrieve a list of earthquakes matching the
	 * specified criteria.
	 * 
	 * @param minimumMagnitude minimum magnitude
	 * @param maximumDays maximum number of days back
	 * @return HTTP URL for earthquakes matching criteria
	 */
    public String getHttpUrl(float minimumMagnitude, int maximumDays);
    
    /**
     * Returns a list of earthquakes that match the specified criteria.
     * 
     * @param content content from an HTTP client
     * @param minimumMagnitude minimum magnitude
     * @param maximumDays maximum number of days back
     * @param maximumDistance maximum distance from your location in km
     * @param location your current location
     * @param maximumItems maximum number of items to return
     * @return list of earthquakes matching criteria
     * @throws IOException io exception related to connecting to HTTP
     * @throws XmlPullParserException io exception related to parsing XML
     */
	public ArrayList<Earthquake> getEarthquakes(InputStream content,
			float minimumMagnitude, int maximumDays, float maximumDistance,
			Location location, int maximumItems) throws IOException, XmlPullParserException;
}
