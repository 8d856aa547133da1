// Stand-in for MPAndroidChart's BarChart (not served here): a bar per entry, centred on its x
// with the data's bar width (bars of several sets at one x overlap unless grouped), with their
// values above or inside the bar ends.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    /** Sets the bars of each entry index side by side; see BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // With no data set, getData is null here and this line throws a NullPointerException,
        // whereas MPAndroidChart's groupBars throws a RuntimeException asking for data first. This
        // stub also only redraws, whereas the library calls notifyDataSetChanged.
        getData().groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected float xSpace() {
        return 0.5f;
    }

    @Override
    protected boolean includeZero() {
        return true;
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        List<BarDataSet> sets = getData().getDataSets();
        float halfWidth = getData().getBarWidth() / 2f;
        float base = yPx(baseValue());
        float gap = dp(3);
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            Paint text = textPaint(set.getValueTextSize(), set.getValueTextColor());
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float x0 = xPx(e.getX() - halfWidth);
                float x1 = xPx(e.getX() + halfWidth);
                float end = yPx(e.getY());
                RectF r = isHorizontal()
                        ? new RectF(Math.min(base, end), Math.min(x0, x1), Math.max(base, end), Math.max(x0, x1))
                        : new RectF(Math.min(x0, x1), Math.min(base, end), Math.max(x0, x1), Math.max(base, end));
                bar.setColor(set.getColor(i));
                canvas.drawRect(r, bar);
                if (!set.isDrawValuesEnabled())
                    continue;
                String value = set.getValueFormatter().getFormattedValue(e.getY());
                if (isHorizontal()) {
                    text.setTextAlign(drawValueAboveBar ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    float x = drawValueAboveBar ? r.right + gap : r.right - gap;
                    canvas.drawText(value, x, r.centerY() - (text.ascent() + text.descent()) / 2f, text);
                } else {
                    text.setTextAlign(Paint.Align.CENTER);
                    float y = drawValueAboveBar ? r.top - gap - text.descent() : r.top + gap - text.ascent();
                    canvas.drawText(value, r.centerX(), y, text);
                }
            }
        }
    }
}
