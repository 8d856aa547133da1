// Stand-in for Google Play services Maps' SupportMapFragment (com.google.android.gms.maps), written
// from the app's calls: an androidx Fragment whose view (a FrameLayout, so subclasses can lay
// children over it) draws the fragment's GoogleMap plainly: a background, the polylines, the
// markers with their icons and titles, the zoom buttons when enabled, and a line telling the
// camera. getMapAsync hands over the GoogleMap on the main thread. markers() and polylines() are
// the stand-in's own, for tests to read back what the app put on the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hands out one GoogleMap per fragment and points it at the MapFrame view while that view exists;
 * the real fragment also draws tiles, a Google logo and, with my-location enabled, a location dot
 * and button, none of which appear here.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapFrame frame = new MapFrame(inflater.getContext(), map);
        map.attach(frame);
        return frame;
    }

    @Override
    public void onDestroyView() {
        map.attach(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> markers() {
        return new ArrayList<>(map.markers);
    }

    /** The polylines on the map now, in the order they were added. */
    public List<Polyline> polylines() {
        return new ArrayList<>(map.polylines);
    }

    private static final class MapFrame extends FrameLayout {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapFrame(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            boolean hybrid = map.mapType == GoogleMap.MAP_TYPE_HYBRID;
            canvas.drawColor(hybrid ? Color.rgb(74, 92, 66) : Color.rgb(236, 232, 222));

            double world = map.worldSize(density);
            double cx = GoogleMap.worldX(map.target) * world, cy = GoogleMap.worldY(map.target) * world;
            float halfW = getWidth() / 2f, halfH = getHeight() / 2f;

            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.polylines) {
                Path path = new Path();
                List<LatLng> points = line.getPoints();
                for (int i = 0; i < points.size(); i++) {
                    float x = (float) (GoogleMap.worldX(points.get(i)) * world - cx) + halfW;
                    float y = (float) (GoogleMap.worldY(points.get(i)) * world - cy) + halfH;
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (MarkerOptions marker : map.markerOptions) {
                if (marker.getPosition() == null)
                    continue;
                float x = (float) (GoogleMap.worldX(marker.getPosition()) * world - cx) + halfW;
                float y = (float) (GoogleMap.worldY(marker.getPosition()) * world - cy) + halfH;
                float top;
                Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
                    top = y - icon.getHeight();
                } else {
                    paint.setColor(Color.rgb(234, 67, 53));
                    canvas.drawCircle(x, y - 10 * density, 8 * density, paint);
                    top = y - 18 * density;
                }
                // Titles are always drawn above the marker, whereas Google Maps shows a title only
                // in the info window opened by a tap.
                if (marker.getTitle() != null) {
                    paint.setColor(hybrid ? Color.WHITE : Color.BLACK);
                    canvas.drawText(marker.getTitle(), x, top - 4 * density, paint);
                }
            }

            paint.setColor(hybrid ? Color.WHITE : Color.DKGRAY);
            paint.setTextAlign(Paint.Align.LEFT);
            // This camera readout is the stub's own; the real map shows nothing like it.
            canvas.drawText(String.format(Locale.US, "%s  %.5f, %.5f  zoom %.1f",
                    hybrid ? "Hybrid" : "Map", map.target.latitude, map.target.longitude, map.zoom),
                    8 * density, getHeight() - 8 * density, paint);

            // The buttons are only drawn: nothing here zooms on a tap, unlike the real zoom
            // controls.
            if (map.getUiSettings().isZoomControlsEnabled()) {
                float size = 32 * density, right = getWidth() - 8 * density, bottom = getHeight() - 8 * density;
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(20 * density);
                String[] labels = {"-", "+"};
                for (int i = 0; i < 2; i++) {
                    float boxBottom = bottom - i * (size + 4 * density);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(right - size, boxBottom - size, right, boxBottom, paint);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(labels[i], right - size / 2, boxBottom - size / 2 + 7 * density, paint);
                }
            }
        }
    }
}
