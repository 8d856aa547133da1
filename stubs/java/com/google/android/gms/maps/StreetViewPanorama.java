// Stand-in for Google Play services Maps' StreetViewPanorama (com.google.android.gms.maps), written
// from the app's calls. There is no Street View imagery here: each setPosition keeps the position
// and reports, on the main thread, a null location to the change listener, which is how the real
// panorama tells that no panorama was found there.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;

public final class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private OnStreetViewPanoramaChangeListener changeListener;
    boolean panningGesturesEnabled = true, userNavigationEnabled = true, zoomGesturesEnabled = true, streetNamesEnabled = true;
    LatLng position;
    private View view;

    StreetViewPanorama() {
    }

    void attach(View view) {
        this.view = view;
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGesturesEnabled = enabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigationEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setPosition(LatLng position) {
        setPosition(position, StreetViewSource.DEFAULT);
    }

    public void setPosition(LatLng position, StreetViewSource source) {
        this.position = position;
        if (view != null)
            view.invalidate();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (changeListener != null)
                changeListener.onStreetViewPanoramaChange(null);
        });
    }
}
