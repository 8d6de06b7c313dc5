/*
 * Shows one earthquake taken from the launching intent: magnitude, region, location, a relative
 * date, and two tabs that switch between an embedded map and a downloaded intensity image. The
 * options menu offers sharing, opening the event and DYFI links, switching between satellite and
 * map mode, settings and about. onCreate builds the views, restores any intensity bitmap retained
 * across a configuration change, and then binds the fields; binding starts a background download
 * only if the image view is still empty. The image view owns the intensity bitmap, which is
 * recycled when it is replaced or when the activity is destroyed for good. While resumed, a
 * handler refreshes the relative date every minute, and sharing may first run a background
 * link-shortening task that calls share again once it finishes.
 */
package com.pellelia.earthquake;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.pellelia.net.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

public class EarthquakeActivity extends SherlockActivityGroup {
  /**
   * Intent extra key under which the caller must put a parcelable Earthquake; without it onCreate
   * finishes at once and builds no views.
   */
  static final String EXTRA_EARTHQUAKE = "earthquake";

  /**
   * Only the key's presence is checked on restore, and it is written only while the intensity tab
   * is current.
   */
  private static final String STATE_VIEW_INTENSITY = "state_view_intensity";

  private AdView adView;
  private Earthquake earthquake;
  /**
   * Non-null while a shortening request is running, so startShortLinkAsyncTask will not start a
   * second one; the task clears it when it completes or is cancelled.
   */
  private ShortLinkAsyncTask shortLinkAsyncTask;
  /**
   * Non-null while the intensity download runs; onCreateOptionsMenu reads it because the menu can
   * be created after the task has started.
   */
  private FetchIntensityMapTask fetchIntensityMapTask;
  /**
   * Null until the options menu exists, which is why the progress helpers check it before use.
   */
  private MenuItem progressBarMenuItem;
  private MenuItem mapModeMenuItem;

  private TextView magnitudeTextView;
  private TextView regionTextView;
  private TextView locationTextView;
  private TextView dateTextView;
  private TabHost tabHost;
  private EarthquakeMapView mapView;
  private ImageView intensityImageView;

  private TabChangeListener tabChangedListener = new TabChangeListener();
  private Handler updateDatesHandler = new Handler();
  /**
   * Posted once by onResume, it runs immediately and then reschedules itself each minute; onPause
   * removes the pending post, so no refresh happens while paused.
   */
  private Runnable updateDatesRunnable = new Runnable() {
    @Override
    public void run() {
      updateDates();
      updateDatesHandler.postDelayed(updateDatesRunnable, DateUtils.MINUTE_IN_MILLIS);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    earthquake = getIntent().getParcelableExtra(EXTRA_EARTHQUAKE);
    if (earthquake == null) {
      finish();
    } else {
      initUi();
      // Restoring comes before binding so that bindIntensity finds a retained drawable and skips a
      // new download.
      restoreIntensityState(savedInstanceState);
      // The map is centred and zoomed only on a fresh start, when there is no saved state.
      bindEarthquake(savedInstanceState == null);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Rebuilds the location text from the current earthquake fields when the activity returns from
    // being stopped.
    bindLocation();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    startUpdatingDates();
    UiUtils.onAdResume(adView);
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopUpdatingDates();
    // The hosted map activity is torn down only when this activity is really finishing, not on an
    // ordinary pause.
    if (isFinishing()) {
      removeMap();
    }
    // Cancelling dismisses the progress dialog and makes the task ignore its result, so a share
    // started before the pause does not open a chooser later.
    stopShortLinkAsyncTask();
    UiUtils.onAdPause(adView);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.endSession(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels the download and clears the task field, so no result is delivered to this instance.
    cancelFetchIntensityMap();
    // A configuration change hands the same bitmap to the next instance through
    // onRetainNonConfigurationInstance. Recycling it here would break the restored image view.
    // Without an earthquake no UI was built, so there is no image view.
    if ((intensityImageView != null) && (getChangingConfigurations() == 0)) {
      clearIntensityImage();
    }
    UiUtils.onAdDestroy(adView);
  }

  /**
   * Tabs are built before addMap and the image view lookup, and setEarthquakeViewMode needs all
   * three to be set before any tab change.
   */
  private void initUi() {
    setContentView(R.layout.earthquake);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    magnitudeTextView = (TextView) findViewById(R.id.magnitude);
    regionTextView = (TextView) findViewById(R.id.region);
    locationTextView = (TextView) findViewById(R.id.location);
    dateTextView = (TextView) findViewById(R.id.date);
    initTabs();
    addMap();
    intensityImageView = (ImageView) findViewById(R.id.intensity);

    adView = UiUtils.initAdView(this);
  }

  private void initTabs() {
    LayoutInflater layoutInflater =
        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    tabHost = (TabHost) findViewById(android.R.id.tabhost);
    tabHost.setup();

    // The tab contents are placeholders; the real map and image live in the content frame and are
    // shown or hidden by setEarthquakeViewMode.
    TabHost.TabContentFactory tabContentFactory = new EmptyTabContentFactory();

    TextView tabIndicator = (TextView) layoutInflater.inflate(R.layout.tab, null);
    tabIndicator.setText(R.string.map);
    TabHost.TabSpec tabSpec = tabHost.newTabSpec("map")
        .setIndicator(tabIndicator)
        .setContent(tabContentFactory);
    tabHost.addTab(tabSpec);

    tabIndicator = (TextView) layoutInflater.inflate(R.layout.tab, null);
    tabIndicator.setText(R.string.intensity);
    tabSpec = tabHost.newTabSpec("intensity")
        .setIndicator(tabIndicator)
        .setContent(tabContentFactory);
    tabHost.addTab(tabSpec);

    // The listener is attached only after both tabs are added, so setting up the tabs triggers no
    // analytics and does not touch mapView, which is still null at this point.
    tabHost.setOnTabChangedListener(tabChangedListener);
  }

  /**
   * Starts EarthquakeMapActivity inside this activity group under the id "map" and moves its decor
   * view into the content frame; the mapView check makes repeated calls do nothing.
   */
  private void addMap() {
    if (mapView == null) {
      Intent intent = new Intent(this, EarthquakeMapActivity.class);
      Window window = getLocalActivityManager().startActivity("map", intent);
      View mapLayout = window.getDecorView();
      mapView = (EarthquakeMapView) mapLayout.findViewById(R.id.map);
      mapView.setBuiltInZoomControls(true);

      FrameLayout content = (FrameLayout) findViewById(R.id.content);
      content.addView(mapLayout);
    }
  }

  /**
   * Undoes addMap: the hosted decor view must be looked up through getActivity("map") before
   * removeAllActivities destroys that activity.
   */
  private void removeMap() {
    if (mapView != null) {
      FrameLayout content = (FrameLayout) findViewById(R.id.content);
      content.removeView(getLocalActivityManager().getActivity("map").getWindow().getDecorView());
      mapView = null;
      getLocalActivityManager().removeAllActivities();
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // The retained Instance carries the current intensity bitmap to the next instance, so a
    // rotation does not download it again.
    Instance instance = new Instance();
    saveIntensityInstance(instance);
    return instance;
  }

  private void saveIntensityInstance(Instance instance) {
    BitmapDrawable intensityDrawable =
        (BitmapDrawable) intensityImageView.getDrawable();
    if (intensityDrawable != null) {
      instance.hasIntensity = true;
      instance.intensityImage = intensityDrawable.getBitmap();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveIntensityState(outState);
  }

  private void saveIntensityState(Bundle outState) {
    // Map mode (tab 0) is the default after setup, so only intensity mode needs recording.
    if (!getEarthquakeViewMode()) {
      outState.putBoolean(STATE_VIEW_INTENSITY, true);
    }
  }

  /**
   * setIntensityImage also hides the tab host when the retained bitmap is null; the intensity tab
   * is selected again only if a bitmap exists and the saved state recorded intensity mode.
   */
  private void restoreIntensityState(Bundle savedInstanceState) {
    Instance instance = (Instance) getLastNonConfigurationInstance();
    if ((instance != null) && instance.hasIntensity) {
      setIntensityImage(instance.intensityImage);

      if ((instance.intensityImage != null)
          && (savedInstanceState != null)
          && savedInstanceState.containsKey(STATE_VIEW_INTENSITY)) {
        setEarthquakeViewMode(false);
      }

      // Don't need garbage anymore.
      instance.intensityImage = null;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getSupportMenuInflater().inflate(R.menu.earthquake, menu);
    progressBarMenuItem = menu.findItem(R.id.progressBarMenuItem);
    // The menu can be created before, during or after the download, so the progress item follows
    // the task's current state.
    if (fetchIntensityMapTask == null) {
      disableIntensityFetchUi();
    } else {
      enableIntensityFetchUi();
    }
    mapModeMenuItem = menu.findItem(R.id.mapMode);
    setupMapModeMenuItem();
    return true;
  }

  /**
   * The title names the mode a tap switches to: in satellite view it offers map mode, otherwise
   * satellite. The item is hidden and disabled while the map is hidden.
   */
  private void setupMapModeMenuItem() {
    if (mapModeMenuItem != null) {
      // Menu item is visible when map is visible
      boolean mapVisible = (mapView.getVisibility() == View.VISIBLE);
      if (mapVisible) {
        mapModeMenuItem.setTitle(mapView.isSatellite() ?
            R.string.map_mode : R.string.satellite_mode);
      }
      mapModeMenuItem.setEnabled(mapVisible);
      mapModeMenuItem.setVisible(mapVisible);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items return true; unknown ids go to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        onHomeClicked(null);
        break;
      case R.id.share:
        onShareClicked(null);
        break;
      case R.id.link:
        onLinkClicked();
        break;
      case R.id.dyfi:
        onDyfiClicked();
        break;
      case R.id.mapMode:
        onMapModeClicked();
        break;
      case R.id.settings:
        onSettingsClicked();
        break;
      case R.id.about:
        onAboutClicked();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * The View parameter is unused, and onOptionsItemSelected passes null.
   */
  public void onHomeClicked(View view) {
    Analytics.trackEvent("Home", "Screen",
        "Earthquake");
    finish();
  }

  public void onShareClicked(View view) {
    Analytics.trackEvent("Share", "Earthquake",
        earthquake.getSourceId());
    share();
  }

  private void onMapModeClicked() {
    // The recorded mode is the one being switched to, read before toggleMapMode flips it.
    Analytics.trackEvent("Map mode", "Screen",
        "Earthquake",
        "Mode", mapView.isSatellite() ?
        "Map" : "Satellite");
    toggleMapMode();
  }

  private void onLinkClicked() {
    Analytics.trackEvent("Link", "Earthquake",
        earthquake.getSourceId());
    openLink();
  }

  private void onDyfiClicked() {
    Analytics.trackEvent("DYFI", "Earthquake",
        earthquake.getSourceId());
    openDyfi();
  }

  private void onSettingsClicked() {
    Analytics.trackEvent("Settings", "Screen",
        "Earthquake");
    showSettings();
  }

  private void onAboutClicked() {
    Analytics.trackEvent("About", "Screen",
        "Earthquake");
    showAbout();
  }

  public void onMapTabClicked() {
    Analytics.trackEvent("Map/Intensity",
        "Mode", "Map",
        "Earthquake", earthquake.getSourceId());
    setEarthquakeViewMode(true);
  }

  public void onIntensityTabClicked() {
    Analytics.trackEvent("Map/Intensity",
        "Mode", "Intensity",
        "Earthquake", earthquake.getSourceId());
    setEarthquakeViewMode(false);
  }

  private void share() {
    share(true);
  }

  /**
   * With getShortLink true and no cached short link, this only starts the task and returns; the
   * task stores its result and calls share(false), which uses the long link from getLink if the
   * shortened link came back null.
   */
  private void share(boolean getShortLink) {
    if (getShortLink && (earthquake.shortLink == null)) {
      // If the short link is not set (how ironic) get the short link first
      startShortLinkAsyncTask();
    } else {
      String region = earthquake.region;
      String subject = getString(R.string.share_subject, earthquake.magnitude, region);

      String depth = Utils.getDistanceString(this, earthquake.depth);
      String date = DateUtils.formatDateTime(this, earthquake.date.getTime(),
          DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
          DateUtils.FORMAT_ABBREV_ALL);
      String link = (earthquake.shortLink != null) ? earthquake.shortLink : earthquake.getLink();

      // Truncate the region so that the full share text does not exceed
      // 140 characters
      String msg1 = getString(R.string.share_text_1, earthquake.magnitude);
      String msg2 = getString(R.string.share_text_2, date, depth, earthquake.latitude, earthquake.longitude, link);
      // For example, if msg1 is 10 characters and msg2 is 100, maxLength is 30 and a 45-character
      // region is cut to its first 30; if msg1 and msg2 together already exceed 140, the floor of
      // 0 empties the region instead of passing a negative index to substring.
      int maxLength = Math.max(140 - (msg1.length() + msg2.length()), 0);
      if (region.length() > maxLength) {
        region = region.substring(0, maxLength);
      }
      String text = msg1 + region + msg2;

      Intent share = ShareCompat.IntentBuilder.from(this)
          .setType("text/plain")
          .setSubject(subject)
          .setText(text)
          .getIntent();
      startActivity(Intent.createChooser(share, getString(R.string.share_chooser_title)));
    }
  }

  private void startShortLinkAsyncTask() {
    if (shortLinkAsyncTask == null) {
      shortLinkAsyncTask = new ShortLinkAsyncTask();
      shortLinkAsyncTask.execute(earthquake.getLink());
    }
  }

  private void stopShortLinkAsyncTask() {
    if (shortLinkAsyncTask != null) {
      shortLinkAsyncTask.cancel();
    }
  }

  /**
   * Refreshes the menu title afterwards so it names the opposite mode.
   */
  private void toggleMapMode() {
    mapView.setSatellite(!mapView.isSatellite());
    setupMapModeMenuItem();
  }

  private void openLink() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(earthquake.getLink()));
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    startActivity(intent);
  }

  private void openDyfi() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(earthquake.getDyfiLink()));
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    startActivity(intent);
  }

  private void showSettings() {
    startActivity(Utils.getSettingsIntent(this));
  }

  private void showAbout() {
    startActivity(Utils.getAboutIntent(this));
  }

  private boolean getEarthquakeViewMode() {
    // True means the map tab (index 0) is current; false means the intensity tab.
    return (tabHost.getCurrentTab() == 0);
  }

  /**
   * Keeps the selected tab, the visibility of the map and image, and the map-mode menu item in
   * step; it is used both by the tab listener and on restore.
   */
  private void setEarthquakeViewMode(boolean map) {
    tabHost.setCurrentTab(map ? 0 : 1);
    mapView.setVisibility(map ? View.VISIBLE : View.GONE);
    intensityImageView.setVisibility(!map ? View.VISIBLE : View.GONE);
    setupMapModeMenuItem();
  }

  private void startUpdatingDates() {
    updateDatesHandler.post(updateDatesRunnable);
  }

  private void stopUpdatingDates() {
    updateDatesHandler.removeCallbacks(updateDatesRunnable);
  }

  private void updateDates() {
    bindDate();
  }

  private void bindEarthquake(boolean initMapZoom) {
    bindMagnitude();
    bindRegion();
    bindLocation();
    bindDate();
    bindMap(initMapZoom);
    bindIntensity();
  }

  private void bindMagnitude() {
    magnitudeTextView.setText(Float.toString(earthquake.magnitude));
    magnitudeTextView.setTextColor(
        Utils.getEarthquakeColor(this, earthquake.magnitude));
  }

  private void bindRegion() {
    regionTextView.setText(earthquake.region);
  }

  private void bindLocation() {
    String depth = Utils.getDistanceString(this, earthquake.depth);
    // A negative distance means none is known, so the shorter location string without distance is
    // used.
    String distance =
        (earthquake.distance >= 0) ?
            Utils.getDistanceString(this, earthquake.distance) :
            null;
    if (distance == null) {
      locationTextView.setText(
          getString(R.string.location, depth, earthquake.latitude, earthquake.longitude));
    } else {
      locationTextView.setText(
          getString(R.string.location_with_distance, depth, distance,
              earthquake.latitude, earthquake.longitude));
    }
  }

  private void bindDate() {
    // Relative time at minute resolution, which matches the one-minute refresh; events older than
    // two days show an absolute date and time instead.
    dateTextView.setText(
        DateUtils.getRelativeDateTimeString(this, earthquake.date.getTime(),
            DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2,
            0));
  }

  private void bindMap(boolean initZoom) {
    mapView.setTemporaryOverlay(earthquake);
    if (initZoom) {
      // GeoPoint takes microdegrees, so a latitude of 35.5 becomes 35500000, truncated toward zero
      // by the int cast.
      GeoPoint center =
          new GeoPoint((int) (earthquake.latitude * 1E6),
              (int) (earthquake.longitude * 1E6));
      mapView.getController().setCenter(center);
      float earthquakeFactor = Utils.getEarthquakeRadius(earthquake.magnitude);
      // The span grows linearly with the radius factor for the magnitude, is rounded to an int,
      // and is used for both latitude and longitude.
      int latspan = Math.round(27.9f * earthquakeFactor);
      int longspan = latspan;
      mapView.getController().zoomToSpan(latspan, longspan);
    }
  }

  private void bindIntensity() {
    // A bitmap restored in restoreIntensityState leaves a drawable here, so no second download
    // starts.
    if (intensityImageView.getDrawable() == null) {
      fetchIntensityMap();
    }
  }

  private void fetchIntensityMap() {
    if (fetchIntensityMapTask == null) {
      fetchIntensityMapTask = new FetchIntensityMapTask();
      fetchIntensityMapTask.execute(earthquake);
    }
  }

  /**
   * Also hides the progress menu item, because the task will not reach onPostExecute to do it.
   */
  private void cancelFetchIntensityMap() {
    if (fetchIntensityMapTask != null) {
      fetchIntensityMapTask.cancel(true);
      fetchIntensityMapTask = null;
      disableIntensityFetchUi();
    }
  }

  private void enableIntensityFetchUi() {
    if (progressBarMenuItem != null) {
      progressBarMenuItem.setVisible(true);
    }
  }

  private void disableIntensityFetchUi() {
    if (progressBarMenuItem != null) {
      progressBarMenuItem.setVisible(false);
    }
  }

  /**
   * Recycles the previous bitmap before installing the new one; a null bitmap hides the whole tab
   * host, so the user stays on the map with no intensity tab.
   */
  private void setIntensityImage(Bitmap intensityImage) {
    clearIntensityImage();
    intensityImageView.setImageBitmap(intensityImage);
    tabHost.setVisibility((intensityImage != null) ?
        View.VISIBLE :
        View.GONE);
  }

  /**
   * The drawable is detached before its bitmap is recycled, so the view never draws a recycled
   * bitmap; callers must not use the old bitmap afterwards.
   */
  private void clearIntensityImage() {
    Drawable intensityDrawable = intensityImageView.getDrawable();
    if (intensityDrawable != null) {
      intensityImageView.setImageDrawable(null);

      if (intensityDrawable instanceof BitmapDrawable) {
        Bitmap intensityImage = ((BitmapDrawable) intensityDrawable).getBitmap();
        if (intensityImage != null) {
          // Explicitly clear intensity image from memory
          intensityImage.recycle();
        }
      }
    }
  }

  /**
   * Shows a progress dialog while the event link is shortened in the background, then shares with
   * the result.
   */
  private class ShortLinkAsyncTask extends AsyncTask<String, Void, String> {
    private final ProgressDialog progressDialog;

    public ShortLinkAsyncTask() {
      progressDialog = new ProgressDialog(EarthquakeActivity.this);
      progressDialog.setMessage(getString(R.string.share_progress_message));
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
      return Utils.shortenUrlWithBitly(params[0]);
    }

    @Override
    protected void onPostExecute(String shortLink) {
      super.onPostExecute(shortLink);
      // A task cancelled by onPause leaves the short link unset and opens no chooser.
      if (!isCancelled()) {
        progressDialog.dismiss();
        earthquake.shortLink = shortLink;
        share(false);
        shortLinkAsyncTask = null;
      }
    }

    /**
     * cancel(false) lets the background request finish, but its result is dropped; clearing the
     * field lets a later share start a fresh task.
     */
    public void cancel() {
      progressDialog.dismiss();
      cancel(false);
      shortLinkAsyncTask = null;
    }
  }

  private class FetchIntensityMapTask extends AsyncTask<Earthquake, Void, Bitmap> {
    private final int minPixelDim;

    /**
     * The smaller screen dimension is read here, when the task is constructed, and doInBackground
     * uses it to pick the sample size.
     */
    private FetchIntensityMapTask() {
      Display display = getWindowManager().getDefaultDisplay();
      minPixelDim = Math.min(display.getWidth(), display.getHeight());
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      enableIntensityFetchUi();
    }

    @Override
    protected Bitmap doInBackground(Earthquake... params) {
      Bitmap bitmap = null;
      String intensityUrl = params[0].getIntensityUrl();

      InputStream stream = null;
      try {
        stream = HttpUtils.getInputStream(intensityUrl);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        // Scale the image down (by 2x) on screens smaller than 480 pixels
        options.inSampleSize = (minPixelDim >= 480) ? 1 : 2;

        // Crop the left, right and bottom borders off the intensity image
        bitmap = BitmapFactory.decodeStream(stream, null, options);
        if (bitmap != null) {
          // Width cropped from the left side
          final int INTENSITY_SCALE_SIZE = 70;
          // Width cropped from the right side and height cropped from the bottom
          final int INTENSITY_MAP_SIZE = 70;
          // With inSampleSize 1, a 600x500 image becomes 460x430 starting at x=70; with
          // inSampleSize 2 each border is 35 pixels, so the same size becomes 530x465 starting at
          // x=35. An image no larger than the borders is kept whole.
          if ((bitmap.getWidth() > ((INTENSITY_SCALE_SIZE + INTENSITY_MAP_SIZE) / options.inSampleSize))
              && (bitmap.getHeight() > (INTENSITY_MAP_SIZE / options.inSampleSize))) {
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,
                INTENSITY_SCALE_SIZE / options.inSampleSize, 0,
                bitmap.getWidth() - ((INTENSITY_SCALE_SIZE + INTENSITY_MAP_SIZE) / options.inSampleSize),
                bitmap.getHeight() - (INTENSITY_MAP_SIZE / options.inSampleSize));
            bitmap.recycle();
            bitmap = croppedBitmap;
          }
        }
      } catch (OutOfMemoryError e) {
        Log.w("Earthquake", "Not enough memory to decode intensity image: " + intensityUrl, e);
        Analytics.trackError("Intensity", e.getMessage(), e);
      } catch (IOException ignore) {
        // Not tracked and not shown to the user
      } catch (Exception e) {
        Log.w("Earthquake", "Error getting intensity image: " + intensityUrl, e);
        Analytics.trackError("Intensity", e.getMessage(), e);
      } finally {
        // The stream is closed on every path, including errors, and a failure to close is ignored.
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException ignore) {
          }
        }
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap intensityImage) {
      super.onPostExecute(intensityImage);
      if (!isCancelled()) {
        // Installs the bitmap, or hides the tabs when it is null, then hides the progress item and
        // clears the field so a later fetch can start.
        setIntensityImage(intensityImage);
        disableIntensityFetchUi();
        fetchIntensityMapTask = null;
      }
    }
  }

  /**
   * Passed from onRetainNonConfigurationInstance to the next instance; hasIntensity is set only
   * when the image view had a drawable.
   */
  private class Instance {
    boolean hasIntensity;
    Bitmap intensityImage;
  }

  private class TabChangeListener implements TabHost.OnTabChangeListener {
    @Override
    public void onTabChanged(String tabId) {
      // Any tag other than "map" is treated as the intensity tab.
      if ("map".equals(tabId)) {
        onMapTabClicked();
      } else {
        onIntensityTabClicked();
      }
    }
  }

  private class EmptyTabContentFactory implements TabHost.TabContentFactory {
    @Override
    public View createTabContent(String tag) {
      return new View(EarthquakeActivity.this);
    }
  }
}
