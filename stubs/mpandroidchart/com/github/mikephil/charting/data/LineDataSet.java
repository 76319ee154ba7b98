package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: the entries of one line (sorted by x) and how it is
 * drawn: colour, fill (a drawable or a colour), values text, highlight.
 */
public class LineDataSet {

    /** How points are joined; the stand-in draws straight lines. */
    public enum Mode {
        LINEAR
    }

    private List<Entry> values;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private Drawable fillDrawable;
    private boolean drawFilled;
    private boolean highlightEnabled = true;
    private boolean drawHighlightIndicators = true;
    float yMin, yMax, xMin, xMax;

    /** The label names the set in a legend, which the stand-in does not draw. */
    public LineDataSet(List<Entry> values, String label) {
        setValues(values);
    }

    public void setValues(List<Entry> values) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        calcMinMax();
    }

    public List<Entry> getValues() {
        return values;
    }

    void calcMinMax() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Entry e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    /** The entry whose x is closest to the given x, or null when the set is empty. */
    public Entry getEntryForXValue(float x) {
        Entry best = null;
        for (Entry e : values) {
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                best = e;
            }
        }
        return best;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillDrawable(Drawable fillDrawable) {
        this.fillDrawable = fillDrawable;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        this.fillDrawable = null;
    }

    public int getFillColor() {
        return fillColor;
    }

    /** Only straight lines (LINEAR) exist in the stand-in. */
    public void setMode(Mode mode) {
    }

    /** Values text is not drawn by the stand-in (the app turns it off). */
    public void setDrawValues(boolean drawValues) {
    }

    /**
     * The size is ignored here; MPAndroidChart keeps it, converted from dp to pixels, for the
     * values text.
     */
    public void setValueTextSize(float valueTextSize) {
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setDrawHighlightIndicators(boolean drawHighlightIndicators) {
        this.drawHighlightIndicators = drawHighlightIndicators;
    }

    public boolean isDrawHighlightIndicators() {
        return drawHighlightIndicators;
    }
}
