/*
 * Robolectric tests of the earthquake list: rows built from the served feed and the filters, and
 * the refresh cycle with its progress item. They also cover conditional fetches answered with 304,
 * errors that leave the list alone, the cached list on a later start, and settings changes that
 * refetch or only redraw.
 */
package com.pellelia.earthquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EarthquakesActivityTest {
    /**
     * Three feed rows; the assertions show the default filters keeping Napa and Los Angeles and
     * dropping Oakland's M 1.2, with Napa (ten minutes old) before Los Angeles (ninety).
     */
    @Rule
    public Host.Served served = new Host.Served(
            "ci,c3,90,3.1,34.05,-118.25,8.0,Los Angeles",
            "nc,b2,20,1.2,37.80,-122.30,5.0,Oakland",
            "nc,a1,10,4.6,38.00,-122.00,10.0,Napa");

    private EarthquakesActivity start() throws Exception {
        EarthquakesActivity activity = Robolectric.buildActivity(EarthquakesActivity.class).setup().get();
        Host.awaitFetch();
        return activity;
    }

    @Test
    public void listShowsTheFeedsEarthquakesAboveTheFilterNewestFirst() throws Exception {
        List<String> rows = Host.rows((ListView) start().findViewById(R.id.list));
        assertEquals(2, rows.size());
        // The minute count may read 9 or 10 depending on when the row is drawn; the distance comes
        // from the device's location, with Napa 44.9 km away.
        assertTrue(rows.get(0), rows.get(0).matches("4\\.6  Napa  (9|10) minutes ago, .*, 44\\.9 km away"));
        // Ninety minutes shows as '1 hour ago', and the distance is only matched loosely as 55x.x
        // km.
        assertTrue(rows.get(1), rows.get(1).matches("3\\.1  Los Angeles  1 hour ago, .*, 55\\d\\.\\d km away"));
    }

    @Test
    public void withoutALocationRowsShowOnlyTheDate() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders()) {
            // With every provider off, no location is known, so rows end after the date with no
            // distance.
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        List<String> rows = Host.rows((ListView) start().findViewById(R.id.list));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("4\\.6  Napa  \\d+ minutes ago, [^,]*"));
    }

    @Test
    public void refreshShowsProgressKeepsAnUnchangedListAndShowsAChangedOne() throws Exception {
        EarthquakesActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.list);
        MenuItem progress = Host.field(activity, "progressBarMenuItem");
        MenuItem refresh = Host.field(activity, "refreshMenuItem");
        assertFalse(progress.isVisible());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While refreshing, the progress item takes the place of the refresh item, and they swap
        // back once the fetch ends.
        assertTrue(progress.isVisible());
        assertFalse(refresh.isVisible());
        Host.awaitFetch();
        assertFalse(progress.isVisible());
        assertTrue(refresh.isVisible());
        // An unchanged feed leaves the same two rows.
        assertEquals(2, list.getAdapter().getCount());

        Host.catalogue(served.catalogue, "nc,a1,10,4.6,38.00,-122.00,10.0,Napa", "ak,d4,5,5.0,61.0,-150.0,30.0,Alaska");
        // A Last-Modified later than the first fetch's makes the server send the new body instead
        // of 304.
        served.catalogue.setLastModified(System.currentTimeMillis() + 5000);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.awaitFetch();
        assertTrue(Host.rows(list).get(0).startsWith("5.0  Alaska"));
        // The new feed also yields two rows, with Alaska first because it is five minutes old; no
        // toast appears on success.
        assertEquals(2, list.getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unchangedFeedGets304AndKeepsTheList() throws Exception {
        EarthquakesActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.list);
        Host.catalogue(served.catalogue, "nc,a1,10,4.6,38.00,-122.00,10.0,Napa");
        // Moving Last-Modified 60 s earlier makes the server answer 304 to the If-Modified-Since
        // it receives, so the one-row catalogue is never read and two rows stay.
        served.catalogue.setLastModified(served.catalogue.lastModified() - 60000);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.awaitFetch();
        assertEquals(2, list.getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRefreshKeepsTheListAndShowsTheError() throws Exception {
        EarthquakesActivity activity = start();
        // Stopping the server makes the fetch fail; the list keeps its rows and the error string
        // is shown as a toast.
        served.server.stop();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.awaitFetch();
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextStartShowsTheCachedListWithoutFetching() throws Exception {
        start();
        // After Host.newManager, with the server down, a fetch would fail, so the rows can only
        // come from the first start's cached list, and no refresh is running.
        served.server.stop();
        Host.newManager();
        EarthquakesActivity activity = Robolectric.buildActivity(EarthquakesActivity.class).setup().get();
        assertFalse(EarthquakeManager.getInstance(activity).isRefreshing());
        List<String> rows = Host.rows((ListView) activity.findViewById(R.id.list));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("4.6  Napa"));
    }

    @Test
    public void filterChangesInSettingsClearAndFetchAgain() throws Exception {
        EarthquakesActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(activity).clickMenuItem(R.id.settings);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // M 4.5 leaves only Napa; storing the value is enough for the list to fetch again.
        setting(settings, PreferencesActivity.KEY_MAGNITUDE_FILTER, "4.5");
        Host.awaitFetch();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Host.rows(list).get(0).startsWith("4.6  Napa"));

        setting(settings, PreferencesActivity.KEY_MAGNITUDE_FILTER, "0");
        // Magnitude 0 brings Oakland back and 100 km drops Los Angeles, more than 550 km away;
        // rows stay newest first, Napa at 10 minutes before Oakland at 20.
        setting(settings, PreferencesActivity.KEY_DISTANCE_FILTER, "100");
        Host.awaitFetch();
        List<String> rows = Host.rows(list);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("4.6  Napa"));
        assertTrue(rows.get(1).startsWith("1.2  Oakland"));
    }

    @Test
    public void imperialUnitsShowMilesWhenTheListComesBack() throws Exception {
        ActivityController<EarthquakesActivity> controller = Robolectric.buildActivity(EarthquakesActivity.class).setup();
        Host.awaitFetch();
        controller.pause().stop();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        setting(settings, PreferencesActivity.KEY_UNITS, "imperial");
        // No fetch is awaited: coming back to the screen is enough to redraw the same rows in
        // miles, for example Napa's 44.9 km / 1.609344 = 27.9 mi.
        controller.restart().resume();
        List<String> rows = Host.rows((ListView) controller.get().findViewById(R.id.list));
        assertTrue(rows.get(0), rows.get(0).endsWith(", 27.9 mi away"));
        settings.finish();
    }

    /**
     * setValue stores the string under the key as the settings screen would, and the list reacts
     * to that change.
     */
    @SuppressWarnings("deprecation")
    private static void setting(PreferencesActivity settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }
}
