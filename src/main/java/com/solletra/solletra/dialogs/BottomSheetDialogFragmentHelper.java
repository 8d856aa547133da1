package com.solletra.solletra.dialogs;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solletra.solletra.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Holds only nested listener types and the shared dialog height, so it is never instantiated.
 */
public abstract class BottomSheetDialogFragmentHelper {

    //constants
    public static double dialog_height = 0.92; // This is the height of the dialog as a fraction of the height of the screen

    /**
     * Listener for changing the visibility of the bottom navigation bar.
     */
    public interface OnActionContextChangeListener {
        /**Set the visibility of the bottom navigation bar
         * @param show the visibility flag
         */
        void setBottomNavVisible(boolean show);
    }

    /**
     * Applied from onCreateDialog so that, once shown, the sheet is sized to a fraction of the
     * screen and fully expanded.
     */
    public static class OnShowSolletraBottomSheetDialog implements DialogInterface.OnShowListener {
        private final int height;
        private final boolean hideable;

        public OnShowSolletraBottomSheetDialog(int height, boolean hideable) {
            this.height = height;
            this.hideable = hideable;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            // design_bottom_sheet is the Material container that wraps the fragment's layout. If
            // it is missing, nothing is changed.
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Remove the background of the bottom sheet
                bottomSheet.setBackground(null);

                // Set the height of the dialog to a specific fraction of the available screen
                ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                // Truncated to whole pixels. For example, a 2000 px screen gives 1840 px.
                params.height = (int) (height * dialog_height);

                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);

                // Expand the Bottom Sheet Dialog fully from opening
                behavior.setHideable(hideable);
                // Opens at full height instead of the collapsed peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

}
