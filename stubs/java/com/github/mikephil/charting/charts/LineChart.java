// Stand-in for MPAndroidChart's LineChart (not served here): each data set as a line through its
// points (straight or cubic), optionally filled down to the base, with circles at the points.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return getData();
    }

    @Override
    protected float xSpace() {
        return 0.1f;
    }

    @Override
    protected boolean includeZero() {
        return false;
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (LineDataSet set : getData().getDataSets()) {
            List<Entry> entries = new ArrayList<>(set.getEntries());
            if (entries.isEmpty())
                continue;
            entries.sort(Comparator.comparingDouble(Entry::getX));
            int n = entries.size();
            float[] px = new float[n];
            float[] py = new float[n];
            for (int i = 0; i < n; i++) {
                px[i] = xPx(entries.get(i).getX());
                py[i] = yPx(entries.get(i).getY());
            }

            Path path = new Path();
            path.moveTo(px[0], py[0]);
            float k = set.getCubicIntensity();
            for (int i = 1; i < n; i++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    int pp = Math.max(i - 2, 0), next = Math.min(i + 1, n - 1);
                    path.cubicTo(px[i - 1] + (px[i] - px[pp]) * k, py[i - 1] + (py[i] - py[pp]) * k,
                            px[i] - (px[next] - px[i - 1]) * k, py[i] - (py[next] - py[i - 1]) * k,
                            px[i], py[i]);
                } else {
                    path.lineTo(px[i], py[i]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                float base = yPx(baseValue());
                fill.lineTo(px[n - 1], base);
                fill.lineTo(px[0], base);
                fill.close();
                Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, fillPaint);
            }

            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setStyle(Paint.Style.STROKE);
            // The line is always 1 dp wide, unlike MPAndroidChart, where LineDataSet.setLineWidth
            // sets its width.
            line.setStrokeWidth(dp(1));
            line.setColor(set.getColor());
            canvas.drawPath(path, line);

            Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
            hole.setColor(Color.WHITE);
            Paint text = textPaint(set.getValueTextSize(), set.getValueTextColor());
            text.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < n; i++) {
                circle.setColor(set.getColor(i));
                // Circles are always drawn with a fixed 4 dp radius, unlike MPAndroidChart, where
                // LineDataSet's setDrawCircles and setCircleRadius control them.
                canvas.drawCircle(px[i], py[i], dp(4), circle);
                if (set.isDrawCircleHoleEnabled())
                    canvas.drawCircle(px[i], py[i], Math.min(dp(set.getCircleHoleRadius()), dp(4)), hole);
                if (set.isDrawValuesEnabled())
                    canvas.drawText(set.getValueFormatter().getFormattedValue(entries.get(i).getY()),
                            px[i], py[i] - dp(6), text);
            }
        }
    }
}
