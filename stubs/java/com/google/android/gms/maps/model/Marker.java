// Stand-in for Google Play services Maps' Marker (com.google.android.gms.maps.model): a marker
// GoogleMap.addMarker put on the map, read back by tests through SupportMapFragment.markers().
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
