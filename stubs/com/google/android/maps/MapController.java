/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * Takes the largest zoom whose view still covers both spans; deferred until the view is
     * sized.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }

    /**
     * Zooms in one level, keeping the point under the given pixel in place.
     */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
        int zoom = mapView.getZoomLevel();
        if (setZoom(zoom + 1) == zoom) {
            return false;
        }
        Projection projection = mapView.getProjection();
        android.graphics.Point now = projection.toPixels(fixed, null);
        setCenter(projection.fromPixels(mapView.getWidth() / 2 + now.x - x, mapView.getHeight() / 2 + now.y - y));
        return true;
    }
}
