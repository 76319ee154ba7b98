package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase: grid and axis line, label formatter and where the
 * labels go (a label count, a granularity, an optional fixed range).
 */
public abstract class AxisBase extends ComponentBase {

    protected int mGridColor = Color.GRAY;
    protected boolean mDrawAxisLine = true;
    protected ValueFormatter mValueFormatter;
    protected float mGranularity = 0f;
    protected int mLabelCount = 6;
    protected Float mAxisMinimum;
    protected Float mAxisMaximum;

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value);
        }
        // Without a formatter this gives a whole number or one decimal in the default locale. The
        // library's default formatter takes its decimals from the label step.
        return value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    /** Labels are never closer than this (in axis units). */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    /** About count labels (at most 25) on round steps; forcing an exact count is not supported. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    /** The label values between min and max, on round steps as the chart library places them. */
    public float[] computeEntries(float min, float max) {
        double range = Math.abs(max - min);
        if (range <= 0 || Double.isInfinite(range) || Double.isNaN(range)) {
            return new float[0];
        }
        double interval = roundToNextSignificant(range / mLabelCount);
        if (interval < mGranularity) {
            interval = mGranularity;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        if ((int) (interval / magnitude) > 5) {
            interval = Math.floor(10 * magnitude);
        }
        double first = Math.ceil(min / interval) * interval;
        double last = Math.floor(max / interval) * interval;
        int n = last < first ? 0 : (int) Math.round((last - first) / interval) + 1;
        float[] entries = new float[n];
        for (int i = 0; i < n; i++) {
            entries[i] = (float) (first + i * interval);
        }
        return entries;
    }

    private static double roundToNextSignificant(double number) {
        double magnitude = Math.pow(10, 1 - (int) Math.ceil(Math.log10(number)));
        return Math.round(number * magnitude) / magnitude;
    }
}
