/*
 * Gets a device location synchronously. A recent enough last-known fix is returned at once;
 * otherwise updates are requested on the main looper and the calling thread waits on a latch for
 * the first fix or the timeout. The overloads taking no provider only pick one, with coarse
 * accuracy by default, and defer to the provider-based method. Callbacks run on the main looper
 * while the caller waits, so waiting on the main thread would hold back the very fix it waits for.
 */
package com.pellelia.earthquake;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationClient {

    /**
     * A latch of count one: the first location is stored and releases the waiter, and the count
     * check makes later callbacks ignored.
     */
    private static class BlockingLocationListener implements LocationListener {

        private final CountDownLatch latch;
        private Location location;

        public BlockingLocationListener() {
            latch = new CountDownLatch(1);
        }

        /**
         * A negative timeout waits without limit, zero returns at once, and otherwise it waits up
         * to timeout milliseconds; if nothing arrived the result is null.
         */
        public Location getLocation(long timeout) throws InterruptedException {
            if (timeout < 0) {
                latch.await();
            } else {
                latch.await(timeout, TimeUnit.MILLISECONDS);
            }
            return location;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (latch.getCount() > 0) {
                this.location = location;
                latch.countDown();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

    }

    private final LocationManager locationManager;
    /**
     * Passed with each request so callbacks arrive on the main thread even though the calling
     * thread has no looper.
     */
    private final Looper looper;

    public LocationClient(Context context) {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        looper = context.getMainLooper();
    }

    /**
     * This is a blocking operation and must not be run on the main thread.
     */
    public Location getLocation(long maxAge, long timeout) throws InterruptedException {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        return getLocation(criteria, maxAge, timeout);
    }

    /**
     * This is a blocking operation and must not be run on the main thread.
     */
    public Location getLocation(Criteria criteria, long maxAge, long timeout) throws InterruptedException {
        // The true flag limits the choice to enabled providers; a null result makes the next
        // overload return null.
        String provider = locationManager.getBestProvider(criteria, true);
        return getLocation(provider, maxAge, timeout);
    }

    /**
     * This is a blocking operation and must not be run on the main thread.
     */
    public Location getLocation(String provider, long maxAge, long timeout) throws InterruptedException {
        Location location = null;

        // A missing or disabled provider returns null without waiting.
        if (provider != null && locationManager.isProviderEnabled(provider)) {
            // Check if last known location is good enough
            location = locationManager.getLastKnownLocation(provider);
            // A negative maxAge never accepts the cached fix as it is. E.g. with maxAge 60000 a
            // fix taken 45 s ago is returned, while one from 90 s ago goes on to a fresh request.
            if (location != null && maxAge >= 0) {
                long age = System.currentTimeMillis() - location.getTime();
                if (age <= maxAge) {
                    return location;
                }
            }

            // If not then get new location synchronously, falling back to the last known one
            BlockingLocationListener locationListener = new BlockingLocationListener();
            // A minimum time and distance of zero ask for the earliest fix.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener, looper);
            Location newLocation;
            try {
                newLocation = locationListener.getLocation(timeout);
            } finally {
                // Runs even if the wait is interrupted, so the listener does not stay registered.
                locationManager.removeUpdates(locationListener);
            }
            // On timeout the last-known fix, possibly stale or null, is returned instead.
            if (newLocation != null) {
                location = newLocation;
            }
        }

        return location;
    }

}
