// Stand-in for MPAndroidChart's BarData (not served here): the bar sets and the width of a bar in
// x units.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    private float barWidth = 0.85f;

    public BarData(BarDataSet... sets) {
        super(Arrays.asList(sets));
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Moves the bars of each entry index side by side, one group per index, in the order of the
     * sets: group i starts at fromX + i * (sets * (barWidth + barSpace) + groupSpace), half the
     * group space comes before its first bar and after its last, and half the bar space on each
     * side of a bar.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        List<BarDataSet> sets = getDataSets();
        float groupWidth = sets.size() * (barWidth + barSpace) + groupSpace;
        for (int s = 0; s < sets.size(); s++) {
            List<BarEntry> entries = sets.get(s).getEntries();
            for (int i = 0; i < entries.size(); i++)
                entries.get(i).setX(fromX + i * groupWidth + groupSpace / 2f
                        + s * (barWidth + barSpace) + (barSpace + barWidth) / 2f);
        }
    }
}
