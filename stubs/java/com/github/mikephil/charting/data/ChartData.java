// Stand-in for MPAndroidChart's ChartData (not served here): the data sets one chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets = new ArrayList<>();

    protected ChartData(List<T> sets) {
        dataSets.addAll(sets);
    }

    public void addDataSet(T set) {
        dataSets.add(set);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets)
            count += set.getEntries().size();
        return count;
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets)
            set.setValueTextColor(color);
    }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets)
            set.setDrawValues(enabled);
    }

    /** Empties every data set. */
    public void clearValues() {
        // Empties each set but keeps the sets, unlike MPAndroidChart, where clearValues removes
        // the data sets themselves.
        for (T set : dataSets)
            set.clear();
    }
}
