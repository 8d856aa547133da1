/*
 * Applies the same touch-watching overlay to a Street View panorama fragment: a transparent
 * TouchableWrapper covering the panorama reports each touch down and up to a listener before
 * passing the event on.
 */
package com.solletra.solletra;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

public class WorkaroundStreetViewFragment extends SupportStreetViewPanoramaFragment {

    public class TouchableWrapper extends FrameLayout
    {
        public TouchableWrapper(Context context)
        {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // The listener must be set through setListener before the view is touched,
                    // because it is called without a null check.
                    mListener.onTouch();
                    break;
            }

            return super.dispatchTouchEvent(ev);
        }
    }

    public interface OnTouchListener {
        void onTouch();
    }

    private WorkaroundStreetViewFragment.OnTouchListener mListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The result is cast to ViewGroup without a null check, so the parent must return a view
        // group here.
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // The wrapper is built from the host activity, so this relies on the fragment being
        // attached when its view is created.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());

        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

}
