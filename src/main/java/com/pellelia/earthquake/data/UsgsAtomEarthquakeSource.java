package com.pellelia.earthquake.data;

import android.location.Location;
import android.util.Log;

import com.pellelia.earthquake.Earthquake;
import com.pellelia.net.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A source for getting data from the USGS Earthquake service that returns atom
 * feeds.
 */
public class UsgsAtomEarthquakeSource implements EarthquakeSource {
	
	private static final String TAG_FEED = "feed";
	private static final String TAG_ENTRY = "entry";

	// Tags
	private static final String TAG_ID = "id";
	private static final String TAG_TITLE = "title";
	private static final String TAG_LINK = "link";
	private static final String TAG_SUMMARY = "summary";
	private static final String TAG_POINT = "point";
	private static final String TAG_ELEV = "elev";
	
	// Patterns
	private static final Pattern idPattern = Pattern.compile("^urn\\:earthquake\\-usgs\\-gov\\:([a-z]+)\\:([a-z0-9]+)$");
	private static final Pattern titlePattern = Pattern.compile("^M (\\-?\\d+\\.\\d+)[^\\-]*\\- (.+)$");
	private static final Pattern summaryPattern = Pattern.compile("<dt>Time</dt><dd>([^<]+)</dd>");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
	private static final Pattern distancePattern;
	
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		distancePattern = Pattern.compile("^\\d{1,2}km [NESW]{1,3} of (.+)$", Pattern.CASE_INSENSITIVE);
	}

	/** Retrieve all past day earthquakes. */
	private static final String EQ_1D_M0_ATOM = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/all_day.atom";

	/** Retrieve all past day earthquakes of at least 1.0 magnitude. */
	private static final String EQ_1D_M1_ATOM = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/1.0_day.atom";

	/** Retrieve all past day earthquakes of at least 2.5 magnitude. */
	private static final String EQ_1D_M25_ATOM = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.atom";

	/** Retrieve all past week earthquakes of at least 1.0 magnitude. */
	private static final String EQ_7D_M1_ATOM = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/1.0_week.atom";

	/** Retrieve all past week earthquakes of at least 2.5 magnitude. */
	private static final String EQ_7D_M25_ATOM = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_week.atom";

	/** Retrieve all past week earthquakes of at least 4.5 magnitude. */
	private static final String EQ_7D_M45_ATOM = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/4.5_week.atom";

	public UsgsAtomEarthquakeSource() {
	}

	/**
	 * Returns the HTTP URL used to retrieve earthquakes that match the specified criteria.
	 * 
	 * @param minimumMagnitude minimum magnitude
	 * @param maximumDays maximum number of days back
	 * @return HTTP URL for earthquakes matching criteria
	 */
	public String getHttpUrl(float minimumMagnitude, int maximumDays) {
		String url;	
		// At 4.5 and above the week feed is used whatever maximumDays is; getEarthquakes then
		// drops entries older than maximumDays.
		if (minimumMagnitude >= 4.5) {
			url = EQ_7D_M45_ATOM;
		} else if (minimumMagnitude >= 2.5) {
			// The URL only picks the smallest feed that covers the request. For example,
			// minimumMagnitude 3.0 with 7 days gives the 2.5 week feed, and getEarthquakes then
			// filters it down to 3.0.
			if (maximumDays > 1) url = EQ_7D_M25_ATOM;
			else url = EQ_1D_M25_ATOM;
		} else if (minimumMagnitude >= 1) {
			if (maximumDays > 1) url = EQ_7D_M1_ATOM;
			else url = EQ_1D_M1_ATOM;
		} else {
			// Below magnitude 1 only a past-day feed exists here, so a request for more days still
			// gets just one day.
			url = EQ_1D_M0_ATOM;
		}
		return url;
	}

	/**
	 * Returns the earthquake list that matches the criteria.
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
	public ArrayList<Earthquake> getEarthquakes(InputStream is,
			float minimumMagnitude, int maximumDays, float maximumDistance,
			Location location, int maximumItems) throws IOException, XmlPullParserException {
		Date earliestDate = getEarliestDate(maximumDays);

		/*
		 * Parse atom XML to earthquakes.
		 */
		ArrayList<Earthquake> earthquakes = new ArrayList<Earthquake>();
		// Stays null until the first entry starts, so feed-level tags such as the feed's own title
		// are never parsed into an earthquake.
		Earthquake earthquake = null;
		try {
			XmlPullParser parser = createParser(is);
			int event;
			String tagName;
			do {
				// createParser leaves the parser on the feed start tag, so it must advance before
				// reading the event.
				parser.next();
				
				event = parser.getEventType();
				tagName = parser.getName();
				
				if (event == XmlPullParser.START_TAG) {
					if (TAG_ENTRY.equalsIgnoreCase(tagName)) {
						earthquake = new Earthquake();
					} else if (earthquake != null) {
						// The nextText calls in parseEarthquakeTag consume up to the child's end
						// tag, so that end tag is not seen here again.
						parseEarthquakeTag(parser, earthquake, tagName, location);
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (TAG_ENTRY.equalsIgnoreCase(tagName)) {
						if (shouldAddEarthquake(earthquake, minimumMagnitude, earliestDate, maximumDistance)) {
							earthquakes.add(earthquake);
							// The limit only stops the loop when it is reached exactly. A
							// maximumItems of 0 or less never matches, so every matching entry is
							// returned.
							if (earthquakes.size() == maximumItems) {
								// Returning from inside the try still runs the finally block, so
								// the stream is closed on every exit.
								return earthquakes;
							}
						}
					}
				}
			} while(event != XmlPullParser.END_DOCUMENT);
		} finally {
			is.close();
		}

		return earthquakes;
	}

	/**
	 * Returns the earliest date.
	 * 
	 * @param maximumDays maximum number of days back
	 * @return earliest date
	 */
	private Date getEarliestDate(int maximumDays) {
		Calendar calendar = Calendar.getInstance();
		// Uses the local calendar. For example, 7 days back from now gives the cutoff instant
		// compared against each entry's UTC date.
		calendar.add(Calendar.DAY_OF_MONTH, -maximumDays);
		return calendar.getTime();
	}
	
	/**
	 * Creates XML parser.
	 * 
	 * @param is input stream
	 * @return configured XML parser
	 * @throws IOException io exception related to connecting to HTTP
	 * @throws XmlPullParserException io exception related to parsing
	 */
	private XmlPullParser createParser(InputStream is) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName returns local names such as "point" instead of prefixed
		// ones, which the TAG_ constants rely on.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new InputStreamReader(is));

		XmlUtils.beginDocument(parser, TAG_FEED);
		
		return parser;
	}
	
	/**
	 * Parses the individual earthquake tag and store the value on the earthquake
	 * object that is passed.
	 * 
	 * @param parser xml parser
	 * @param earthquake earthquake being populated
	 * @param tagName current tag in xml being parsed
	 * @param location current location of device
	 */
	private void parseEarthquakeTag(XmlPullParser parser, Earthquake earthquake, String tagName, Location location) {
		// Any failure in one field is logged and leaves that field unset. The entry is still
		// judged by isComplete when it ends.
		try {
			if (TAG_ID.equalsIgnoreCase(tagName)) {
				parseId(earthquake, parser.nextText());
			} else if (TAG_TITLE.equalsIgnoreCase(tagName)) { 
				parseTitle(earthquake, parser.nextText());
			} else if (TAG_LINK.equalsIgnoreCase(tagName)) {
				// The link is read from its attributes, not its text, so the parser is not
				// advanced here.
				parseLink(earthquake, parser);
			} else if (TAG_SUMMARY.equalsIgnoreCase(tagName)) {
				parseSummary(earthquake, parser.nextText());
			} else if (TAG_POINT.equalsIgnoreCase(tagName)) {
				parsePoint(earthquake, location, parser.nextText());
			} else if (TAG_ELEV.equalsIgnoreCase(tagName)) {
				parseElev(earthquake, parser.nextText());
			}
		} catch (Exception e) {
			Log.w("Earthquake", "Unable to parse tag of earthquake atom file", e);
		}
	}
	
	/**
	 * Parses the ID of the earthquake and store in corresponding fields of earthquake.
	 * 
	 * @param earthquake data model to store
	 * @param id id to be parsed
	 */
	private void parseId(Earthquake earthquake, String id) {
		Matcher matcher = idPattern.matcher(id);
		if (matcher.matches()) {
			earthquake.source = matcher.group(1);
			earthquake.id = matcher.group(2);
		}
	}
	
	/**
	 * Parses the magnitude and region.
	 * 
	 * @param earthquake data model to store results into
	 * @param title title to be parsed
	 */
	private void parseTitle(Earthquake earthquake, String title) {
		Matcher matcher = titlePattern.matcher(title);
		// For example, "M 2.5 - 49km SSE of Angra do Heroismo" gives magnitude 2.5 and the region
		// "49km SSE of Angra do Heroismo". A title whose magnitude has no decimal point does not
		// match, and both fields stay unset.
		if (matcher.matches()) {
			earthquake.magnitude = Float.parseFloat(matcher.group(1));
			earthquake.region = stripShortDistance(matcher.group(2));
		}
	}
	
	/**
	 * Removes distance values of format 49km SSE of Angra do Heroismo to be just
	 * be Angra do Heroismo.
	 * 
	 * @param region region value
	 * @return stripped region value
	 */
	private String stripShortDistance(String region) {
		String strippedRegion = null;
		if (region != null) {
			Matcher distanceMatcher = distancePattern.matcher(region);
			// Only distances of one or two digits are stripped, so "123km N of X" is kept whole. A
			// null region stays null.
			if (distanceMatcher.matches()) {
				strippedRegion = distanceMatcher.group(1);
			} else {
				strippedRegion = region;
			}
		}
		return strippedRegion;
	}
	
	/**
	 * Parses the link for the alternate link for an HTML page that shows the earthquake information.
	 * 
	 * @param earthquake parsed earthquake
	 * @param parser xml parser
	 */
	private void parseLink(Earthquake earthquake, XmlPullParser parser) {
		String rel = parser.getAttributeValue(null, "rel");
		String type = parser.getAttributeValue(null, "type");
		// Only the alternate HTML link is kept. Any other link in the entry is ignored.
		if ("alternate".equals(rel) && "text/html".equals(type)) {
			earthquake.link = parser.getAttributeValue(null, "href");
		}
	}
	
	/**
	 * Gets the UTC date of the earthquake out of the summary.
	 * 
	 * @param earthquake parsed earthquake
	 * @param summary summary field
	 * @throws ParseException if the date in the summary cannot be parsed
	 */
	private void parseSummary(Earthquake earthquake, String summary) throws ParseException {
		Matcher matcher = summaryPattern.matcher(summary);
		// find is used instead of matches because the summary holds other HTML around the Time
		// entry.
		if (matcher.find()) {
			// The date format is set to UTC, and 'UTC' is a quoted literal that is not parsed as a
			// zone, so the result is the correct instant.
			earthquake.date = dateFormat.parse(matcher.group(1));
		}
	}
	
	/**
	 * Parse the point value to store latitude and longitude.
	 * 
	 * @param earthquake data model to store results into
	 * @param location current location
	 * @param point point to be parsed
	 */
	private void parsePoint(Earthquake earthquake, Location location, String point) {
		String[] latlon = point.split(" ");
		// Expects exactly "lat lon" separated by a single space. Any other split leaves the
		// position and distance unset.
		if (latlon.length == 2) {
			earthquake.latitude = Float.parseFloat(latlon[0]);
			earthquake.longitude = Float.parseFloat(latlon[1]);
			// The distance is fixed at parse time from the location passed in, so later location
			// changes do not update it.
			earthquake.distance = getEarthquakeDistance(location, earthquake);
		}
	}
	
	/**
	 * Gets the distance to the earthquake if there's a current location.
	 * 
	 * @param location current location
	 * @param earthquake earthquake
	 * @return distance if location available; -1 otherwise
	 */
	private float getEarthquakeDistance(Location location, Earthquake earthquake) {
		float distance = -1;
		if (location != null) {
			float[] results = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					earthquake.latitude, earthquake.longitude, results);
			// distanceBetween reports metres. For example, 12500 m gives 12.5 km.
			distance = results[0] / 1000;
		}
		return distance;
	}
	
	/**
	 * Parse the value of the elevation in meters to parse depth in km.
	 * 
	 * @param earthquake data model to store results into
	 * @param elev elevation to be parsed
	 */
	private void parseElev(Earthquake earthquake, String elev) {
		while (elev.startsWith("--")) elev = elev.substring(1);
		// Leading doubled minus signs were collapsed above. The elevation is in metres and is
		// negative below the surface, so "-10000" gives a depth of 10.0 km.
		earthquake.depth = Float.parseFloat(elev) / -1000;
	}
	
	/**
	 * Returns true if earthquake meets the specified constraints.
	 * 
	 * @param earthquake parsed earthquake
	 * @param minimumMagnitude minimum magnitude
	 * @param earliestDate earliest date
	 * @param maximumDistance maximum distance from your location in km
	 * @return true if earthquake meets specified constraints
	 */
	private boolean shouldAddEarthquake(Earthquake earthquake,
			float minimumMagnitude, Date earliestDate, float maximumDistance) {
		boolean shouldAdd = false;
		if (earthquake != null) {
			// Entries with missing fields are skipped and never filtered.
			if (!earthquake.isComplete()) {
				Log.w("Earthquake", "Incomplete data for earthquake entry");
			} else {
				shouldAdd = earthquake.meetsConstraints(minimumMagnitude, earliestDate, maximumDistance);
			}
		}
		return shouldAdd;
	}
}
