// Stand-in for MPAndroidChart's PieChart (not served here): slices from the top clockwise, with an
// optional hole and translucent ring, the value text (a percentage in percent mode) and the entry
// labels on the slices, and a legend of one entry per slice unless a custom one is set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private int entryLabelColor = Color.WHITE;
    private float transparentCircleRadius = 55f;
    private float holeRadius = 50f;
    private boolean drawHole = true;
    private boolean usePercentValues;
    private float centerTextRadiusPercent = 100f;
    private boolean drawSlicesUnderHole;
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** In percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /** In percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Values are handed to the formatter as each slice's share of the total, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** Kept only: this chart draws no center text. */
    public void setCenterTextRadiusPercent(float percent) {
        centerTextRadiusPercent = percent;
    }

    /** Kept only: the hole is always drawn over the slices. */
    public void setDrawSlicesUnderHole(boolean enabled) {
        drawSlicesUnderHole = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    @Override
    protected List<LegendEntry> legendEntriesFromData() {
        List<LegendEntry> entries = new ArrayList<>();
        PieDataSet set = getData().getDataSets().get(0);
        for (int i = 0; i < set.getEntries().size(); i++)
            entries.add(new LegendEntry(set.getEntries().get(i).getLabel(), Legend.LegendForm.SQUARE,
                    Float.NaN, Float.NaN, null, set.getColor(i)));
        return entries;
    }

    @Override
    protected void drawContent(Canvas canvas, RectF content) {
        PieDataSet set = getData().getDataSets().get(0);
        List<PieEntry> entries = set.getEntries();
        float radius = Math.min(content.width(), content.height()) / 2f - dp(4);
        if (radius <= 0)
            return;
        float cx = content.centerX(), cy = content.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        float sum = 0;
        for (PieEntry e : entries)
            sum += Math.max(0f, e.getValue());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (sum <= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(cx, cy, radius, paint);
            return;
        }

        float[] middles = new float[entries.size()];
        float angle = -90f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.max(0f, entries.get(i).getValue()) / sum * 360f;
            paint.setColor(set.getColor(i));
            if (sweep > 0)
                canvas.drawArc(oval, angle, sweep, true, paint);
            middles[i] = angle + sweep / 2f;
            angle += sweep;
        }

        float hole = drawHole ? radius * holeRadius / 100f : 0f;
        if (drawHole) {
            float ring = radius * transparentCircleRadius / 100f;
            if (ring > hole) {
                paint.setColor(Color.WHITE);
                paint.setAlpha(100);
                canvas.drawCircle(cx, cy, ring, paint);
            }
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, hole, paint);
        }

        float labelRadius = drawHole ? (radius + hole) / 2f : radius * 0.6f;
        Paint valueText = textPaint(set.getValueTextSize(), set.getValueTextColor());
        valueText.setTextAlign(Paint.Align.CENTER);
        Paint labelText = textPaint(10f, entryLabelColor);
        labelText.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float shown = usePercentValues ? e.getValue() / sum * 100f : e.getValue();
            // The formatter may change the entry's label, so it runs before the label is read.
            String value = set.getValueFormatter().getPieLabel(shown, e);
            double rad = Math.toRadians(middles[i]);
            float x = cx + (float) Math.cos(rad) * labelRadius;
            float y = cy + (float) Math.sin(rad) * labelRadius;
            if (set.isDrawValuesEnabled() && value != null && !value.isEmpty())
                canvas.drawText(value, x, y, valueText);
            if (drawEntryLabels && e.getLabel() != null && !e.getLabel().isEmpty())
                canvas.drawText(e.getLabel(), x, y + labelText.getFontSpacing(), labelText);
        }
    }
}
