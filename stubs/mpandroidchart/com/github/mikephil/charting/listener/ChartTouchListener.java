package com.github.mikephil.charting.listener;

/**
 * Stand-in for MPAndroidChart's ChartTouchListener; only its gesture kinds are needed, the
 * touch handling itself is in LineChart.
 */
public abstract class ChartTouchListener {

    public enum ChartGesture {
        /**
         * MPAndroidChart also has X_ZOOM, Y_ZOOM, ROTATE, DOUBLE_TAP, LONG_PRESS and FLING.
         */
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP
    }
}
