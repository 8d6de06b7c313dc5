/*
 * Tests the USGS Atom source and its HTTP client without the live service. entry builds one Atom
 * entry whose summary may hold a Time row stamped with the current UTC time, and parse feeds four
 * such entries through getEarthquakes; other tests check the ShakeMap intensity URL, which summary
 * feed a magnitude and day count choose, XmlUtils.beginDocument on a wrong root, and that an HTTP
 * 500 fails a fetch.
 */
package com.pellelia.earthquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pellelia.earthquake.data.UsgsAtomEarthquakeSource;
import com.pellelia.net.XmlUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final UsgsAtomEarthquakeSource source = new UsgsAtomEarthquakeSource();

    private static String entry(String code, String title, boolean withTime) {
        // Formatting in UTC with Locale.US keeps the Time text the same on any machine's zone and
        // language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<entry><id>urn:earthquake-usgs-gov:us:" + code + "</id><title>" + title + "</title>"
                + "<summary type=\"html\"><![CDATA[<dl>" + (withTime ? "<dt>Time</dt><dd>" + format.format(new Date()) + "</dd>" : "")
                + "</dl>]]></summary><georss:point>10.5 20.5</georss:point><georss:elev>-5000</georss:elev></entry>";
    }

    private ArrayList<Earthquake> parse(int maximumItems) throws Exception {
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\"><title>t</title>"
                + entry("a1", "M 3.0 - 12km N of Somewhere", true)
                + entry("b2", "M 4 - No Decimal", true)
                + entry("c3", "M 5.0 - No Time", false)
                + entry("d4", "M 2.5 - Elsewhere", true) + "</feed>";
        // maximumItems of 0 gives no limit, as the first test shows: parse(0) keeps both usable
        // entries and parse(1) only one.
        return source.getEarthquakes(new ByteArrayInputStream(feed.getBytes("UTF-8")), 0, 1, 100000, null, maximumItems);
    }

    @Test
    public void parsingSkipsIncompleteEntriesAndStopsAtTheItemCount() throws Exception {
        // Of the four entries a1 and d4 are kept: b2's magnitude "4" has no decimal and c3 has no
        // Time row, and both are dropped.
        ArrayList<Earthquake> all = parse(0);
        assertEquals(2, all.size());
        // The region is the part of the title after the direction, so "12km N of Somewhere" gives
        // "Somewhere", and the network "us" comes from the id's urn.
        assertEquals("Somewhere", all.get(0).region);
        assertEquals("us", all.get(0).source);
        assertEquals(5.0f, all.get(0).depth, 0.001f);
        assertEquals(-1f, all.get(0).distance, 0f);
        assertEquals("d4", all.get(1).id);
        assertEquals(1, parse(1).size());
    }

    @Test
    public void intensityUrlMapsNetworksToShakeMapRegions() {
        Earthquake earthquake = new Earthquake();
        earthquake.id = "x1";
        // Each network code maps to a ShakeMap region in the path; "us" maps to "global", the
        // others as listed.
        String[][] regions = { { "us", "global" }, { "uw", "pn" }, { "ci", "sc" }, { "uu", "ut" }, { "nc", "nc" } };
        for (String[] region : regions) {
            earthquake.source = region[0];
            assertEquals("http://earthquake.usgs.gov/earthquakes/shakemap/" + region[1] + "/shake/x1/download/tvmap_bare.jpg",
                    earthquake.getIntensityUrl());
        }
    }

    @Test
    public void feedIsChosenByMagnitudeAndDays() {
        String base = "http://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/";
        // The feed is the highest threshold not above the magnitude, 4.5, 2.5, 1.0 or all, with
        // day or week: 3 gives 2.5, 2.4 gives 1.0, while 4.5 gives the week feed and 0.9 the day
        // feed whatever the day count.
        assertEquals(base + "4.5_week.atom", source.getHttpUrl(4.5f, 1));
        assertEquals(base + "2.5_day.atom", source.getHttpUrl(2.5f, 1));
        assertEquals(base + "2.5_week.atom", source.getHttpUrl(3f, 7));
        assertEquals(base + "1.0_week.atom", source.getHttpUrl(2.4f, 7));
        assertEquals(base + "1.0_day.atom", source.getHttpUrl(1f, 1));
        assertEquals(base + "all_day.atom", source.getHttpUrl(0.9f, 7));
    }

    @Test(expected = XmlPullParserException.class)
    public void documentMustBeginWithTheNamedElement() throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // The root is rss, not feed, so beginDocument must throw.
        parser.setInput(new StringReader("<?xml version=\"1.0\"?><rss><channel/></rss>"));
        XmlUtils.beginDocument(parser, "feed");
    }

    @Test
    public void serverErrorFailsTheFetch() throws Exception {
        // Port 0 takes any free port; each request gets status 500 and, with -1, no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // These JVM-wide properties send plain HTTP through the local server as a proxy, so the
        // USGS request reaches it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        try {
            // isModifiedSince must throw IOException; fail() throws an AssertionError, which the
            // catch does not take, so a normal return fails the test.
            new UsgsClient(0, 2.5f, 7, 100000, null, 0).isModifiedSince();
            fail();
        } catch (IOException expected) {
        } finally {
            server.stop(0);
        }
    }
}
