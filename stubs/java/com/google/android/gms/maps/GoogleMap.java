// Stand-in for Google Play services Maps' GoogleMap (com.google.android.gms.maps), written from the
// app's calls: it keeps its markers, polylines, camera (target and zoom, Web Mercator as the real
// maps use) and settings, and redraws the SupportMapFragment view that shows it. There are no map
// tiles: the view draws a plain background. Camera moves are applied at once, not animated.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    final List<Marker> markers = new ArrayList<>();
    final List<MarkerOptions> markerOptions = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    LatLng target = new LatLng(0, 0);
    float zoom = MIN_ZOOM;
    private View view;

    GoogleMap() {
    }

    /** The view that shows this map, or null while there is none. */
    void attach(View view) {
        this.view = view;
    }

    void redraw() {
        if (view != null)
            view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        markerOptions.clear();
        polylines.clear();
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        markerOptions.add(options);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            zoom = fitZoom(update.bounds, update.padding);
        }
        if (update.target != null)
            target = update.target;
        if (update.zoom != null)
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        redraw();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** 0..1 across the world, west to east. */
    static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    /** 0..1 across the world, north to south. */
    static double worldY(LatLng p) {
        double lat = Math.max(-85.0, Math.min(85.0, p.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The world's width in pixels at the current zoom. */
    double worldSize(float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** The largest zoom at which bounds fits the view inside padding; a view not laid out yet counts as 256dp square. */
    private float fitZoom(LatLngBounds bounds, int padding) {
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        double width = view != null && view.getWidth() > 0 ? view.getWidth() : 256 * density;
        double height = view != null && view.getHeight() > 0 ? view.getHeight() : 256 * density;
        width = Math.max(1, width - 2 * padding);
        height = Math.max(1, height - 2 * padding);
        double dx = Math.abs(worldX(bounds.northeast) - worldX(bounds.southwest));
        double dy = Math.abs(worldY(bounds.southwest) - worldY(bounds.northeast));
        double z = MAX_ZOOM;
        if (dx > 0)
            z = Math.min(z, Math.log(width / (dx * 256 * density)) / Math.log(2));
        if (dy > 0)
            z = Math.min(z, Math.log(height / (dy * 256 * density)) / Math.log(2));
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
