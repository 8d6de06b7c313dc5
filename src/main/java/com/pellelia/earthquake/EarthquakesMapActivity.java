/*
 * Shows the earthquakes held by a shared EarthquakeManager on a map, which is hosted by embedding
 * the window of a separate map activity through the local activity manager. The manager's listener
 * drives the refresh menu state and feeds new earthquakes into one adapter that the map also draws
 * from. The map's click listener sends taps either straight to a detail screen or, when several
 * circles are hit, to a selection dialog. The map is attached on resume and detached on pause or
 * stop. Its center and zoom are saved to private preferences before detaching and reapplied after
 * attaching.
 */
package com.pellelia.earthquake;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class EarthquakesMapActivity extends SherlockActivityGroup {

    /**
     * Dialog id used by showDialog and matched in onCreateDialog; removeDialog with the same id
     * discards the cached dialog so the next selection builds a fresh one.
     */
    private static final int DIALOG_EARTHQUAKE_SELECT = 0;

    /**
     * Preference keys for the last map center, stored as integer microdegrees as GeoPoint reports
     * them, and for the zoom level.
     */
    private static final String PREF_MAP_CENTER_LATITUDE = "map_center_latitude";
    private static final String PREF_MAP_CENTER_LONGITUDE = "map_center_longitude";
    private static final String PREF_MAP_ZOOM = "map_zoom";

    /**
     * Bundle key for the adapter positions still waiting for a choice in the selection dialog.
     */
    private static final String STATE_CLICKED_EARTHQUAKES = "clicked_earthquakes";

    private EarthquakeManager manager;
    /**
     * Holds the current earthquakes; the map draws from it and click positions index into its
     * list, so a position is only meaningful against that list.
     */
    private EarthquakeAdapter adapter;
    /**
     * Null whenever the embedded map activity is not attached; addMap and removeMap keep this in
     * step with the content frame.
     */
    private EarthquakeMapView map;
    private View emptyView;
    private AdView adView;

    private EarthquakeMapView.OnEarthquakeClickListener onEarthquakeClickListener = new EarthquakeMapView.OnEarthquakeClickListener() {
        @Override
        public void onEarthquakeClick(ArrayList<Integer> positions) {
            onEarthquakeClicked(positions);
        };
    };

    /**
     * Receives manager callbacks only between onStart and onStop, where it is added and removed.
     */
    private EarthquakeManager.EarthquakeListener earthquakeListener = new EarthquakeManager.EarthquakeListener() {
        @Override
        public void onEarthquakesUpdating() {
            enableRefreshUi();
        }

        @Override
        public void onEarthquakesUpdated(boolean error) {
            disableRefreshUi();
            if (error) {
                Toast.makeText(EarthquakesMapActivity.this, R.string.error_loading, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onNewEarthquakes(ArrayList<Earthquake> earthquakes) {
            setEarthquakes(earthquakes);
        }
    };

    /**
     * These stay null until onCreateOptionsMenu runs, so every refresh or map-mode update checks
     * them first.
     */
    private MenuItem progressBarMenuItem;
    private MenuItem refreshMenuItem;
    private MenuItem mapModeMenuItem;

    /**
     * Positions into the adapter's list shown by the selection dialog; null when no dialog is
     * pending.
     */
    private ArrayList<Integer> clickedEarthquakes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = EarthquakeManager.getInstance(this);
        adapter = new EarthquakeAdapter(this, Utils.areUnitsMetric(this));

        initUi();
        // Restored here so the positions are in place before the framework rebuilds a saved dialog
        // through onCreateDialog.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.startSession(this);

        // The listener is added before the current list is read so later updates are not missed,
        // and the refresh UI is synced to whatever state the manager is already in.
        manager.addListener(earthquakeListener);
        setRefreshUi();
        setEarthquakes(manager.getEarthquakes());
        // Cached earthquakes are shown first, then the manager may start a refresh if it judges
        // the data stale.
        manager.refreshIfStale();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume after onCreate the map already exists from initUi and this does
        // nothing; after a pause it is rebuilt.
        addMap();
        // Needs a live map, so it must follow addMap.
        restoreMapPreferences();
        // The title is recomputed from the satellite state of the map now attached.
        setupMapModeMenuItem();
        UiUtils.onAdResume(adView);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved before removal because removeMap drops the map reference.
        saveMapPreferences();
        // When finishing, the map stays attached through the pause and onStop removes it.
        if (!isFinishing()) {
            removeMap();
        }
        UiUtils.onAdPause(adView);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A second removal point; it does nothing if onPause already removed the map, since
        // removeMap checks for null.
        removeMap();
        manager.removeListener(earthquakeListener);
        // With the listener gone no callback could hide the spinner, so it is cleared here.
        disableRefreshUi();

        Analytics.endSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiUtils.onAdDestroy(adView);
    }

    private void initUi() {
        setContentView(R.layout.earthquakes_map);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addMap();
        emptyView = findViewById(R.id.empty);

        adView = UiUtils.initAdView(this);
    }

    /**
     * Starts the map activity under the id "map" inside this group, takes its decor view, wires
     * the shared adapter and click listener into the map view and puts the decor into the content
     * frame. The null check keeps repeated calls from stacking a second copy.
     */
    private void addMap() {
        if (map == null) {
            Intent intent = new Intent(this, EarthquakeMapActivity.class);
            Window window = getLocalActivityManager().startActivity("map", intent);
            View decor = window.getDecorView();
            map = (EarthquakeMapView)decor.findViewById(R.id.map);
            map.setBuiltInZoomControls(true);
            map.setAdapter(adapter);
            map.setOnEarthquakeClickListener(onEarthquakeClickListener);
            FrameLayout content = (FrameLayout)findViewById(R.id.content);
            content.addView(decor);
        }
    }

    /**
     * Undoes addMap: empties the frame, unhooks listener and adapter, drops the reference and
     * destroys the embedded activities.
     */
    private void removeMap() {
        if (map != null) {
            FrameLayout content = (FrameLayout) findViewById(R.id.content);
            content.removeAllViews();
            map.setOnEarthquakeClickListener(null);
            map.setAdapter(null);
            map = null;
            getLocalActivityManager().removeAllActivities();
        }
    }

    /**
     * Called from both onStart and onCreateOptionsMenu because either may run first.
     */
    private void setRefreshUi() {
        if (manager.isRefreshing()) {
            enableRefreshUi();
        } else {
            disableRefreshUi();
        }
    }

    /**
     * While refreshing, the progress item takes the refresh item's place, and the refresh item is
     * also disabled so it cannot start a second refresh.
     */
    private void enableRefreshUi() {
        if (progressBarMenuItem != null) {
            progressBarMenuItem.setVisible(true);
        }
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            refreshMenuItem.setVisible(false);
        }
    }

    private void disableRefreshUi() {
        if (progressBarMenuItem != null) {
            progressBarMenuItem.setVisible(false);
        }
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
            refreshMenuItem.setVisible(true);
        }
    }

    /**
     * Requires a non-null map; it is only called from onPause before the map is removed.
     */
    private void saveMapPreferences() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        GeoPoint point = map.getMapCenter();
        editor.putInt(PREF_MAP_CENTER_LATITUDE, point.getLatitudeE6());
        editor.putInt(PREF_MAP_CENTER_LONGITUDE, point.getLongitudeE6());
        editor.putInt(PREF_MAP_ZOOM, map.getZoomLevel());
        // commit writes before returning, so the values are stored before the map is torn down.
        editor.commit();
    }

    private void restoreMapPreferences() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Defaults for the first run: a fixed center given in microdegrees and zoom level 3.
        GeoPoint point = new GeoPoint(
                prefs.getInt(PREF_MAP_CENTER_LATITUDE, 36149777),
                prefs.getInt(PREF_MAP_CENTER_LONGITUDE, -95993398));
        map.getController().setCenter(point);
        map.getController().setZoom(prefs.getInt(PREF_MAP_ZOOM, 3));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveEarthquakesState(outState);
    }

    private void saveEarthquakesState(Bundle state) {
        // Stores null when no dialog is pending, and restoring then yields null as well.
        state.putIntegerArrayList(STATE_CLICKED_EARTHQUAKES, clickedEarthquakes);
    }

    private void restoreState(Bundle state) {
        restoreEarthquakesState(state);
    }

    private void restoreEarthquakesState(Bundle state) {
        // The bundle is null on a fresh start, which leaves the field null.
        if (state != null) {
            clickedEarthquakes = state.getIntegerArrayList(STATE_CLICKED_EARTHQUAKES);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.earthquakes_map, menu);

        progressBarMenuItem = menu.findItem(R.id.progressBarMenuItem);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The items exist now, so this covers the case where onStart ran before the menu was
        // built.
        setRefreshUi();

        mapModeMenuItem = menu.findItem(R.id.mapMode);
        setupMapModeMenuItem();

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_EARTHQUAKE_SELECT:
                // Returns null when no positions are pending.
                dialog = onCreateEarthquakeSelectDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private void setupMapModeMenuItem() {
        if (mapModeMenuItem != null && map != null) {
            // The title names the mode the item would switch to: the map-mode string while
            // satellite is on, the satellite-mode string while it is off.
            mapModeMenuItem.setTitle(map.isSatellite() ? R.string.map_mode : R.string.satellite_mode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Home and list both just finish this activity, returning to the screen beneath it.
            case android.R.id.home:
                onHomeClicked(null);
                handled = true;
                break;
            case R.id.list:
                onListClicked(null);
                handled = true;
                break;
            case R.id.mapMode:
                onMapModeMenuItemClicked();
                handled = true;
                break;
            case R.id.settings:
                onSettingsMenuItemClicked();
                handled = true;
                break;
            case R.id.about:
                onAboutMenuItemClicked();
                handled = true;
                break;
            case R.id.refresh:
                onRefreshClicked(null);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public void onHomeClicked(View view) {
        Analytics.trackEvent("Home", "Screen", "Earthquakes Map");
        finish();
    }

    public void onRefreshClicked(View view) {
        Analytics.trackEvent("Refresh", "Screen", "Earthquakes Map");
        manager.refresh();
    }

    public void onListClicked(View view) {
        Analytics.trackEvent("List");
        finish();
    }

    /**
     * Turns an adapter position into its Earthquake.
     */
    private void onEarthquakeClicked(int index) {
        onEarthquakeClicked(adapter.getEarthquakes().get(index));
    }

    /**
     * A null earthquake is ignored; otherwise the tap is logged with its source id and the detail
     * intent from Utils is started.
     */
    private void onEarthquakeClicked(Earthquake earthquake) {
        if (earthquake != null) {
            Analytics.trackEvent("Earthquake", "Screen", "Earthquakes Map",
                    "Earthquake", earthquake.getSourceId());
            startActivity(Utils.getEarthquakeIntent(this, earthquake));
        }
    }

    /**
     * A single hit opens its detail directly, e.g. [4] opens position 4, while [2, 5] is stored
     * and the chooser is shown. The list goes into a field because onCreateDialog receives only an
     * id.
     */
    private void onEarthquakeClicked(ArrayList<Integer> clickedEarthquakes) {
        if (clickedEarthquakes.size() == 1) {
            onEarthquakeClicked(clickedEarthquakes.get(0));
        } else {
            this.clickedEarthquakes = clickedEarthquakes;
            showDialog(DIALOG_EARTHQUAKE_SELECT);
        }
    }

    /**
     * Copies the pending positions' earthquakes into a new list behind a second adapter, so dialog
     * index i maps to earthquakes.get(i), not to a position in the map's adapter.
     */
    private Dialog onCreateEarthquakeSelectDialog() {
        Dialog dialog = null;

        if (clickedEarthquakes != null) {
            final ArrayList<Earthquake> earthquakes = new ArrayList<Earthquake>(clickedEarthquakes.size());
            for (int position : clickedEarthquakes) {
                earthquakes.add(adapter.getEarthquakes().get(position));
            }

            // Shadows the field; the dialog's adapter shows only the hit subset.
            final EarthquakeAdapter adapter = new EarthquakeAdapter(this, Utils.areUnitsMetric(this));
            adapter.setEarthquakes(earthquakes);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_select_earthquake_title);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // Both picking and cancelling go through this, so the cached dialog is
                    // discarded and the positions cleared before the detail opens.
                    onDestroyEarthquakesSelectDialog();
                    Earthquake earthquake = earthquakes.get(index);
                    onEarthquakeClicked(earthquake);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDestroyEarthquakesSelectDialog();
                }
            });

            dialog = builder.create();
        }

        return dialog;
    }

    private void onDestroyEarthquakesSelectDialog() {
        clickedEarthquakes = null;
        // Without this, the next showDialog would reuse the old dialog and its old list instead of
        // calling onCreateDialog with the new positions.
        removeDialog(DIALOG_EARTHQUAKE_SELECT);
    }

    private void onMapModeMenuItemClicked() {
        // The event records the mode being switched to.
        Analytics.trackEvent("Map mode", "Screen", "Earthquakes Map", "Mode",
                map.isSatellite() ? "Map" : "Satellite");
        map.setSatellite(!map.isSatellite());
        setupMapModeMenuItem();
    }

    private void onSettingsMenuItemClicked() {
        Analytics.trackEvent("Settings", "Screen", "Earthquakes Map");
        startActivity(Utils.getSettingsIntent(EarthquakesMapActivity.this));
    }

    private void onAboutMenuItemClicked() {
        Analytics.trackEvent("About", "Screen", "Earthquakes Map");
        startActivity(Utils.getAboutIntent(EarthquakesMapActivity.this));
    }

    private void setEarthquakes(ArrayList<Earthquake> earthquakes) {
        adapter.setEarthquakes(earthquakes);
        // The empty view shows only for a non-null empty list; a null list hides it, as a
        // non-empty one does.
        boolean showEmpty = earthquakes != null && earthquakes.isEmpty();
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    }

}
