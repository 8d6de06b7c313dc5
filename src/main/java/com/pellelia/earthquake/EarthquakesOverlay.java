/*
 * Draws earthquakes as circles sized by magnitude on a map and reports which circles a tap hit.
 * setEarthquakes turns each earthquake once into an Item with a microdegree GeoPoint, a scale and
 * a color from Utils, and a whole-number label. draw and onTap both project items to pixels and
 * size them through getRadius, so the hit area matches the drawn circle plus a slop margin.
 * onTouchEvent tracks whether the current gesture used two pointers, so a pinch-zoom is not also
 * taken as a tap. Hits are delivered as indexes into the list last passed to setEarthquakes.
 */
package com.pellelia.earthquake;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

class EarthquakesOverlay extends Overlay {

    /**
     * Computed once per earthquake so drawing does not repeat the scale, color and label lookups.
     */
    private class Item {
        GeoPoint geoPoint;
        float scale;
        int color;
        String title;
    }

    private final Context context;
    /**
     * When false, circles are drawn without the magnitude label.
     */
    private final boolean showMagnitude;

    private final ArrayList<Item> items;
    private EarthquakeMapView.OnEarthquakeClickListener listener;

    /**
     * Pixel dimensions from resources: tapSlop widens hit circles, fontSize sets the label size
     * and the inner circle radius, and minRadius times scale is the smallest drawn radius.
     */
    private final float tapSlop;
    private final float fontSize;
    private final float minRadius;

    private final Paint paint;
    private final TextPaint textPaint;
    /**
     * Scratch objects reused by draw and onTap to avoid allocating for each item.
     */
    private final Point point;
    private final Rect rect;

    /**
     * Set by a two-pointer move and cleared by the next down event.
     */
    private boolean isPinch = false;

    public EarthquakesOverlay(Context context) {
        this(context, true);
    }

    public EarthquakesOverlay(Context context, boolean showMagnitude) {
        this.context = context;
        this.showMagnitude = showMagnitude;

        items = new ArrayList<Item>();
        Resources res = context.getResources();
        tapSlop = res.getDimension(R.dimen.overlay_tap_slop);
        fontSize = res.getDimension(R.dimen.overlay_font_size);
        minRadius = res.getDimension(R.dimen.overlay_min_radius);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(fontSize);

        point = new Point();
        rect = new Rect();
    }

    /**
     * Wraps one earthquake in a list, replacing any current items.
     */
    public void setEarthquake(Earthquake earthquake) {
        ArrayList<Earthquake> earthquakes = new ArrayList<Earthquake>();
        earthquakes.add(earthquake);
        setEarthquakes(earthquakes);
    }

    /**
     * Replaces all items. Coordinates become microdegrees by multiplying by 1E6 and truncating,
     * e.g. latitude -0.5 gives -500000, and the label truncates the magnitude, so 5.9 shows "5".
     */
    public void setEarthquakes(ArrayList<Earthquake> earthquakes) {
        items.clear();
        for (Earthquake earthquake : earthquakes) {
            Item item = new Item();
            item.geoPoint = new GeoPoint(
                    (int)(earthquake.latitude * 1E6),
                    (int)(earthquake.longitude * 1E6));
            item.scale = Utils.getEarthquakeScale(earthquake.magnitude);
            item.color = Utils.getEarthquakeColor(context, earthquake.magnitude);
            item.title = Integer.toString((int)earthquake.magnitude);
            items.add(item);
        }
    }

    public void setOnEarthquakeClickListener(EarthquakeMapView.OnEarthquakeClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each circle, radius plus slop, becomes a Region clipped to the map's drawing rect; setPath
     * returns false when nothing of it is left, so off-screen items are skipped. Every item whose
     * region contains the tap pixel is collected, so overlapping circles give several indexes.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        boolean handled = false;

        if (listener != null && !isPinch) {
            ArrayList<Integer> selected = new ArrayList<Integer>();
            Projection projection = mapView.getProjection();
            Point tapPoint = new Point();
            projection.toPixels(p, tapPoint);
            Path path = new Path();
            mapView.getDrawingRect(rect);
            Region clip = new Region(rect);
            Region region = new Region();

            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                projection.toPixels(item.geoPoint, point);
                float radius = getRadius(item.scale, projection) + tapSlop; // add tap slop to make taps easier
                path.rewind();
                path.addCircle(point.x, point.y, radius, Direction.CW);
                if (region.setPath(path, clip)) { // returns false if the circle is outside clip area
                    if (region.contains(tapPoint.x, tapPoint.y)) {
                        selected.add(i);
                    }
                }
            }

            // Reports the tap as handled only when at least one item was hit.
            if (selected.size() > 0) {
                listener.onEarthquakeClick(selected);
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        int action = e.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts as a single-pointer one.
            isPinch =  false;
        } else if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 2) {
            isPinch = true;
        }

        // Passes the event on so the map still handles the gesture itself.
        return super.onTouchEvent(e, mapView);
    }

    /**
     * Skips the shadow pass and culls circles whose bounding square misses the clip bounds. Items
     * are drawn from last to first, so earlier items in the list end up on top.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        if (!shadow && canvas.getClipBounds(rect)) {
            Projection projection = mapView.getProjection();
            for (int i = items.size() - 1; i >= 0; i--) {
                Item item = items.get(i);
                projection.toPixels(item.geoPoint, point);
                float radius = getRadius(item.scale, projection);
                if (rect.intersects(
                        (int)(point.x - radius),
                        (int)(point.y - radius),
                        (int)(point.x + radius),
                        (int)(point.y + radius))) {
                    // Draw circle
                    paint.setStyle(Style.FILL);
                    paint.setColor(item.color);
                    // Translucent fill first, then an opaque outline in the same item color.
                    paint.setAlpha(64);
                    canvas.drawCircle(point.x, point.y, radius, paint);
                    paint.setStyle(Style.STROKE);
                    paint.setAlpha(255);
                    canvas.drawCircle(point.x, point.y, radius, paint);

                    // Draw inner circle if circle big enough
                    if (radius >= fontSize * 2) {
                        // Reached when radius is at least twice fontSize, e.g. 40 px for a 20 px
                        // font; the inner disc's radius is fontSize.
                        paint.setStyle(Style.FILL);
                        paint.setAlpha(128);
                        canvas.drawCircle(point.x, point.y, fontSize, paint);
                        paint.setStyle(Style.STROKE);
                        // The outline turns black at half alpha; the item color is set again for
                        // the next item, so this does not carry over.
                        paint.setColor(Color.BLACK);
                        paint.setAlpha(128);
                        canvas.drawCircle(point.x, point.y, fontSize, paint);
                        // Draw title
                        if (showMagnitude) {
                            // drawText places the baseline at y, so moving it down by half the
                            // font size, less one pixel, centers the digits in the inner disc.
                            canvas.drawText(item.title, point.x,
                                    point.y + fontSize / 2 - 1, textPaint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns scale into meters through Utils, then into pixels at the current zoom, and keeps it at
     * least minRadius times scale. E.g. with minRadius 4 px and scale 2 the floor is 8 px, so a
     * projected 3 px becomes 8.
     */
    private float getRadius(float scale, Projection projection) {
        float radius = Utils.getEarthquakeRadiusFromScale(scale);
        radius = projection.metersToEquatorPixels(radius);
        // Never go below a minimum radius so small circles stay visible
        float minCircleRadius = minRadius * scale;
        return radius > minCircleRadius ? radius : minCircleRadius;
    }

}
