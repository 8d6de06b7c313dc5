package com.pellelia.earthquake;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The host's part for the start and the tests: the stand-in server as the http proxy, the
 * device's location, and waiting for background work.
 */
public final class Host {
    /** Also sets the device's clock to this machine's, which the feed's times are taken from. */
    public static StandInServer serve(File catalogue) throws IOException {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        StandInServer server = new StandInServer(catalogue, 0);
        server.start();
        server.useAsProxy();
        return server;
    }

    /**
     * For each test: a new EarthquakeManager, the stand-in server on a catalogue of the given
     * events, and the device in San Francisco.
     */
    public static class Served extends ExternalResource {
        private final String[] events;
        public File catalogue;
        public StandInServer server;

        public Served(String... events) {
            this.events = events;
        }

        @Override
        protected void before() throws Throwable {
            newManager();
            catalogue = catalogue(File.createTempFile("catalogue", ".csv"), events);
            server = serve(catalogue);
            locate(37.77, -122.42);
        }

        @Override
        protected void after() {
            server.stop();
            catalogue.delete();
        }
    }

    /** Writes a catalogue: header line, then one event a line. */
    public static File catalogue(File file, String... events) throws IOException {
        String header = "network,code,minutes_ago,magnitude,latitude,longitude,depth_km,place";
        Files.write(file.toPath(), (header + "\n" + String.join("\n", Arrays.asList(events)) + "\n").getBytes("UTF-8"));
        return file;
    }

    /** A last known network location, and no other provider. */
    public static void locate(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** A new EarthquakeManager for this test's Application, as at a new start of the app. */
    public static void newManager() throws Exception {
        Field instance = EarthquakeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the earthquake fetch has ended. */
    public static void awaitFetch() throws Exception {
        awaitTask(EarthquakeManager.getInstance(RuntimeEnvironment.getApplication()), "fetchTask");
    }

    /** Each row of the list as the screen shows it: magnitude, region and date line. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.magnitude)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.region)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.date)).getText());
        }
        return rows;
    }

    /** A private field of the app's, such as a screen's menu item. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Runs the main looper until a background task, kept in the named field, has ended; then the
     * device's clock catches up with this machine's.
     */
    public static void awaitTask(Object owner, String name) throws Exception {
        for (int i = 0; i < 400 && field(owner, name) != null; i++) {
            Thread.sleep(25);
            idle();
        }
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Host() {
    }
}
