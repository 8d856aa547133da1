/*
 * Wraps a map fragment so touches on the map can be observed. A transparent, full-size
 * TouchableWrapper is added over the map view and tells a listener about each touch down and up,
 * while the event still passes on to the map.
 */
package com.solletra.solletra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {

    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // getAction is matched only against ACTION_DOWN and ACTION_UP, so moves and
                    // cancels are ignored; mListener is called without a null check, so
                    // setListener must run before the first touch.
                    mListener.onTouch();
                    break;
            }

            // The event is passed on unchanged, so the map keeps handling gestures as usual.
            return super.dispatchTouchEvent(ev);
        }
    }

    public interface OnTouchListener {
        void onTouch();
    }

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // When the parent fragment creates no view, there is nothing to wrap and null is returned.
        if (layout == null) return null;

        TouchableWrapper frameLayout = new TouchableWrapper(layout.getContext());
        frameLayout.setBackgroundColor(layout.getContext().getColor(android.R.color.transparent));

        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );

        return layout;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

}
