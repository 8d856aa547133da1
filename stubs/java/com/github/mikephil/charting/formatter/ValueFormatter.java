// Stand-in for MPAndroidChart's ValueFormatter (not served here), written from the app's calls:
// the dashboard overrides getFormattedValue, getAxisLabel and getPieLabel.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.PieEntry;

import java.util.Locale;

public abstract class ValueFormatter {

    /** Whole numbers without decimals, others with two, e.g. 3 and 12.50. */
    public String getFormattedValue(float value) {
        if (value == Math.rint(value) && !Float.isInfinite(value))
            return String.format(Locale.getDefault(), "%d", (long) value);
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    public String getPieLabel(float value, PieEntry pieEntry) {
        return getFormattedValue(value);
    }
}
