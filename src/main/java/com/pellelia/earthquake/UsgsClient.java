/*
 * Carries the filters for one fetch. isModifiedSince opens the connection, sends the conditional
 * request and checks the status. getEarthquakes and getLastModified then read that same
 * connection, so they must come after a call that returned true. Parsing and filtering are handed
 * to the Atom source along with the same limits.
 */
package com.pellelia.earthquake;

import android.location.Location;

import com.pellelia.earthquake.data.EarthquakeSource;
import com.pellelia.earthquake.data.UsgsAtomEarthquakeSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the USGS feed for the filters once: isModifiedSince makes the request, getEarthquakes
 * and getLastModified read its answer.
 */
public class UsgsClient
{
	private final EarthquakeSource source = new UsgsAtomEarthquakeSource();
	private final long lastModified;
	private final float minimumMagnitude;
	private final int maximumDays;
	private final float maximumDistance;
	private final Location location;
	private final int maximumItems;
	/**
	 * isModifiedSince sets this and it is null until then; after a 304 the connection is
	 * disconnected, so getEarthquakes must not follow.
	 */
	private HttpURLConnection connection;
	
	public UsgsClient(long lastModified, float minimumMagnitude, int maximumDays, float maximumDistance, Location location, int maximumItems)
	{
		this.lastModified = lastModified;
		this.minimumMagnitude = minimumMagnitude;
		this.maximumDays = maximumDays;
		this.maximumDistance = maximumDistance;
		this.location = location;
		this.maximumItems = maximumItems;
	}
	
	/**
	 * False when the server answers 304 Not Modified; If-Modified-Since is sent only for a known
	 * lastModified (0 is never fetched, -1 cleared).
	 */
	public boolean isModifiedSince() throws IOException
	{
		connection = (HttpURLConnection)new URL(source.getHttpUrl(minimumMagnitude, maximumDays)).openConnection();
		if(lastModified > 0)
			connection.setIfModifiedSince(lastModified);
		final int status = connection.getResponseCode();
		if(status == HttpURLConnection.HTTP_NOT_MODIFIED)
		{
			connection.disconnect();
			return false;
		}
		// Any status other than 200 or 304, for example 500, becomes an IOException that names the
		// URL.
		if(status != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + status + " for " + connection.getURL());
		return true;
	}
	
	public ArrayList<Earthquake> getEarthquakes() throws IOException, XmlPullParserException
	{
		return source.getEarthquakes(connection.getInputStream(), minimumMagnitude, maximumDays, maximumDistance, location, maximumItems);
	}
	
	/**
	 * This is the server's Last-Modified header in epoch milliseconds, or 0 when the header is
	 * absent; it is the value to pass as lastModified to the next client.
	 */
	public long getLastModified()
	{
		return connection.getLastModified();
	}
}
