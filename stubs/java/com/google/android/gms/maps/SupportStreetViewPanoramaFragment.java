// Stand-in for Google Play services Maps' SupportStreetViewPanoramaFragment
// (com.google.android.gms.maps), written from the app's calls: an androidx Fragment whose view (a
// FrameLayout, so subclasses can lay children over it) draws a plain panel telling the panorama's
// position and that no imagery is available. getStreetViewPanoramaAsync hands over the panorama on
// the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public SupportStreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PanoramaFrame frame = new PanoramaFrame(inflater.getContext(), panorama);
        panorama.attach(frame);
        return frame;
    }

    @Override
    public void onDestroyView() {
        panorama.attach(null);
        super.onDestroyView();
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }

    private static final class PanoramaFrame extends FrameLayout {
        private final StreetViewPanorama panorama;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PanoramaFrame(Context context, StreetViewPanorama panorama) {
            super(context);
            this.panorama = panorama;
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            canvas.drawColor(Color.rgb(96, 96, 96));
            paint.setColor(Color.WHITE);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Street View: no imagery", getWidth() / 2f, getHeight() / 2f, paint);
            if (panorama.position != null)
                canvas.drawText(String.format(Locale.US, "%.5f, %.5f", panorama.position.latitude,
                        panorama.position.longitude), getWidth() / 2f, getHeight() / 2f + 16 * density, paint);
        }
    }
}
