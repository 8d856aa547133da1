// Stand-in for MPAndroidChart's BarChart (not served here): bars per x index, the data sets of
// one index side by side, with their values above or inside the bar ends.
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
        float groupWidth = 0.8f;
        float barWidth = groupWidth / sets.size();
        float base = yPx(baseValue());
        float gap = dp(3);
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            Paint text = textPaint(set.getValueTextSize(), set.getValueTextColor());
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float x0 = xPx(e.getX() - groupWidth / 2f + s * barWidth);
                float x1 = xPx(e.getX() - groupWidth / 2f + (s + 1) * barWidth);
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
