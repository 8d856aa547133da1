/*
 * Static helpers for Material components. One helper forces every bottom navigation item to show
 * its label without shifting and resizes the item icons to 32dp. The other replaces an activity's
 * action bar title with a custom inflated view.
 */
package com.solletra.solletra;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

@SuppressWarnings("UtilityClassWithoutPrivateConstructor")
public class MenuHelper {

    @SuppressWarnings("Deprecated")
    public static class BottomNavigationViewHelper {

        /**
         * Assumes the first child of BottomNavigationView is its menu view and that every child of
         * the menu view is an item view; if not, the casts throw ClassCastException.
         */
        public static void removeShiftMode(BottomNavigationView view) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
            menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
                itemView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
                itemView.setShifting(false);
                itemView.setChecked(itemView.getItemData().isChecked());
            }
            menuView.buildMenuView();
        }

        public static void resizeIcons(BottomNavigationView view, DisplayMetrics metrics){
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
            for (int i = 0; i < menuView.getChildCount(); i++) {

                final View iconView = menuView.getChildAt(i).findViewById(R.id.icon);

                final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                // 32dp in pixels; at density 3.0, for example, this gives 96 pixels for both
                // height and width.
                final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);
                layoutParams.height = size;
                layoutParams.width = size;
                iconView.setLayoutParams(layoutParams);
            }
        }

    }

    @SuppressWarnings("Deprecated")
    public static class ActionBarHelper {

        public static TextView customInflateActionBar(SolletraActivity activity, String title){
            ActionBar actionBar = activity.getSupportActionBar();

            // Returns null when the activity has no support action bar, so callers must check the
            // result before using it.
            if (actionBar == null) {
                return null;
            }

            //This keeps the back button available for the actionBar
            actionBar.setDisplayHomeAsUpEnabled(true); // show up icon for children level
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // Inflated without a parent; setCustomView then attaches it to the action bar.
            final View actionBarLayout = activity.getLayoutInflater().inflate(R.layout.actionbar_title, null);
            final TextView actionbarTitle = actionBarLayout.findViewById(R.id.actionbarTitle);
            actionbarTitle.setText(title);

            actionBar.setCustomView(actionBarLayout);
            // The title view is returned so that the caller can change the text later.
            return actionbarTitle;

        }
    }

}
