/*
 * Lays out the chart area from the label sizes, then draws the grid, labels, lines and highlight
 * into it. px and py map data values to pixels through the zoom and scroll kept in the
 * ViewPortHandler, and touch events change that state or the highlight. Unlike MPAndroidChart,
 * this stub has no value-selection listener and draws no circles at entries.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's LineChart: draws its data sets as lines (with the fill drawable or
 * colour below them), the x labels below and the y labels beside the chart area from the axes'
 * formatters, grid lines, and the highlighted entry with its cross lines and the marker view.
 * A drag scrolls, a pinch zooms along x (reported through onChartScale), a tap highlights the
 * nearest entry. Y zoom, double-tap zoom, values text, description and legend are not drawn or
 * supported (the app turns them off).
 */
public class LineChart extends View {

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private OnChartGestureListener mGestureListener;
    private MarkerView mMarker;
    private Highlight mHighlight;
    private boolean mDrawGridBackground = true;
    private boolean mScaleXEnabled = true;
    private float mExtraLeftOffset;
    private float mPhaseX = 1f;
    private float xMin, xMax, yMin, yMax;
    private final RectF content = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    // touch state
    private ChartGesture lastGesture = ChartGesture.NONE;
    private float downX, downY, lastX, lastSpacing;
    private boolean moved;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    private float dp(float value) {
        return value * density;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Extra room (dp) left of the chart area. */
    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = offset;
    }

    /** A double tap does not zoom in the stand-in; only false is meaningful here. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /**
     * Only x zoom is switched here; in the library this switches both x and y zoom.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** Y zoom is not supported; only false is meaningful here. */
    public void setScaleYEnabled(boolean enabled) {
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    /** Recomputes the axis ranges from the data. */
    public void notifyDataSetChanged() {
        calcRanges();
        invalidate();
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private void calcRanges() {
        if (!hasEntries()) {
            xMin = 0f;
            xMax = 1f;
            yMin = mAxisLeft.getMinimum(0f, 1f);
            yMax = mAxisLeft.getMaximum(0f, 1f);
            return;
        }
        xMin = mData.getXMin();
        xMax = mData.getXMax();
        if (xMin == xMax) {
            xMin -= 1f;
            xMax += 1f;
        }
        yMin = mAxisLeft.getMinimum(mData.getYMin(), mData.getYMax());
        yMax = mAxisLeft.getMaximum(mData.getYMin(), mData.getYMax());
        if (yMin == yMax) {
            yMin -= 1f;
            yMax += 1f;
        }
    }

    /** At most this x range is visible at once: the chart is zoomed in at least that far. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        calcRanges();
        mViewPortHandler.setMinimumScaleX((xMax - xMin) / maxXRange);
        invalidate();
    }

    /** Scrolls so that x is at the left edge (as far as the data allows). */
    public void moveViewToX(float x) {
        calcRanges();
        mViewPortHandler.moveTo((x - xMin) / (xMax - xMin));
        invalidate();
    }

    /** Zooms x by scaleX around the centre of the chart area. */
    public void zoomToCenter(float scaleX, float scaleY) {
        // scaleY is ignored in this stub, whereas the library's zoomToCenter also zooms the y axis
        // by it.
        mViewPortHandler.zoom(scaleX, 0.5f);
        invalidate();
    }

    /** Highlights the entry of the data set closest to x; there is no selection listener to call. */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        LineDataSet set = mData == null ? null : mData.getDataSetByIndex(dataSetIndex);
        Entry e = set == null ? null : set.getEntryForXValue(x);
        mHighlight = e == null ? null : new Highlight(e.getX(), e.getY(), dataSetIndex);
        invalidate();
    }

    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhaseX = 0f;
        animator.start();
    }

    private float px(float x) {
        return content.left + ((x - xMin) / (xMax - xMin) - mViewPortHandler.getLeftFraction())
                * mViewPortHandler.getScaleX() * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private float xValueAt(float pixelX) {
        return xMin + (mViewPortHandler.getLeftFraction()
                + (pixelX - content.left) / (content.width() * mViewPortHandler.getScaleX())) * (xMax - xMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        calcRanges();
        if (!hasEntries()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm;

        // y labels and the room they take
        float[] yEntries = mAxisLeft.computeEntries(yMin, yMax);
        float left = dp(10) + dp(mExtraLeftOffset), right = dp(10), top = dp(10), bottom = dp(10);
        left += labelsWidth(mAxisLeft, yEntries);
        // The right axis reuses the left axis's range and label values here; in the library each y
        // axis computes its own range and labels.
        right += labelsWidth(mAxisRight, yEntries);

        // x labels of the visible range and the room they take
        float visibleFrom = xMin + mViewPortHandler.getLeftFraction() * (xMax - xMin);
        float[] xEntries = mXAxis.computeEntries(visibleFrom, visibleFrom + (xMax - xMin) / mViewPortHandler.getScaleX());
        String[] xLabels = new String[xEntries.length];
        paint.setTextSize(dp(mXAxis.getTextSize()));
        fm = paint.getFontMetrics();
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        float labelHeight = 0f;
        for (int i = 0; i < xEntries.length; i++) {
            xLabels[i] = mXAxis.getFormattedLabel(xEntries[i]);
            labelHeight = Math.max(labelHeight, rotatedHeight(xLabels[i], fm, angle));
        }
        if (mXAxis.isEnabled()) {
            bottom += labelHeight + dp(mXAxis.getYOffset());
        }
        content.set(left, top, getWidth() - right, getHeight() - bottom);
        mViewPortHandler.setContentWidth(content.width());
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (mDrawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStrokeWidth(dp(1));
        // grid lines and axis lines
        for (float y : yEntries) {
            paint.setColor(mAxisLeft.getGridColor());
            canvas.drawLine(content.left, py(y), content.right, py(y), paint);
        }
        for (float x : xEntries) {
            paint.setColor(mXAxis.getGridColor());
            canvas.drawLine(px(x), content.top, px(x), content.bottom, paint);
        }
        paint.setColor(Color.GRAY);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }

        drawYLabels(canvas, mAxisLeft, yEntries, content.left - dp(5), Paint.Align.RIGHT);
        drawYLabels(canvas, mAxisRight, yEntries, content.right + dp(5), Paint.Align.LEFT);
        if (mXAxis.isEnabled()) {
            paint.setTextSize(dp(mXAxis.getTextSize()));
            paint.setColor(mXAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xEntries.length; i++) {
                float x = px(xEntries[i]);
                if (xLabels[i] == null || xLabels[i].isEmpty() || x < content.left - 1 || x > content.right + 1) {
                    continue;
                }
                float w = paint.measureText(xLabels[i]);
                float h = rotatedHeight(xLabels[i], fm, angle);
                float rw = (float) (Math.abs(w * Math.cos(angle)) + Math.abs((fm.descent - fm.ascent) * Math.sin(angle)));
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    x = Math.max(rw / 2, Math.min(getWidth() - rw / 2, x));
                }
                float cy = content.bottom + dp(mXAxis.getYOffset()) + h / 2;
                canvas.save();
                canvas.rotate(mXAxis.getLabelRotationAngle(), x, cy);
                canvas.drawText(xLabels[i], x, cy - (fm.ascent + fm.descent) / 2, paint);
                canvas.restore();
            }
        }

        // data
        float limitX = xMin + mPhaseX * (xMax - xMin);
        canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawDataSet(canvas, mData.getDataSetByIndex(i), limitX);
        }
        Entry highlighted = null;
        float hx = 0, hy = 0;
        LineDataSet hSet = mHighlight == null ? null : mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (hSet != null && hSet.isHighlightEnabled()) {
            highlighted = hSet.getEntryForXValue(mHighlight.getX());
            if (highlighted != null && highlighted.getX() <= limitX) {
                hx = px(highlighted.getX());
                hy = py(highlighted.getY());
                if (hSet.isDrawHighlightIndicators()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.rgb(255, 187, 115));
                    paint.setStrokeWidth(dp(0.5f));
                    canvas.drawLine(hx, content.top, hx, content.bottom, paint);
                    canvas.drawLine(content.left, hy, content.right, hy, paint);
                }
            } else {
                highlighted = null;
            }
        }
        canvas.restore();
        if (highlighted != null && mMarker != null && hx >= content.left - 1 && hx <= content.right + 1) {
            mMarker.refreshContent(highlighted, mHighlight);
            mMarker.draw(canvas, hx, hy);
        }
    }

    private float rotatedHeight(String label, Paint.FontMetrics fm, double angle) {
        float w = paint.measureText(label);
        return (float) (Math.abs(w * Math.sin(angle)) + Math.abs((fm.descent - fm.ascent) * Math.cos(angle)));
    }

    private float labelsWidth(YAxis axis, float[] entries) {
        if (!axis.isEnabled()) {
            return 0f;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (float y : entries) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(y)));
        }
        return width + dp(5);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] entries, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(align);
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (float y : entries) {
            canvas.drawText(axis.getFormattedLabel(y), x, py(y) - (fm.ascent + fm.descent) / 2 + dp(axis.getYOffset()), paint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float limitX) {
        Path line = new Path();
        float firstX = 0, lastX = 0;
        int n = 0;
        for (Entry e : set.getValues()) {
            if (e.getX() > limitX) {
                break;
            }
            float x = px(e.getX()), y = py(e.getY());
            if (n++ == 0) {
                line.moveTo(x, y);
                firstX = x;
            } else {
                line.lineTo(x, y);
            }
            lastX = x;
        }
        if (n == 0) {
            return;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(lastX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
        }
        // Stroke width is fixed at 1 dp and no circles mark the entries, whereas the library uses
        // the set's line width and draws circles by default.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(set.getColor());
        canvas.drawPath(line, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!hasEntries()) {
            return super.onTouchEvent(e);
        }
        OnChartGestureListener l = mGestureListener;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = e.getY();
                moved = false;
                lastGesture = ChartGesture.NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (l != null) {
                    l.onChartGestureStart(e, lastGesture);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                lastSpacing = Math.abs(e.getX(0) - e.getX(1));
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    float spacing = Math.abs(e.getX(0) - e.getX(1));
                    if (mScaleXEnabled && lastSpacing > dp(10) && spacing > dp(10)) {
                        float factor = spacing / lastSpacing;
                        float pivot = ((e.getX(0) + e.getX(1)) / 2 - content.left) / content.width();
                        if (mViewPortHandler.zoom(factor, pivot)) {
                            lastGesture = ChartGesture.PINCH_ZOOM;
                            invalidate();
                            if (l != null) {
                                l.onChartScale(e, factor, 1f);
                            }
                        }
                    }
                    lastSpacing = spacing;
                } else {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (moved || Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) {
                        moved = true;
                        float dx = e.getX() - lastX;
                        lastX = e.getX();
                        mViewPortHandler.translate(dx);
                        lastGesture = ChartGesture.DRAG;
                        invalidate();
                        if (l != null) {
                            l.onChartTranslate(e, dx, 0f);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastX = e.getX(e.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap always highlights the nearest entry in this stub; the library clears the
                // highlight when the tap lands on the entry already highlighted.
                if (!moved && e.getActionMasked() == MotionEvent.ACTION_UP) {
                    lastGesture = ChartGesture.SINGLE_TAP;
                    highlightNearest(e.getX());
                    invalidate();
                    if (l != null) {
                        l.onChartSingleTapped(e);
                    }
                }
                if (l != null) {
                    l.onChartGestureEnd(e, lastGesture);
                }
                break;
        }
        return true;
    }

    private void highlightNearest(float pixelX) {
        float x = xValueAt(pixelX);
        Highlight best = null;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            Entry e = set.isHighlightEnabled() ? set.getEntryForXValue(x) : null;
            if (e != null && (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x))) {
                best = new Highlight(e.getX(), e.getY(), i);
            }
        }
        mHighlight = best;
    }
}
