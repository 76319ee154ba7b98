package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis: labels beside the chart (left or right axis); without a
 * fixed minimum or maximum the range is the data's with 10% room.
 */
public class YAxis extends AxisBase {

    /** Where the labels go; the stand-in draws them outside the chart area. */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public void setPosition(YAxisLabelPosition position) {
    }

    public float getMinimum(float dataMin, float dataMax) {
        return mAxisMinimum != null ? mAxisMinimum : dataMin - Math.abs(dataMax - dataMin) * 0.1f;
    }

    public float getMaximum(float dataMin, float dataMax) {
        return mAxisMaximum != null ? mAxisMaximum : dataMax + Math.abs(dataMax - dataMin) * 0.1f;
    }
}
