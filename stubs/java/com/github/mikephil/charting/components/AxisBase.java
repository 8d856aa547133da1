// Stand-in for MPAndroidChart's AxisBase (not served here), at the members the dashboard calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() { };

    private ValueFormatter valueFormatter;
    private float granularity = 1f;
    private float axisMinimum;
    private boolean axisMinimumSet;

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
        axisMinimumSet = true;
    }

    public boolean isAxisMinimumSet() {
        return axisMinimumSet;
    }

    /**
     * Gives 0 until setAxisMinimum is called, unlike MPAndroidChart, which returns the minimum it
     * computed from the data.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }
}
