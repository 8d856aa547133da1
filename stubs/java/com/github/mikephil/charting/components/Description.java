// Stand-in for MPAndroidChart's Description (not served here): a text drawn on the chart, at the
// given position or else at the bottom right.
package com.github.mikephil.charting.components;

import android.graphics.Paint;
import android.graphics.PointF;

public class Description extends ComponentBase {
    private String text = "";
    private Paint.Align textAlign = Paint.Align.RIGHT;
    private PointF position;

    public Description() {
        textSize = 8f;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextAlign(Paint.Align align) {
        textAlign = align;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    /** In pixels on the chart. */
    public void setPosition(float x, float y) {
        position = new PointF(x, y);
    }

    /** Null until setPosition is called. */
    public PointF getPosition() {
        return position;
    }
}
