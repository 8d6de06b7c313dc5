/*
 * Robolectric tests of the single-earthquake screen, opened either by tapping the list's first row
 * or directly with an Earthquake in the intent. They check the text, the map and intensity image
 * tabs, and sharing with and without a short link. They also cover the menu actions, imperial
 * units, keeping the image across a configuration change, and finishing when no earthquake is
 * given.
 */
package com.pellelia.earthquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Date;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EarthquakeActivityTest {
    /**
     * Two feed rows; the assertions show Napa's 4.6, 38.00, -122.00 and depth 10.0 on screen, and
     * Napa, ten minutes old, is the first list row.
     */
    @Rule
    public Host.Served served = new Host.Served(
            "ci,c3,60,3.1,34.05,-118.25,8.0,Los Angeles",
            "nc,a1,10,4.6,38.00,-122.00,10.0,Napa");

    private static EarthquakeActivity open(Intent intent) throws Exception {
        EarthquakeActivity activity = Robolectric.buildActivity(EarthquakeActivity.class, intent).setup().get();
        Host.awaitTask(activity, "fetchIntensityMapTask");
        return activity;
    }

    /**
     * A depth of 16.09344 km is exactly 10 miles, so imperial units print 'Depth 10.0 mi'; a
     * distance of -1 leaves the 'away' part out of the location line.
     */
    private static Earthquake earthquake(String id, String region) {
        Earthquake earthquake = new Earthquake();
        earthquake.source = "nc";
        earthquake.id = id;
        earthquake.region = region;
        earthquake.date = new Date();
        earthquake.latitude = 38;
        earthquake.longitude = -122;
        earthquake.magnitude = 4.6f;
        earthquake.depth = 16.09344f;
        earthquake.distance = -1;
        return earthquake;
    }

    /**
     * The first row is Napa, the newest earthquake; tapping it starts the earthquake screen, and
     * its intent is replayed into a new activity.
     */
    private EarthquakeActivity openFirstRow() throws Exception {
        EarthquakesActivity list = Robolectric.buildActivity(EarthquakesActivity.class).setup().get();
        Host.awaitFetch();
        ListView listView = (ListView) list.findViewById(R.id.list);
        listView.performItemClick(null, 0, 0);
        return open(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void rowOpensTheEarthquakeWithItsMapAndIntensityImage() throws Exception {
        EarthquakeActivity activity = openFirstRow();
        assertEquals("4.6", ((TextView) activity.findViewById(R.id.magnitude)).getText().toString());
        assertEquals("Napa", ((TextView) activity.findViewById(R.id.region)).getText().toString());
        // Depth, distance and coordinates share one line; 44.9 km is also the distance the list
        // shows for Napa.
        assertEquals("Depth 10.0 km, 44.9 km away, 38.00, -122.00", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.date)).getText().toString().contains("minutes ago"));
        EarthquakeMapView map = Host.field(activity, "mapView");
        assertEquals(1, map.getOverlays().size());
        // The map is centred on the quake, where latitude 38 in microdegrees is 38000000, and one
        // overlay marks it.
        assertEquals(38000000, map.getMapCenter().getLatitudeE6());
        ImageView intensity = (ImageView) activity.findViewById(R.id.intensity);
        BitmapDrawable image = (BitmapDrawable) intensity.getDrawable();
        assertNotNull(image);
        // The downloaded intensity image is expected at 130 by 115 pixels.
        assertEquals(130, image.getBitmap().getWidth());
        assertEquals(115, image.getBitmap().getHeight());
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Tab 1 is the intensity image, and selecting it hides the map.
        tabs.setCurrentTab(1);
        assertEquals(View.VISIBLE, intensity.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void shareShortensTheLinkThenOffersAChooser() throws Exception {
        EarthquakeActivity activity = openFirstRow();
        shadowOf(activity).clickMenuItem(R.id.share);
        // A progress dialog covers the shortening request and is gone once the task ends.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.awaitTask(activity, "shortLinkAsyncTask");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("M 4.6 earthquake: Napa", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The message has the subject's text and ends with the short link in place of the event
        // page.
        assertTrue(text, text.startsWith("M 4.6 earthquake, Napa, ") && text.endsWith(" http://bit.ly/rs"));
    }

    @Test
    public void shareWithoutTheShortenerUsesTheFullLinkAndCutsTheRegionTo140() throws Exception {
        // With the server stopped the shortening returns null, so the long event page link is
        // used.
        served.server.stop();
        EarthquakeActivity activity = open(Utils.getEarthquakeIntent(RuntimeEnvironment.getApplication(),
                earthquake("a1", "A very long region name that goes on and on well past what one short message can carry")));
        shadowOf(activity).clickMenuItem(R.id.share);
        Host.awaitTask(activity, "shortLinkAsyncTask");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The message is cut to exactly 140 characters by shortening the region, while the link at
        // the end stays whole.
        assertEquals(text, 140, text.length());
        // The event page path joins source and id, so 'nc' + 'a1' gives nca1.
        assertTrue(text, text.startsWith("M 4.6 earthquake, A very long") && text.endsWith(" http://earthquake.usgs.gov/earthquakes/eventpage/nca1"));
    }

    @Test
    public void actionsOpenTheEventPagesAndToggleTheMapMode() throws Exception {
        EarthquakeActivity activity = openFirstRow();
        shadowOf(activity).clickMenuItem(R.id.link);
        assertEquals("http://earthquake.usgs.gov/earthquakes/eventpage/nca1", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.dyfi);
        // The dyfi item opens the same page with the #dyfi_form fragment.
        assertEquals("http://earthquake.usgs.gov/earthquakes/eventpage/nca1#dyfi_form", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.mapMode);
        assertTrue(((EarthquakeMapView) Host.field(activity, "mapView")).isSatellite());
        // After the switch to satellite, the menu item offers the other mode, so its title reads
        // Map.
        assertEquals("Map", ((MenuItem) Host.field(activity, "mapModeMenuItem")).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up finishes the screen instead of starting the list again.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noIntensityImageHidesTheTabsAndImperialUnitsShowMiles() throws Exception {
        // The units preference is written before the screen opens, since the location line is
        // built when it opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreferencesActivity.KEY_UNITS, "imperial").commit();
        // For id zz9 no intensity image is expected, so the tab host is hidden and only the
        // details remain.
        EarthquakeActivity activity = open(Utils.getEarthquakeIntent(RuntimeEnvironment.getApplication(), earthquake("zz9", "Nowhere")));
        assertEquals(View.GONE, activity.findViewById(android.R.id.tabhost).getVisibility());
        assertEquals("Depth 10.0 mi, 38.00, -122.00", ((TextView) activity.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void configurationChangeKeepsTheImageWithoutASecondDownload() throws Exception {
        ActivityController<EarthquakeActivity> controller = Robolectric.buildActivity(EarthquakeActivity.class,
                Utils.getEarthquakeIntent(RuntimeEnvironment.getApplication(), earthquake("a1", "Napa"))).setup();
        Host.awaitTask(controller.get(), "fetchIntensityMapTask");
        Bitmap image = ((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.intensity)).getDrawable()).getBitmap();
        // The server is stopped first, so a second download would fail and any image shown
        // afterwards must have been carried across the recreation.
        served.server.stop();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        EarthquakeActivity activity = controller.get();
        // The recreated screen has no fetch task and shows the very same Bitmap object, which the
        // destroyed screen did not recycle.
        assertNull(Host.field(activity, "fetchIntensityMapTask"));
        assertSame(image, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.intensity)).getDrawable()).getBitmap());
        assertFalse(image.isRecycled());
    }

    @Test
    public void withoutAnEarthquakeTheScreenFinishesAndIsDestroyed() {
        // create alone is enough here: without the earthquake extra, onCreate already calls
        // finish, and destroy afterwards must still run without error.
        ActivityController<EarthquakeActivity> controller = Robolectric.buildActivity(EarthquakeActivity.class).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
