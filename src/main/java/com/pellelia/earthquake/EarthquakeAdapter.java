/*
 * Feeds a list view with earthquake rows, each showing the magnitude coloured by its value, the
 * region, and a relative date with an optional distance. Rows reuse recycled views through a
 * holder stored in the view's tag. setEarthquakes replaces the list and refreshes the view;
 * setUnits refreshes only when the unit setting actually changes. Item ids are list positions, so
 * they are not stable.
 */
package com.pellelia.earthquake;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class EarthquakeAdapter extends BaseAdapter {
  private final Context context;
  private final LayoutInflater layoutInflater;

  /**
   * Never null, because both the constructor and setEarthquakes substitute an empty list; a list
   * passed in is stored and returned by getEarthquakes as given.
   */
  private ArrayList<Earthquake> earthquakes;
  private boolean unitsInMetric;

  public EarthquakeAdapter(Context context, boolean unitsInMetric) {
    this.context = context;
    layoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.earthquakes = new ArrayList<Earthquake>();
    this.unitsInMetric = unitsInMetric;
  }

  /**
   * Redraws rows only on a real change, because the setting affects only the distance text.
   */
  public void setUnits(boolean unitsInMetric) {
    if (this.unitsInMetric != unitsInMetric) {
      this.unitsInMetric = unitsInMetric;
      notifyDataSetChanged();
    }
  }

  /**
   * Note: {@link View#getTag} method is used to lazy-populate and cache the
   * magnitude, region and date views so that they don't have to be found every
   * time the view is recycled.
   *
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    final Earthquake earthquake = getItem(position);
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView =
          layoutInflater.inflate(R.layout.earthquake_list_item, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.magnitude = (TextView) convertView.findViewById(R.id.magnitude);
      viewHolder.region = (TextView) convertView.findViewById(R.id.region);
      viewHolder.date = (TextView) convertView.findViewById(R.id.date);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.magnitude.setText(Float.toString(earthquake.magnitude));
    viewHolder.magnitude.setTextColor(
        Utils.getEarthquakeColor(context, earthquake.magnitude));

    viewHolder.region.setText(earthquake.region);

    // Uses second resolution, unlike the minute resolution in the detail screen, and shows an
    // absolute date for events older than two days.
    CharSequence date =
        DateUtils.getRelativeDateTimeString(context, earthquake.date.getTime(),
            DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
    // A negative distance means none is known, so the row shows only the date.
    if (earthquake.distance >= 0) {
      String distance = Utils.getDistanceString(context, earthquake.distance,
          !unitsInMetric);
      String text = context.getString(R.string.date_with_distance, date, distance);
      viewHolder.date.setText(text);
    } else {
      viewHolder.date.setText(date);
    }
    return convertView;
  }

  public int getCount() {
    return earthquakes.size();
  }

  public Earthquake getItem(int pos) {
    // An out-of-range position throws IndexOutOfBoundsException from the ArrayList.
    return earthquakes.get(pos);
  }

  public ArrayList<Earthquake> getEarthquakes() {
    return earthquakes;
  }

  public void setEarthquakes(ArrayList<Earthquake> earthquakes) {
    // A null list becomes an empty one, so getCount returns 0 instead of throwing.
    this.earthquakes = earthquakes != null ? earthquakes : new ArrayList<Earthquake>();
    notifyDataSetChanged();
  }

  public boolean hasStableIds() {
    return false;
  }

  public long getItemId(int position) {
    // Position-based ids are consistent with hasStableIds returning false.
    return position;
  }

  private static class ViewHolder {
    TextView magnitude;
    TextView region;
    TextView date;
  }
}
