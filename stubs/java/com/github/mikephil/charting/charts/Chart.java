// Stand-in for MPAndroidChart's Chart (not served here), written from the dashboard's calls: a
// View that keeps its data, description, legend and x axis and draws them plainly in onDraw,
// or the no-data text while it has no data. animateY only redraws; there is no animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the chart's data, legend, x axis and description and paints them in onDraw. The legend
 * comes first and takes its rows out of the content area, the subclass's drawContent fills what is
 * left, and the description comes last. With no data, or data with no entries, only the no-data
 * text is painted.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private T data;
    private String noDataText = "No chart data available.";
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /** Null until setData is called, and again after clear. */
    public T getData() {
        return data;
    }

    /** Drops the data, so the no-data text shows until new data is set. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Redraws at once. */
    public void animateY(int durationMillis) {
        // MPAndroidChart animates the y values over durationMillis; this stub ignores the duration
        // and just redraws.
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected Paint textPaint(float sizeDp, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        return paint;
    }

    /** One entry per data set, named by its label. */
    protected List<LegendEntry> legendEntriesFromData() {
        List<LegendEntry> entries = new ArrayList<>();
        // One square entry per data set; MPAndroidChart gives a set with several colours one
        // legend entry per colour.
        for (DataSet<? extends Entry> set : data.getDataSets())
            entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, set.getColor()));
        return entries;
    }

    /** Draws the data inside content. */
    protected abstract void drawContent(Canvas canvas, RectF content);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Data with no entries also shows the no-data text here, whereas MPAndroidChart checks
        // only for null data.
        if (data == null || data.getEntryCount() == 0) {
            if (noDataText != null) {
                Paint paint = textPaint(12f, Color.rgb(247, 189, 51));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        RectF content = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (legend.isEnabled())
            drawLegend(canvas, content);
        drawContent(canvas, content);
        drawDescription(canvas);
    }

    /** Draws the legend in rows at the top or bottom of content and takes its space from it. */
    private void drawLegend(Canvas canvas, RectF content) {
        List<LegendEntry> entries = legend.getCustom() != null ? legend.getCustom() : legendEntriesFromData();
        if (entries.isEmpty())
            return;
        Paint text = textPaint(legend.getTextSize(), legend.getTextColor());
        Paint form = new Paint(Paint.ANTI_ALIAS_FLAG);
        float lineHeight = text.getFontSpacing();
        float space = dp(legend.getXEntrySpace());
        float gap = dp(4);

        int n = entries.size();
        float[] widths = new float[n];
        float[] heights = new float[n];
        String[][] lines = new String[n][];
        for (int i = 0; i < n; i++) {
            LegendEntry entry = entries.get(i);
            lines[i] = entry.label == null || entry.label.isEmpty() ? new String[0] : entry.label.split("\n");
            float formSize = formSize(entry);
            float textWidth = 0;
            for (String line : lines[i])
                textWidth = Math.max(textWidth, text.measureText(line));
            widths[i] = formSize + (lines[i].length > 0 ? gap + textWidth : 0);
            heights[i] = Math.max(formSize, lines[i].length * lineHeight);
        }

        // Rows that fit the width.
        List<int[]> rows = new ArrayList<>();
        int start = 0;
        float rowWidth = 0;
        for (int i = 0; i < n; i++) {
            float add = (i > start ? space : 0) + widths[i];
            if (i > start && rowWidth + add > content.width()) {
                rows.add(new int[]{start, i});
                start = i;
                rowWidth = widths[i];
            } else {
                rowWidth += add;
            }
        }
        rows.add(new int[]{start, n});

        float total = gap;
        float[] rowHeights = new float[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int i = rows.get(r)[0]; i < rows.get(r)[1]; i++)
                rowHeights[r] = Math.max(rowHeights[r], heights[i]);
            total += rowHeights[r] + gap;
        }

        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y = top ? content.top + gap : content.bottom - total + gap;
        for (int r = 0; r < rows.size(); r++) {
            int from = rows.get(r)[0], to = rows.get(r)[1];
            float width = 0;
            for (int i = from; i < to; i++)
                width += (i > from ? space : 0) + widths[i];
            float x;
            switch (legend.getHorizontalAlignment()) {
                case CENTER: x = content.centerX() - width / 2f; break;
                case RIGHT: x = content.right - width; break;
                default: x = content.left;
            }
            for (int i = from; i < to; i++) {
                LegendEntry entry = entries.get(i);
                float formSize = formSize(entry);
                form.setColor(entry.formColor);
                float formTop = y + (Math.min(lineHeight, heights[i]) - formSize) / 2f;
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, form);
                for (int l = 0; l < lines[i].length; l++)
                    canvas.drawText(lines[i][l], x + formSize + gap, y + l * lineHeight - text.ascent(), text);
                x += widths[i] + space;
            }
            y += rowHeights[r] + gap;
        }
        if (top)
            content.top += total;
        else
            content.bottom -= total;
    }

    private float formSize(LegendEntry entry) {
        return dp(Float.isNaN(entry.formSize) ? 8f : entry.formSize);
    }

    /** At its position if one was set, else at the bottom right. */
    private void drawDescription(Canvas canvas) {
        if (description == null || !description.isEnabled() || description.getText() == null
                || description.getText().isEmpty())
            return;
        Paint paint = textPaint(description.getTextSize(), description.getTextColor());
        PointF position = description.getPosition();
        if (position != null) {
            paint.setTextAlign(description.getTextAlign());
            canvas.drawText(description.getText(), position.x, position.y, paint);
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            // A fixed 5 dp inset from the padding; MPAndroidChart places the default description
            // by its own x and y offsets and the view-port offsets.
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(5),
                    getHeight() - getPaddingBottom() - dp(5), paint);
        }
    }
}
