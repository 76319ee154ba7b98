package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.view.View;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler: the horizontal zoom (scaleX) and scroll of a
 * chart, kept within its minimum and maximum zoom and the data range. The scroll is held as the
 * fraction of the x range left of the view, so it does not depend on the view's size.
 */
public class ViewPortHandler {

    private float scaleX = 1f;
    private float leftFraction = 0f;
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;
    private float contentWidth;

    public void setMinimumScaleX(float xScale) {
        minScaleX = Math.max(1f, xScale);
        limit();
    }

    public void setMaximumScaleX(float xScale) {
        maxScaleX = xScale == 0f ? Float.MAX_VALUE : xScale;
        limit();
    }

    /** Takes the zoom and scroll (in pixels) of the given matrix. */
    public void refresh(Matrix matrix, View chart, boolean invalidate) {
        // This keeps only the x scale and scroll and returns nothing; MPAndroidChart's refresh
        // keeps the whole matrix and returns it.
        float[] values = new float[9];
        matrix.getValues(values);
        scaleX = values[Matrix.MSCALE_X];
        leftFraction = contentWidth > 0 ? -values[Matrix.MTRANS_X] / (contentWidth * scaleX) : 0f;
        limit();
        if (invalidate) {
            chart.invalidate();
        }
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getLeftFraction() {
        return leftFraction;
    }

    public void setContentWidth(float width) {
        contentWidth = width;
    }

    /** Zooms by factor around pivot (0..1 of the content width); true when the zoom changed. */
    public boolean zoom(float factor, float pivot) {
        float old = scaleX;
        float at = leftFraction + pivot / scaleX;
        scaleX *= factor;
        limit();
        leftFraction = at - pivot / scaleX;
        limit();
        return scaleX != old;
    }

    public void translate(float dxPixels) {
        if (contentWidth > 0) {
            leftFraction -= dxPixels / (contentWidth * scaleX);
            limit();
        }
    }

    public void moveTo(float fraction) {
        leftFraction = fraction;
        limit();
    }

    private void limit() {
        scaleX = Math.min(maxScaleX, Math.max(minScaleX, scaleX));
        leftFraction = Math.max(0f, Math.min(1f - 1f / scaleX, leftFraction));
    }
}
