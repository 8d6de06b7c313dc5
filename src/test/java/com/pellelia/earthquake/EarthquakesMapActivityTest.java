/*
 * Tests the earthquake map screen under Robolectric against a catalogue of three served events.
 * openMap reaches the map the way a user does: the list activity fetches, its map menu item is
 * clicked, and the intent it starts is used to build the map activity. tap turns a latitude and
 * longitude into screen pixels, sends a down and an up there, then moves the main looper's clock
 * on so the single tap is confirmed. The tests cover a tap on one circle, a tap where circles
 * overlap (a chooser), a miss, a double tap, keeping the centre and zoom across starts, and the
 * menu.
 */
package com.pellelia.earthquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EarthquakesMapActivityTest {
    /**
     * Host.Served gives each test a fresh EarthquakeManager, a temporary catalogue of these rows
     * and the device in San Francisco; columns follow Host's header, so Los Angeles is magnitude
     * 3.1 at 34.05,-118.25, Alaska 5.0 at 61,-150 and Napa 4.6 at 38,-122.
     */
    @Rule
    public Host.Served served = new Host.Served(
            "ci,c3,60,3.1,34.05,-118.25,8.0,Los Angeles",
            "ak,d4,30,5.0,61.00,-150.00,30.0,Alaska",
            "nc,a1,10,4.6,38.00,-122.00,10.0,Napa");

    /**
     * awaitFetch comes before the menu click so the list's fetch has ended first; the map is then
     * built from the very intent the list started, so its extras reach the map screen.
     */
    private ActivityController<EarthquakesMapActivity> openMap() throws Exception {
        EarthquakesActivity list = Robolectric.buildActivity(EarthquakesActivity.class).setup().get();
        Host.awaitFetch();
        shadowOf(list).clickMenuItem(R.id.map);
        return Robolectric.buildActivity(EarthquakesMapActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    private static void tap(EarthquakeMapView map, double latitude, double longitude) {
        // GeoPoint takes microdegrees, so 61 becomes 61000000; passing null makes toPixels
        // allocate the Point.
        Point point = map.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart on the same pixel form one tap for the map's gesture
        // detector.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // A single tap is only confirmed once the double-tap timeout passes with no second down,
        // so the clock must move past it or no onTap runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String region(Intent intent) {
        return ((Earthquake) intent.getParcelableExtra(EarthquakeActivity.EXTRA_EARTHQUAKE)).region;
    }

    @Test
    public void tapsOnCirclesOpenTheirEarthquake() throws Exception {
        EarthquakesMapActivity activity = openMap().get();
        EarthquakeMapView map = Host.field(activity, "map");
        // Alaska is far from the other two events, so this tap hits one circle and its earthquake
        // opens straight away.
        tap(map, 61, -150);
        assertEquals("Alaska", region(shadowOf(activity).getNextStartedActivity()));

        // The point 36,-120 lies between Los Angeles and Napa, and both circles cover it at this
        // zoom, so a chooser lists the two; the test expects Los Angeles at index 1.
        tap(map, 36, -120);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.dialog_select_earthquake_title), chooser.getTitle().toString());
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        chooser.clickOnItem(1);
        assertEquals("Los Angeles", region(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void tapOutsideEveryCircleOpensNothingAndDoubleTapZoomsIn() throws Exception {
        EarthquakesMapActivity activity = openMap().get();
        EarthquakeMapView map = Host.field(activity, "map");
        // 10,-60 lies far from every event, so neither an activity nor a dialog may appear.
        tap(map, 10, -60);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Two down/up pairs 100 ms apart at Alaska, with no idling between them, make a double
        // tap; the zoom should rise from 3 to 4 and Alaska stay under the finger, within 1 pixel
        // for rounding.
        Point point = map.getProjection().toPixels(new GeoPoint(61000000, -150000000), null);
        long time = SystemClock.uptimeMillis();
        for (long t : new long[] { time, time + 100 }) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, point.x, point.y, 0));
        }
        assertEquals(4, map.getZoomLevel());
        Point after = map.getProjection().toPixels(new GeoPoint(61000000, -150000000), null);
        assertTrue(after + " " + point, Math.abs(after.x - point.x) <= 1 && Math.abs(after.y - point.y) <= 1);
    }

    @Test
    public void centreAndZoomAreKeptForTheNextStart() throws Exception {
        ActivityController<EarthquakesMapActivity> controller = openMap();
        EarthquakeMapView map = Host.field(controller.get(), "map");
        // Zoom 3 and this centre latitude are what the app picks for this catalogue on a first
        // start.
        assertEquals(3, map.getZoomLevel());
        assertEquals(36149777, map.getMapCenter().getLatitudeE6());
        map.getController().setZoom(6);
        map.getController().setCenter(new GeoPoint(40000000, -100000000));
        // Taking the activity down lets it store its view; the next activity is built with no
        // intent, so zoom 6 and 40,-100 can only come from that store.
        controller.pause().stop().destroy();

        map = Host.field(Robolectric.buildActivity(EarthquakesMapActivity.class).setup().get(), "map");
        assertEquals(6, map.getZoomLevel());
        assertEquals(40000000, map.getMapCenter().getLatitudeE6());
        assertEquals(-100000000, map.getMapCenter().getLongitudeE6());
    }

    @Test
    public void menuTogglesSatelliteAndListFinishes() throws Exception {
        EarthquakesMapActivity activity = openMap().get();
        // After switching to satellite, the menu item's title should offer the way back, "Map".
        shadowOf(activity).clickMenuItem(R.id.mapMode);
        assertTrue(((EarthquakeMapView) Host.field(activity, "map")).isSatellite());
        assertEquals("Map", ((MenuItem) Host.field(activity, "mapModeMenuItem")).getTitle().toString());
        // The list item is expected to finish the map rather than start a list.
        shadowOf(activity).clickMenuItem(R.id.list);
        assertTrue(activity.isFinishing());
    }
}
