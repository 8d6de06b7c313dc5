/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * a map view without tiles. It draws a plain background (one colour for map mode, another for
 * satellite) and then its overlays, projects with Web Mercator (the equator is 256 pixels long at
 * zoom 1 and doubles with each level), gives a confirmed single tap to the overlays' onTap and
 * offers every touch to their onTouchEvent, top overlay first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double EQUATOR_METERS = 40075016.686;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final GestureDetector tapDetector;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private boolean satellite;
    private int[] pendingSpan;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize();
            out.x = (int) Math.round((worldX(in) - worldX(center)) * world + getWidth() / 2.0);
            out.y = (int) Math.round((worldY(in) - worldY(center)) * world + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize();
            double wx = worldX(center) + (x - getWidth() / 2.0) / world;
            double wy = worldY(center) + (y - getHeight() / 2.0) / world;
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy) * 2 * Math.PI)) - Math.PI / 2);
            return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round((wx - 0.5) * 360 * 1E6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters / EQUATOR_METERS * worldSize());
        }
    };

    /**
     * The key is ignored and any context is accepted, unlike the add-on's MapView, which uses the
     * key to fetch map data and throws when not created inside a MapActivity.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        tapDetector = new GestureDetector(context, new TapListener());
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tapDetector = new GestureDetector(context, new TapListener());
    }

    /** Position across the world from 0 to 1, west to east. */
    private static double worldX(GeoPoint p) {
        return p.getLongitudeE6() / 1E6 / 360 + 0.5;
    }

    /** Position across the world from 0 to 1, north to south. */
    private static double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.getLatitudeE6() / 1E6))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256.0 * (1 << (zoom - 1));
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    /** No zoom controls are drawn; a double tap zooms in. */
    public void setBuiltInZoomControls(boolean on) {
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    int setZoom(int zoomLevel) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return zoom;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingSpan = new int[] { latSpanE6, lonSpanE6 };
            return;
        }
        pendingSpan = null;
        int level = MAX_ZOOM;
        for (; level > MIN_ZOOM; level--) {
            zoom = level;
            GeoPoint topLeft = projection.fromPixels(0, 0);
            GeoPoint bottomRight = projection.fromPixels(getWidth(), getHeight());
            if (topLeft.getLatitudeE6() - bottomRight.getLatitudeE6() >= latSpanE6
                    && bottomRight.getLongitudeE6() - topLeft.getLongitudeE6() >= lonSpanE6) {
                break;
            }
        }
        setZoom(level);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null) {
            zoomToSpan(pendingSpan[0], pendingSpan[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(200, 225, 245));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return tapDetector.onTouchEvent(event);
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            GeoPoint point = projection.fromPixels(Math.round(e.getX()), Math.round(e.getY()));
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(point, MapView.this)) {
                    return true;
                }
            }
            return false;
        }
    }
}
