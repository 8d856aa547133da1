// Stand-in for MPAndroidChart's Legend (not served here): a row of colored squares with labels,
// above or below the chart, built from the data sets or from a custom entry list.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {
    public enum LegendForm { SQUARE }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private float xEntrySpace = 6f;
    private List<LegendEntry> custom;

    public Legend() {
        textSize = 10f;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /** Space between entries in dp. */
    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public float getXEntrySpace() {
        return xEntrySpace;
    }

    /** Replaces the entries the chart would build from its data. */
    public void setCustom(List<LegendEntry> entries) {
        custom = new ArrayList<>(entries);
    }

    /** Null when no custom entries were set. */
    public List<LegendEntry> getCustom() {
        return custom;
    }
}
