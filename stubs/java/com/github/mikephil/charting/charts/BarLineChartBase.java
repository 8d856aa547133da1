// Stand-in for MPAndroidChart's BarLineChartBase (not served here): a chart with an x axis of
// categories and left and right value axes. It lays out the axis labels and maps x and y values
// to pixels; BarChart and LineChart draw the series.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;


public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean pinchZoom;

    /** The plot area and value ranges of the current draw, read by xPx and yPx. */
    protected final RectF plot = new RectF();
    protected float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** Values run along the horizontal and categories along the vertical side. */
    protected boolean isHorizontal() {
        return false;
    }

    /** Half the width of a category slot kept free at each end of the x range. */
    protected abstract float xSpace();

    /** Bars start from zero; lines start from their lowest value. */
    protected abstract boolean includeZero();

    protected abstract void drawSeries(Canvas canvas);

    /** Pixel for an x (category) value. */
    protected float xPx(float x) {
        float f = (x - xMin) / (xMax - xMin);
        return isHorizontal() ? plot.top + f * plot.height() : plot.left + f * plot.width();
    }

    /** Pixel for a y value. */
    protected float yPx(float y) {
        float f = (y - yMin) / (yMax - yMin);
        return isHorizontal() ? plot.left + f * plot.width() : plot.bottom - f * plot.height();
    }

    /** The value the series grow from: zero within the range, else the nearest end. */
    protected float baseValue() {
        return Math.max(yMin, Math.min(0f, yMax));
    }

    @Override
    protected void drawContent(Canvas canvas, RectF content) {
        T data = getData();
        float xLow = Float.MAX_VALUE, xHigh = -Float.MAX_VALUE;
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xLow = Math.min(xLow, e.getX());
                xHigh = Math.max(xHigh, e.getX());
                dataMin = Math.min(dataMin, e.getY());
                dataMax = Math.max(dataMax, e.getY());
            }
        }
        xMin = xLow - xSpace();
        xMax = xHigh + xSpace();
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        YAxis minAxis = axisLeft.isAxisMinimumSet() ? axisLeft : axisRight;
        yMin = minAxis.isAxisMinimumSet() ? minAxis.getAxisMinimum()
                : includeZero() ? Math.min(0f, dataMin) : dataMin;
        yMax = Math.max(dataMax, yMin);
        if (yMax - yMin < 1e-6f)
            yMax = yMin + 1f;
        yMax += (yMax - yMin) * 0.1f;

        XAxis xAxis = getXAxis();
        Paint xText = textPaint(xAxis.getTextSize(), xAxis.getTextColor());
        Paint leftText = textPaint(axisLeft.getTextSize(), axisLeft.getTextColor());
        Paint rightText = textPaint(axisRight.getTextSize(), axisRight.getTextColor());
        float gap = dp(4);
        float lineHeight = xText.getFontSpacing();

        // Category labels sit at the whole steps of the axis granularity within the x range, so
        // the grouped bars of one index share its label.
        float granularity = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        long first = (long) Math.ceil(xMin / granularity);
        int count = (int) Math.max(0, (long) Math.floor(xMax / granularity) - first + 1);
        String[] xLabels = new String[count];
        float[] xValues = new float[count];
        float xLabelWidth = 0;
        for (int i = 0; i < count; i++) {
            xValues[i] = (first + i) * granularity;
            xLabels[i] = xAxis.isEnabled() ? xAxis.getValueFormatter().getAxisLabel(xValues[i], xAxis) : "";
            xLabelWidth = Math.max(xLabelWidth, xText.measureText(xLabels[i]));
        }
        float[] ticks = new float[5];
        for (int t = 0; t < ticks.length; t++)
            ticks[t] = yMin + (yMax - yMin) * t / (ticks.length - 1);
        float leftWidth = axisLeft.isEnabled() ? labelWidth(axisLeft, ticks, leftText) : 0;
        float rightWidth = axisRight.isEnabled() ? labelWidth(axisRight, ticks, rightText) : 0;

        plot.set(content);
        plot.inset(gap, gap);
        boolean xAtTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        if (isHorizontal()) {
            if (xAxis.isEnabled()) plot.left += xLabelWidth + gap;
            if (axisLeft.isEnabled()) plot.top += leftText.getFontSpacing() + gap;
            if (axisRight.isEnabled()) plot.bottom -= rightText.getFontSpacing() + gap;
            // Room for half of the last value label, which is centered on the right edge.
            plot.right -= Math.max(leftWidth, rightWidth) / 2f;
        } else {
            if (xAxis.isEnabled()) {
                if (xAtTop) plot.top += lineHeight + gap;
                else plot.bottom -= lineHeight + gap;
            }
            if (axisLeft.isEnabled()) plot.left += leftWidth + gap;
            if (axisRight.isEnabled()) plot.right -= rightWidth + gap;
        }
        if (plot.width() <= 0 || plot.height() <= 0)
            return;

        // Grid lines and the value axis labels.
        Paint grid = new Paint();
        grid.setColor(Color.LTGRAY);
        for (float tick : ticks) {
            float p = yPx(tick);
            if (isHorizontal()) {
                canvas.drawLine(p, plot.top, p, plot.bottom, grid);
                leftText.setTextAlign(Paint.Align.CENTER);
                rightText.setTextAlign(Paint.Align.CENTER);
                if (axisLeft.isEnabled())
                    canvas.drawText(label(axisLeft, tick), p, plot.top - gap - leftText.descent(), leftText);
                if (axisRight.isEnabled())
                    canvas.drawText(label(axisRight, tick), p, plot.bottom + gap - rightText.ascent(), rightText);
            } else {
                canvas.drawLine(plot.left, p, plot.right, p, grid);
                leftText.setTextAlign(Paint.Align.RIGHT);
                rightText.setTextAlign(Paint.Align.LEFT);
                float baseline = p - (leftText.ascent() + leftText.descent()) / 2f;
                if (axisLeft.isEnabled())
                    canvas.drawText(label(axisLeft, tick), plot.left - gap, baseline, leftText);
                if (axisRight.isEnabled())
                    canvas.drawText(label(axisRight, tick), plot.right + gap, baseline, rightText);
            }
        }

        // Category labels, thinned out where they would overlap.
        if (xAxis.isEnabled()) {
            float slot = xValues.length > 1 ? Math.abs(xPx(xValues[1]) - xPx(xValues[0])) : Float.MAX_VALUE;
            float needed = isHorizontal() ? lineHeight : xLabelWidth + gap;
            int step = Math.max(1, (int) Math.ceil(needed / slot));
            for (int k = 0; k < xValues.length; k += step) {
                float p = xPx(xValues[k]);
                if (isHorizontal()) {
                    xText.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(xLabels[k], plot.left - gap, p - (xText.ascent() + xText.descent()) / 2f, xText);
                } else {
                    xText.setTextAlign(Paint.Align.CENTER);
                    float y = xAtTop ? plot.top - gap - xText.descent() : plot.bottom + gap - xText.ascent();
                    canvas.drawText(xLabels[k], p, y, xText);
                }
            }
        }

        drawSeries(canvas);
    }

    private static String label(YAxis axis, float value) {
        return axis.getValueFormatter().getAxisLabel(value, axis);
    }

    private static float labelWidth(YAxis axis, float[] ticks, Paint paint) {
        float width = 0;
        for (float tick : ticks)
            width = Math.max(width, paint.measureText(label(axis, tick)));
        return width;
    }
}
