package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis: labels below the chart, optionally rotated, kept inside
 * the view when avoidFirstLastClipping is on.
 */
public class XAxis extends AxisBase {

    /** Where the labels go; the stand-in draws them at the bottom. */
    public enum XAxisPosition {
        BOTTOM
    }

    private float mLabelRotationAngle = 0f;
    private boolean mAvoidFirstLastClipping = false;

    /**
     * Ignored: always bottom. The library defaults to top.
     */
    public void setPosition(XAxisPosition position) {
    }

    public void setLabelRotationAngle(float angle) {
        mLabelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return mLabelRotationAngle;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
