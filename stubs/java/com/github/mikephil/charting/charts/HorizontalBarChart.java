// Stand-in for MPAndroidChart's HorizontalBarChart (not served here): a BarChart whose bars grow
// to the right, one row per x index from the top; the left axis is labelled above the bars and
// the right axis below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }
}
