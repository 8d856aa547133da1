// Stand-in for Google Play services Maps' BitmapDescriptor (com.google.android.gms.maps.model): a
// marker image. getBitmap is the stand-in's own, for the map view that draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
