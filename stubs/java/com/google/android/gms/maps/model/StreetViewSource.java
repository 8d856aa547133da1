// Stand-in for Google Play services Maps' StreetViewSource (com.google.android.gms.maps.model):
// which imagery a panorama may use.
package com.google.android.gms.maps.model;

public final class StreetViewSource {
    public static final StreetViewSource DEFAULT = new StreetViewSource("DEFAULT");
    public static final StreetViewSource OUTDOOR = new StreetViewSource("OUTDOOR");

    private final String name;

    private StreetViewSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
