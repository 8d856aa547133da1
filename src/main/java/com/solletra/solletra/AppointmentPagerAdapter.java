/*
 * Builds the two pages of an appointment pager: page 0 shows appointment details and page 1 the
 * photo uploader. The details layout is the editable one when the pager is created from
 * AppointmentEditorActivity. As each page is inflated, the adapter hands its view to the
 * registered OnShowPageListener so the host can fill it in. Each page object is its own inflated
 * View, which is how the pager matches views to pages and removes them again.
 */
package com.solletra.solletra;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

public class AppointmentPagerAdapter extends PagerAdapter {
    static private final String TAG = AppointmentPagerAdapter.class.getSimpleName();

    /**
     * Index in these arrays is the pager position, so page order and page count both come from
     * them.
     */
    static private final int[] VIEW_LAYOUTS = {R.layout.appointment_details, R.layout.photo_uploader};
    static private final int[] VIEW_LAYOUTS_ADMIN = {R.layout.appointment_edit_details, R.layout.photo_uploader};

    interface OnShowPageListener {
        void showAppointmentPage(View appointmentPage);

        void showPhotoPage(View photoPage);
    }

    static class PhotoPagerViewHolder {
        Button btnCapturePicture, btnRecordVideo;
        RecyclerView recyclerView;
        RecyclerView.LayoutManager layoutManager;
        TextView f_upload_message;
        ProgressBar progressBar;
    }

    private LayoutInflater pagerAdapterLayoutInflater;

    private int[] view_layouts;

    private OnShowPageListener mListener;

    AppointmentPagerAdapter(Context context) {
        Log.d(TAG, "AppointmentPagerAdapter: ");
        // Only the concrete context type decides admin mode; any other context gets the read-only
        // details layout.
        this.view_layouts = context instanceof AppointmentEditorActivity ? VIEW_LAYOUTS_ADMIN : VIEW_LAYOUTS;

        pagerAdapterLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Set this before the pager instantiates pages, otherwise pages created earlier are never
     * passed to the listener.
     */
    void setOnShowListener(OnShowPageListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Log.d(TAG, "instantiateItem: " + position);
        // Layout list must be same length as View Pager
        View view = this.pagerAdapterLayoutInflater.inflate(view_layouts[position], null);
        // The view is attached here, and destroyItem detaches it later.
        container.addView(view, position);
        if(null != mListener) {
            // Positions other than 0 and 1 cannot occur with the current two-layout arrays, so the
            // default case is a no-op.
            switch(position) {
                case 0:
                    mListener.showAppointmentPage(view);
                    break;
                case 1:
                    mListener.showPhotoPage(view);
                    break;
                default:
                    break;
            }
        }
        // The returned key is the view itself, which is why isViewFromObject can compare by
        // identity.
        return view;
    }

    @Override
    public int getCount() {
        return view_layouts.length;
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d(TAG, "setPrimaryItem: " + position + container.getClass().getSimpleName());
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is always the View returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }
}
